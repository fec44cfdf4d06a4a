/*
 * Fetches the server time as a ServerTimeResponse through a plain GET. It keeps the
 * OtexAuthService parent but turns authentication off, so execute() skips the token step and its
 * shared provider. The request goes straight to the base URL this class picks per environment
 * code, not to a service-group URL.
 */
package in.dortavel.otexlogistics.service;

import in.dortavel.otexlogistics.response.BaseResponse;
import in.dortavel.otexlogistics.response.ServerTimeResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;

public class GetServerTimeService extends OtexAuthService<GetServerTimeService.ServerTime, ServerTimeResponse> {

    @Override
    public Class<GetServerTimeService.ServerTime> getServiceInterface() {
        return GetServerTimeService.ServerTime.class;
    }

    @Override
    public ServerTimeResponse getResponseFromJson(String response) {
        return BaseResponse.gson.fromJson(response, ServerTimeResponse.class);
    }

    @Override
    public Call<ResponseBody> onExecute(ServerTime serviceInterface) {
        return serviceInterface.getServerTime();
    }

    @Override
    public String getBaseUrl(int environmentCode) {
        switch (environmentCode) {
            case 0:
                return "https://cas.test.logistics.example";
            case 1:
                return "http://cas.stage.logistics.example";
            case 2:
                return "https://cas.logistics.example";
            default:
                return "";
        }
    }

    @Override
    public boolean isAuthRequired() {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    public interface ServerTime {
        @GET("/v1/time")
        Call<ResponseBody> getServerTime();
    }

}
