/*
 * Holds per-instance settings: environment, service group and retry count. It maps the environment
 * number to the auth host and to the API domain. A new instance has environment 0 and so points at
 * test until setEnvironment is called. Any value other than 0 or 1, such as 5 or -1, picks the
 * production hosts.
 */
package in.dortavel.otexlogistics.service;

/**
 * The CAS auth server and API domain of each environment (0 test, 1 stage, 2 production), the
 * service group a call needs, and how many times a call rejected with 401 is tried again.
 */
public class CasProvider {

    public static final int RETRY_COUNT = 3;
    // the token opens every service group the app calls
    public static final String TOKEN_PATH = "/v1/cas/token?sg=logistics-integration,logistics";

    public int environment;
    public String serviceGroup;
    /**
     * Starts at RETRY_COUNT; setRetryCount changes it for this instance only.
     */
    public int retryCount = RETRY_COUNT;

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public String getAuthUrl() {
        switch (environment) {
            case 0:
                return "https://cas.test.logistics.example";
            case 1:
                return "http://cas.stage.logistics.example";
            default:
                return "https://cas.logistics.example";
        }
    }

    public String getAuthPathUrl() {
        // The same for every environment; only the host from getAuthUrl changes.
        return TOKEN_PATH;
    }

    // the domain the API hosts <identifier>.<domain> are built on
    public String getApiUrl() {
        // This uses the same switch as getAuthUrl, so the auth host and the API domain always come
        // from one environment.
        switch (environment) {
            case 0:
                return "test.logistics.example";
            case 1:
                return "stage.logistics.example";
            default:
                return "logistics.example";
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
