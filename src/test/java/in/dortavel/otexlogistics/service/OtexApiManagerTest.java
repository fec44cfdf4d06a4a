/*
 * Drives OtexApiManager's calls for terms, device registration, result submission and server time
 * against the StubServer, which serves the files under stubs/. Each test clears the static state
 * the manager keeps between calls: the cached auth response, the CAS provider and the singleton.
 * call() turns the asynchronous callback into a return value by polling the main looper. encrypt()
 * builds the _k and _d pair that the registration and submit services are given.
 */
package in.dortavel.otexlogistics.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import in.dortavel.otex.c.EncryptedPayload;
import in.dortavel.otex.c.HybridEncryptor;
import in.dortavel.otexlogistics.ExchangeCallback;
import in.dortavel.otexlogistics.R;
import in.dortavel.otexlogistics.response.ServerTimeResponse;
import in.dortavel.otexlogistics.response.SubmitResultResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * The app's services through OtexApiManager against the stand-in server, reached through the JVM's
 * proxy settings with the URLs of environment_code.
 */
@RunWith(RobolectricTestRunner.class)
public class OtexApiManagerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        startServer();
        // Clearing these statics means no auth token, provider or manager instance from an earlier
        // test is reused.
        ExchangeService.sAuthResponse = null;
        OtexAuthService.casProvider = new CasProvider();
        OtexApiManager.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared after stopping so later requests in the same JVM no longer go to the closed
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void startServer() throws Exception {
        server = startStub();
    }

    /**
     * Starts the stand-in on a free port and sends this JVM's plain-http requests to it.
     */
    public static StubServer startStub() throws Exception {
        // Port 0 lets the system choose a free port, read back through getPort; only the http
        // proxy properties are set, so https requests are not routed to the server.
        StubServer server = StubServer.start(0, new File("stubs"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    // Makes the call and waits for its callback: the response, or the APIException
    private <T> Object call(Consumer<ExchangeCallback<T>> call) throws InterruptedException {
        // Held in an AtomicReference since the callback may come on another thread; null stands
        // for no answer yet, so a callback given null looks the same as no reply.
        final AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ExchangeCallback<T>() {
            public void onResponse(T response) {
                result.set(response);
            }

            public void onFailure(APIException error) {
                result.set(error);
            }
        });
        // At most 200 rounds 50 ms apart, about 10 s; after that null is returned and the caller's
        // cast receives null.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return result.get();
    }

    private Object fetchTnC(String key) throws InterruptedException {
        return this.<String>call(cb -> OtexApiManager.getInstance().fetchTnC(new TncService(key), cb));
    }

    // {"_k", "_d"} made by the app's HybridEncryptor with res/raw/otex_public
    private static HashMap<String, Object> encrypt(String text) throws Exception {
        // The raw key resource is opened again on each call; _k holds the payload's key and _d its
        // data, in the order DeviceRegistrationService's constructor takes them below.
        EncryptedPayload payload = new HybridEncryptor(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.otex_public)).encrypt(text);
        HashMap<String, Object> pair = new HashMap<>();
        pair.put("_k", payload.getKey());
        pair.put("_d", payload.getData());
        return pair;
    }

    private Object submit(String transactionId, HashMap<String, Object> data) throws InterruptedException {
        SubmitResultService service = new SubmitResultService();
        service.setTransactionId(transactionId);
        service.setData(data);
        return this.<SubmitResultResponse>call(cb -> OtexApiManager.getInstance().submitResult(service, cb));
    }

    @Test
    public void termsPageComesByItsKeyAndAnUnknownKeyIsAnHttpError() throws Exception {
        // The body must equal the stub's HTML decoded as UTF-8, byte for byte.
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/tnc/logistics_tnc.html")), StandardCharsets.UTF_8),
                fetchTnC("logistics_tnc"));

        // An unknown key comes back as an HTTP error, delivered through onFailure as Kind.HTTP
        // with the server's message.
        APIException error = (APIException) fetchTnC("no_such_terms");
        assertEquals(APIException.Kind.HTTP, error.getKind());
        assertEquals("Unknown template key: no_such_terms", error.getError().getMessage());
    }

    @Test
    public void registrationGivesSecretTransactionAndTestsThatTheResultsGoTo() throws Exception {
        HashMap<String, Object> device = encrypt("{\"brand\":\"Robolectric\",\"qrData\":\"ad-id\"}");
        String reply = (String) this.<String>call(cb -> OtexApiManager.getInstance().deviceRegistration(
                new DeviceRegistrationService((String) device.get("_k"), (String) device.get("_d")), cb));
        JSONObject registration = new JSONObject(reply);
        // The tl array in the reply must have as many entries as stubs/tests.json.
        assertEquals(new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/tests.json")), StandardCharsets.UTF_8)).length(),
                registration.getJSONArray("tl").length());

        HashMap<String, Object> results = encrypt("{\"dr\":{\"cb\":\"1\"}}");
        // The oTxnId from registration is known to the server, so submit succeeds; an unknown id
        // is refused with isSuccess false rather than an APIException.
        assertTrue(((SubmitResultResponse) submit(registration.getString("oTxnId"), results)).isSuccess());
        assertFalse(((SubmitResultResponse) submit("TXN-UNKNOWN", results)).isSuccess());
    }

    @Test
    public void serverTimeIsInEpochSeconds() throws Exception {
        ServerTimeResponse response = (ServerTimeResponse) this.<ServerTimeResponse>call(
                cb -> OtexApiManager.getInstance().getServerTime(new GetServerTimeService(), cb));
        // getTime is in seconds, compared to currentTimeMillis / 1000 with 10 s allowed either
        // way.
        assertTrue(Math.abs(response.getTime() - System.currentTimeMillis() / 1000) < 10);
    }

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        // The proxy still points at the closed port, so the request cannot connect and is reported
        // as Kind.NETWORK.
        server.stop();
        assertEquals(APIException.Kind.NETWORK, ((APIException) fetchTnC("logistics_tnc")).getKind());
    }

    @Test
    public void tokenRejectedAfterServerRestartIsRenewed() throws Exception {
        // The first fetch gets a token from this server; the restarted one does not know it, so
        // the second fetch only returns a String if the manager gets a new token and tries again.
        fetchTnC("logistics_tnc");
        server.stop();
        startServer();
        assertTrue(fetchTnC("logistics_tnc") instanceof String);
    }
}
