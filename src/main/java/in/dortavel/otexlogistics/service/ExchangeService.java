/*
 * Runs one HTTP call per subclass on a background thread and hands the parsed result, or an
 * APIException, back through an ExchangeCallback. execute() first checks isValid() and
 * getBaseUrl(). When isAuthRequired() is true it reuses or fetches a bearer token kept in the
 * static sAuthResponse. It then swaps the base URL for one built from the token's service groups
 * and lets the subclass pick the Retrofit call through getServiceInterface() and onExecute().
 * Subclasses turn the body into a result in getResponseFromJson(). A few helpers read, write and
 * delete a private app file.
 */
package in.dortavel.otexlogistics.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.GsonBuilder;

import in.dortavel.otexlogistics.ExchangeCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * U is the Retrofit interface type that getServiceInterface() returns and onExecute() receives; T
 * is the result type that getResponseFromJson() produces for the callback.
 */
public abstract class ExchangeService<U, T> {
    public static final String FILE_NAME = "otex";
    /**
     * One cached token shared by every service instance and thread; execute() clears it on expiry
     * or on a 401 retry and replaces it after a fresh fetch.
     */
    public static AuthResponse sAuthResponse;

    public abstract Class<U> getServiceInterface();

    /**
     * Defaults to true; subclasses that return false make execute() fail before any thread or
     * network work starts.
     */
    public boolean isValid() {
        return true;
    }

    public boolean isAuthRequired() {
        return true;
    }

    /**
     * Receives the whole success body as a string; any exception thrown here is reported to the
     * callback as INVALID_RESPONSE with its message.
     */
    public abstract T getResponseFromJson(String response) throws JSONException;

    public abstract Call<ResponseBody> onExecute(U serviceInterface);

    private String buildUrl(boolean isSecure, boolean isPublic, String identifier, String baseUrl) {
        return (isSecure ? "https://" : "http://") + (isPublic ? "" : "prv.") + identifier + "." + baseUrl;
    }

    /**
     * Unknown codes return an empty string, which execute() treats as invalid; when auth is
     * required this URL is only checked, then replaced by getUrl().
     */
    public String getBaseUrl(int environmentCode) {
        switch (environmentCode) {
            case 0:
                return "https://mock.logistics.example";
            case 1:
                return "http://app.stage.logistics.example";
            case 2:
                return "http://app.logistics.example";
            default:
                return "";
        }
    }

    /**
     * Returning null while isAuthRequired() is true makes every execute() fail with
     * INVALID_REQUEST.
     */
    public CasProvider getCasProvider(int environmentCode) {
        return null;
    }

    final APIException getAPIException(final Response<ResponseBody> response, Throwable t) {
        if (t != null) {
            // Checked before IOException because SocketTimeoutException is a subclass of it and
            // would otherwise be reported as NETWORK.
            if (t instanceof SocketTimeoutException)
                return new APIException(APIException.Kind.SOCKET_TIMEOUT, "Internet Connection is slow, Try Again.", t);
            if (t instanceof JSONException)
                return new APIException(APIException.Kind.CONVERSION, "Invalid Request", t);
            if (t instanceof IOException)
                return new APIException(APIException.Kind.NETWORK, "Internet not connected or slow. Check Network connection", t);
            else
                return t instanceof APIException ? (APIException) t : new APIException(APIException.Kind.UNEXPECTED, "Request Fail", t);
        } else if (response != null) {
            // Only reached with no throwable: wraps the HTTP status, reason phrase and the parsed
            // error body, which may be null.
            int code = response.code();
            String message = response.message();
            APIError error = getError(response);
            return new APIException(APIException.Kind.HTTP, code, message, error);
        }
        // Both arguments null gives a generic UNEXPECTED exception.
        return new APIException(APIException.Kind.UNEXPECTED, "Unknown Error");
    }

