/*
 * Base for services that need a token: it forces authentication on and supplies one static
 * CasProvider shared by every subclass. The provider's service group and environment are set from
 * the calling service on each call.
 */
package in.dortavel.otexlogistics.service;

public abstract class OtexAuthService<U, T> extends ExchangeService<U, T> {

    public static CasProvider casProvider = new CasProvider();

    @Override
    public boolean isAuthRequired() {
        return true;
    }

    @Override
    public CasProvider getCasProvider(int environment) {
        // Mutates the shared provider, so the last caller's group and environment win, and its
        // retry count carries over between services.
        casProvider.setServiceGroup(getServiceGroup());
        casProvider.setEnvironment(environment);
        return casProvider;
    }

    /***
     * Override this method to control the service group
     * @return Service Group
     */

    public String getServiceGroup() {
        return "logistics-integration";
    }

}
