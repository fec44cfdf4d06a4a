/*
 * Downloads a document by template key with a GET query and passes the response body straight to
 * the callback as a raw string. It requests the "logistics" service group instead of the default,
 * so the token's URL for that group is used. An empty key fails isValid() before any request.
 */
package in.dortavel.otexlogistics.service;

import android.text.TextUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class TncService extends OtexAuthService<TncService.SubmitResultImpl, String> {

    public String templateKey;

    /**
     * The key is the only input; it is sent as the templateKey query parameter.
     */
    public TncService(String key) {
        templateKey = key;
    }

    @Override
    public Class<SubmitResultImpl> getServiceInterface() {
        return SubmitResultImpl.class;
    }

    public interface SubmitResultImpl {
        @GET("/ns/v1/doc/download-html")
        Call<ResponseBody> getStringResponse(@Query("templateKey") String templateKey);
    }

    @Override
    public boolean isValid() {
        return !TextUtils.isEmpty(templateKey);
    }

    @Override
    public Call<ResponseBody> onExecute(TncService.SubmitResultImpl serviceInterface) {
        return serviceInterface.getStringResponse(templateKey);
    }

    @Override
    public String getResponseFromJson(String response) {
        return response;
    }

    @Override
    public String getServiceGroup() {
        return "logistics";
    }
}