    /**
     * Reads the error body with the platform default charset and maps it with Gson; any failure,
     * including malformed JSON, yields null instead of an exception.
     */
    private APIError getError(Response<ResponseBody> response) {
        try {
            ResponseBody errorBody = response.errorBody();
            if (errorBody != null) {
                String string = new String(errorBody.bytes());
                return new GsonBuilder().create().fromJson(string, APIError.class);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Interceptor that copies every non-null map entry onto the outgoing request; a null map
     * passes the request through unchanged.
     */
    private Interceptor getHeaderInterceptor(final Map<String, String> header) {

        return chain -> {
            Request request = chain.request();

            if (header == null) {
                return chain.proceed(request);
            }

            Set<String> keys = header.keySet();

            Request.Builder builder = request.newBuilder();

            for (String key : keys) {
                String value = header.get(key);
                // addHeader appends rather than replaces, so a name already on the request ends up
                // sent twice.
                if (value != null) builder.addHeader(key, value);
            }

            request = builder.build();
            return chain.proceed(request);
        };
    }

    private Map<String, String> getHeaders() {
        return null;
    }

    /**
     * Returns the URL of the first service group whose name equals serviceClient, or null when
     * there is no token, no groups or no match.
     */
    private String getUrl(AuthResponse authResponse, String serviceClient, String baseUrl) {
        if (authResponse != null && authResponse.getServiceGroups() != null) {
            for (AuthResponse.ServiceGroup authResponseService : authResponse.getServiceGroups()) {
                if (authResponseService.getName().equals(serviceClient)) {
                    return buildUrl(authResponseService.getIsSecure(), authResponse.getIsPublic(), authResponseService.getIdentifier(), baseUrl);
                }
            }
        }
        return null;
    }

    /**
     * Posts to the main looper so failures always reach the callback on the UI thread, even when
     * raised on the worker thread; a null callback is ignored.
     */
    final void onFailCallback(final ExchangeCallback<T> callback, final APIException exception) {
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(exception);
                }
            });
    }

