/*
 * Process-wide access point that runs each service with one environment code. That code is read
 * from an integer resource when the single instance is first built. Each method only forwards the
 * given service and callback to execute() with that stored code.
 */
package in.dortavel.otexlogistics.service;

import in.dortavel.otexlogistics.ExchangeCallback;
import in.dortavel.otexlogistics.MainApplication;
import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.response.ServerTimeResponse;
import in.dortavel.otexlogistics.response.SubmitResultResponse;

public class OtexApiManager {

    /**
     * Public and mutable: changing it affects every later call made through the shared instance.
     */
    public int environment;
    public static OtexApiManager instance;

    public OtexApiManager() {
        environment = MainApplication.getAppContext().getResources().getInteger(R.integer.environment_code);
    }

    /**
     * Creates the instance lazily on first use; the constructor needs the application context to
     * be available at that moment.
     */
    public static OtexApiManager getInstance() {
        if (instance != null) return instance;
        instance = new OtexApiManager();
        return instance;
    }

    public void deviceRegistration(final DeviceRegistrationService service, final ExchangeCallback<String> callback) {
        service.execute(environment, callback);
    }

    public void submitResult(final SubmitResultService service, final ExchangeCallback<SubmitResultResponse> callback) {
        service.execute(environment, callback);
    }

    public void getServerTime(final GetServerTimeService service, final ExchangeCallback<ServerTimeResponse> callback) {
        service.execute(environment, callback);
    }

    public void fetchTnC(final TncService service, final ExchangeCallback<String> callback) {
        service.execute(environment, callback);
    }

}
