/*
 * Retrofit call that POSTs to a caller-given path with a caller-given Authorization header and
 * returns the raw body.
 */
package in.dortavel.otexlogistics.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The CAS token request; the path comes from CasProvider.getAuthPathUrl().
 */
public interface AuthService {

    @POST
    Call<ResponseBody> getToken(@Url String url, @Header("Authorization") String authorization);
}