    /**
     * @param environment environment code to get base url
     * @param callback    callback for response
     */
    public void execute(final int environment, @NonNull final ExchangeCallback<T> callback) {

        // These two checks run on the caller's thread, but the failure is still delivered later
        // through the main-looper post.
        if (!isValid()) {
            onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, "Invalid request data"));
            return;
        }

        String URL = getBaseUrl(environment);

        if (TextUtils.isEmpty(URL)) {
            onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, "Invalid request data"));
            return;
        }

        // A separate thread is needed because the token fetch below uses the blocking
        // Call.execute().
        new Thread(() -> {

            String url = URL;

            final CasProvider casProvider = getCasProvider(environment);

            if (isAuthRequired()) {

                if (sAuthResponse != null) {
                    // The difference is taken as an absolute value so a clock moved backwards also
                    // expires the token; expiresIn is scaled by 1000 to compare with milliseconds,
                    // e.g. 3600 expires it after 3,600,000 ms.
                    long diff = System.currentTimeMillis() - sAuthResponse.getTokenGenerationTime();
                    diff = diff < 0 ? -diff : diff;
                    if (diff > sAuthResponse.getExpiresIn() * 1000) {
                        sAuthResponse = null;
                    }
                }

                // Checked after the expiry step, so a stale token is dropped even when this
                // request then fails.
                if (casProvider == null) {
                    onFailCallback(callback, new APIException(APIException.Kind.INVALID_REQUEST, "Cas provider is required for cas service"));
                    return;
                }

                // A token is fetched only when none is cached or its access token is empty;
                // otherwise the cached one is reused.
                if (sAuthResponse == null || TextUtils.isEmpty(sAuthResponse.getAccessToken())) {

                    Retrofit authRetrofit = new Retrofit.Builder().baseUrl(casProvider.getAuthUrl()).build();

                    AuthService authService = authRetrofit.create(AuthService.class);
                    Call<ResponseBody> authResponseCall = authService.getToken(casProvider.getAuthPathUrl(), null);

                    try {
                        // Blocking call on this worker thread; an IOException here is classified
                        // by getAPIException().
                        Response<ResponseBody> tokenResponse = authResponseCall.execute();
                        if (!tokenResponse.isSuccessful()) {
                            onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, "Unsuccessful Token Response " + tokenResponse.message()));
                            return;
                        }

                        ResponseBody body = tokenResponse.body();
                        if (body == null) {
                            onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, "Empty token response from server"));
                            return;
                        }

                        AuthResponse authResponse = null;
                        try {
                            // A JSONException leaves authResponse null, which falls into the
                            // invalid-token failure below.
                            authResponse = new AuthResponse(body.string());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (authResponse != null && authResponse.isValid()) {
                            // The generation time is stamped locally, so expiry is measured from
                            // receipt rather than from any server time.
                            authResponse.setTokenGenerationTime(System.currentTimeMillis());
                            sAuthResponse = authResponse;
                        } else {
                            onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, "Invalid token response from server"));
                            return;
                        }
                    } catch (IOException e) {
                        onFailCallback(callback, getAPIException(null, e));
                        return;
                    }
                }
            }

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

            OkHttpClient.Builder httpClient = new OkHttpClient.Builder().addInterceptor(loggingInterceptor);

            // Defaults to null here, so the header interceptor is added only when a map with
            // entries is returned.
            Map<String, String> headers = getHeaders();

            if (headers != null && headers.size() > 0) {
                httpClient.addInterceptor(getHeaderInterceptor(headers));
            }

            // Only when auth is required does the base URL get replaced; an empty result aborts
            // with the token text in the message.
            if (isAuthRequired() && sAuthResponse != null && !TextUtils.isEmpty(sAuthResponse.getAccessToken())) {
                url = getUrl(sAuthResponse, casProvider.getServiceGroup(), casProvider.getApiUrl());

                if (TextUtils.isEmpty(url)) {
                    onFailCallback(callback, new APIException(APIException.Kind.INVALID_REQUEST, "Invalid or null api url for auth AccessToken " + sAuthResponse.getAccessToken()));
                    return;
                }

                final String accessToken = sAuthResponse.getAccessToken();

                // The token is captured once, so this client keeps sending it even if
                // sAuthResponse is later cleared.
                httpClient.addInterceptor(chain -> {
                    Request original = chain.request();
                    Request.Builder requestBuilder = original.newBuilder();
                    requestBuilder.addHeader("Authorization", "Bearer " + accessToken);
                    return chain.proceed(requestBuilder.build());
                });
            }

            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient.build())
                    // Callbacks on the main thread, as Retrofit gives them on Android, also where it cannot tell
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();

            // enqueue runs the request asynchronously; both callback methods run through the
            // main-looper callback executor set above.
            onExecute(retrofit.create(getServiceInterface())).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                    onFailCallback(callback, getAPIException(null, t));
                }

                @Override
                public void onResponse(@NonNull Call<ResponseBody> call, @NonNull final retrofit2.Response<ResponseBody> response) {

                    // A 401 decrements the provider's retry count, drops the cached token and
                    // reruns execute(), which starts a new thread and fetches a new token.
                    // Example: count 1 retries once; a second 401 finds 0 and is reported as an
                    // HTTP error.
                    if (isAuthRequired() && response.code() == 401 && casProvider.getRetryCount() > 0) {
                        casProvider.setRetryCount(casProvider.getRetryCount() - 1);
                        sAuthResponse = null;
                        execute(environment, callback);
                    } else if (response.isSuccessful()) {
                        try {
                            ResponseBody responseBody = response.body();
                            if (responseBody == null) {
                                onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, "Empty response from server"));
                                return;
                            }
                            // Exceptions from parsing and from the caller's onResponse are both
                            // caught below and turned into a failure callback.
                            callback.onResponse(getResponseFromJson(responseBody.string()));
                        } catch (Exception e) {
                            onFailCallback(callback, new APIException(APIException.Kind.INVALID_RESPONSE, e.getMessage()));
                        }
                    } else {
                        // Non-2xx responses other than a retried 401 become an HTTP APIException
                        // carrying the parsed error body.
                        onFailCallback(callback, getAPIException(response, null));
                    }
                }
            });
        }).start();
    }

    @Nullable
    public String getData(Context context) {
        // Reads the default FILE_NAME file; returns null if it is missing or unreadable.
        return getData(context, FILE_NAME);
    }

    @Nullable
    private String getData(Context context, String fileName) {
        try (FileInputStream fis = context.openFileInput(fileName)) {
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line terminators, so multi-line content comes back joined into a
            // single line.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    public void saveData(Context context, String data) {
        // Writes to the default FILE_NAME file, which getData(Context) reads back.
        saveData(context, ExchangeService.FILE_NAME, data);
    }

    private void saveData(Context context, String fileName, String data) {

        // MODE_PRIVATE replaces any existing content; data must be non-null, and I/O errors are
        // only printed, not reported.
        try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            outputStream.write(data.getBytes());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean deleteFile(final Context context, final String fileName) {
        // Returns false when the file could not be deleted, for example when it does not exist.
        return context.deleteFile(fileName);
    }
}
