package in.dortavel.otexlogistics.service;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import in.dortavel.otexlogistics.ExchangeCallback;
import in.dortavel.otexlogistics.response.ServerTimeResponse;
import in.dortavel.otexlogistics.response.SubmitResultResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        ExchangeService.sAuthResponse = null;
        OtexAuthService.casProvider = new CasProvider();
        OtexApiManager.instance = null;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void startServer() throws Exception {
        server = StubServer.start(0, new File("stubs"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    // Makes the call and waits for its callback: the response, or the APIException
    private <T> Object call(Consumer<ExchangeCallback<T>> call) throws InterruptedException {
        final AtomicReference<Object> result = new AtomicReference<>();
        call.accept(new ExchangeCallback<T>() {
            public void onResponse(T response) {
                result.set(response);
            }

            public void onFailure(APIException error) {
                result.set(error);
            }
        });
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        return result.get();
    }

    private Object fetchTnC(String key) throws InterruptedException {
        return this.<String>call(cb -> OtexApiManager.getInstance().fetchTnC(new TncService(key), cb));
    }

    // {"_k", "_d"} as the app's HybridEncryptor makes it, with res/raw/otex_public
    private static HashMap<String, Object> encrypt(String text) throws Exception {
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] aesKey = new byte[32];
        byte[] data = new byte[12 + plain.length + 16];
        new SecureRandom().nextBytes(aesKey);
        new SecureRandom().nextBytes(data);
        Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
        gcm.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, data, 0, 12));
        gcm.doFinal(plain, 0, plain.length, data, 12);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Files.readAllBytes(Paths.get("src/main/res/raw/otex_public.der")))));
        HashMap<String, Object> pair = new HashMap<>();
        pair.put("_k", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey)));
        pair.put("_d", Base64.getEncoder().encodeToString(data));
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
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/tnc/logistics_tnc.html")), StandardCharsets.UTF_8),
                fetchTnC("logistics_tnc"));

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
        assertTrue(registration.getString("udsec").matches("[A-Z2-7]{32}"));
        assertEquals(new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/tests.json")), StandardCharsets.UTF_8)).length(),
                registration.getJSONArray("tl").length());

        HashMap<String, Object> results = encrypt("{\"dr\":{\"cb\":\"1\"}}");
        assertTrue(((SubmitResultResponse) submit(registration.getString("oTxnId"), results)).isSuccess());
        assertFalse(((SubmitResultResponse) submit("TXN-UNKNOWN", results)).isSuccess());
    }

    @Test
    public void serverTimeIsInEpochSeconds() throws Exception {
        ServerTimeResponse response = (ServerTimeResponse) this.<ServerTimeResponse>call(
                cb -> OtexApiManager.getInstance().getServerTime(new GetServerTimeService(), cb));
        assertTrue(Math.abs(response.getTime() - System.currentTimeMillis() / 1000) < 10);
    }

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        server.stop();
        assertEquals(APIException.Kind.NETWORK, ((APIException) fetchTnC("logistics_tnc")).getKind());
    }

    @Test
    public void tokenRejectedAfterServerRestartIsRenewed() throws Exception {
        fetchTnC("logistics_tnc");
        server.stop();
        startServer();
        assertTrue(fetchTnC("logistics_tnc") instanceof String);
    }
}
