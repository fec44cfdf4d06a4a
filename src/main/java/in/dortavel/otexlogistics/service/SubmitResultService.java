/*
 * Sends a data map as the JSON body of a PUT to a path built from the transaction id, and parses
 * the reply into a SubmitResultResponse. isValid() requires both fields to be set before
 * execute(), otherwise the call fails without any network work. It uses the inherited default
 * service group and token flow.
 */
package in.dortavel.otexlogistics.service;

import android.text.TextUtils;

import in.dortavel.otexlogistics.response.BaseResponse;
import in.dortavel.otexlogistics.response.SubmitResultResponse;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public class SubmitResultService extends OtexAuthService<SubmitResultService.SubmitResultImpl, SubmitResultResponse> {

    /**
     * Serialized as the request body by the Gson converter that execute() installs.
     */
    public HashMap<String, Object> data;
    /**
     * Substituted into the txid path segment; an empty value fails isValid().
     */
    public String transactionId;

    public SubmitResultService() {
    }

    @Override
    public Class<SubmitResultImpl> getServiceInterface() {
        return SubmitResultImpl.class;
    }

    public interface SubmitResultImpl {
        @PUT("/v1/otex/uuid/{txid}")
        Call<ResponseBody> submitResult(@Path("txid") String transactionId, @Body HashMap<String, Object> data);
    }

    @Override
    public boolean isValid() {
        return data != null && !TextUtils.isEmpty(transactionId);
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public SubmitResultResponse getResponseFromJson(String response) {
        return BaseResponse.gson.fromJson(response, SubmitResultResponse.class);
    }

    @Override
    public Call<ResponseBody> onExecute(SubmitResultService.SubmitResultImpl serviceInterface) {
        return serviceInterface.submitResult(transactionId, data);
    }
}
