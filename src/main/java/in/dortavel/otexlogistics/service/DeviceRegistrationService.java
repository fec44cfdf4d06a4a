/*
 * Supplies OtexAuthService with the Retrofit interface, the call and the reply conversion for
 * device registration. The request body is a two-entry map built once in the constructor. The
 * reply string is returned unchanged, so parsing is left to the caller.
 */
package in.dortavel.otexlogistics.service;

import java.util.HashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Registers the device with its encrypted setup data ("_k" key, "_d" data). The reply, returned as
 * it is, holds the udid, the OTP secret, the transaction id and the test list.
 */
public class DeviceRegistrationService extends OtexAuthService<DeviceRegistrationService.RegistrationImpl, String> {

    public HashMap<String, Object> data = new HashMap<>();

    public DeviceRegistrationService(String key, String data) {
        // Fixed keys; the values are stored exactly as given, including null.
        this.data.put("_k", key);
        this.data.put("_d", data);
    }

    @Override
    public Class<RegistrationImpl> getServiceInterface() {
        return RegistrationImpl.class;
    }

    public interface RegistrationImpl {
        @POST("/v1/otex/device/register")
        Call<ResponseBody> register(@Body HashMap<String, Object> data);
    }

    @Override
    public String getResponseFromJson(String response) {
        return response;
    }

    @Override
    public Call<ResponseBody> onExecute(DeviceRegistrationService.RegistrationImpl serviceInterface) {
        // Sends the public map as it is at call time, so any entries added after construction are
        // sent too.
        return serviceInterface.register(data);
    }
}
