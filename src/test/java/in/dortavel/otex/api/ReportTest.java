/*
 * Robolectric tests for the encrypted requests and the parsed test list. decrypt plays the server:
 * RSA unwraps an AES key, which opens a GCM-sealed payload. The tests use it to check registration
 * data, which must also rebuild unchanged, and quote data. Other tests check that a test list
 * splits into model classes per category, ordered and carrying the server's extra data.
 */
package in.dortavel.otex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import in.dortavel.otex.DeviceInfo;
import in.dortavel.otex.ExchangeSetup;
import in.dortavel.otex.KeyValuePair;
import in.dortavel.otex.OTEx;
import in.dortavel.otex.api.report.CategorizedReport;
import in.dortavel.otex.api.report.Category;
import in.dortavel.otex.api.request.EncryptedRequest;
import in.dortavel.otex.diagnose.data.CategorizedDeadPixelTest;
import in.dortavel.otex.diagnose.manual.SingleChoiceFragment;
import in.dortavel.otex.diagnose.model.AccelerometerDiagnoseData;
import in.dortavel.otex.diagnose.model.CameraTest;
import in.dortavel.otex.diagnose.model.DiagnoseTest;
import in.dortavel.otex.diagnose.model.LiveCallDiagnoseData;
import in.dortavel.otex.diagnose.model.QuestionTest;
import in.dortavel.otex.diagnose.model.RadioTest;
import in.dortavel.otex.diagnose.semi.LiveCallDiagnoseFragment;
import in.dortavel.otex.fragment.QcSplitManager;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * The Robolectric application used for device information and registration.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // What the server does: the stubs/ private key unwraps the AES key, which opens IV || data.
    public static String decrypt(String privateKey, String key, String data) throws Exception {
        // Reads an unencrypted PKCS#8 private key from stubs/keys, relative to the working
        // directory, and recovers the AES key with PKCS#1 padding.
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get("stubs/keys", privateKey)))));
        byte[] sealed = Base64.getDecoder().decode(data);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(key)), "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        return new String(aes.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    @Test
    public void registrationDecryptsToSetupAndDeviceJson() throws Exception {
        final List<Object> request = new ArrayList<>();
        // Records only onRegistrationRequest's arguments, in order: wrapped key, sealed data,
        // plain JSON. Every other method returns null.
        QcSplitManager.QcSplitCallback callback = (QcSplitManager.QcSplitCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{QcSplitManager.QcSplitCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRegistrationRequest")) {
                        request.addAll(Arrays.asList(args));
                    }
                    return null;
                });
        ExchangeSetup setup = new ExchangeSetup();
        setup.setPinCode(122001);
        OTEx.getInstance().registerQcSplit(callback, setup, OTEx.DERFileName.OTEX, context, "ad-id-1");

        // Decrypting arguments 0 and 1 must give back exactly argument 2.
        String plain = decrypt("otex_private.der", (String) request.get(0), (String) request.get(1));
        assertEquals(request.get(2), plain);
        JSONObject json = new JSONObject(plain);
        assertEquals(122001, json.getInt("pinCode"));
        assertEquals("ad-id-1", json.getString("qrData"));
        assertTrue(json.has("manufacturer"));
        // launchQcSplit rebuilds both from the stored JSON; they must write it again unchanged.
        JSONObject rebuilt = new JSONObject();
        new ExchangeSetup(plain).toJson(rebuilt);
        // Both write into the same object. The string comparison holds only if plain's keys come
        // out again in the same order.
        new DeviceInfo.ExchangeRequestBuilder().setRegistrationData(plain).toJson(rebuilt);
        assertEquals(plain, rebuilt.toString());
    }

    /**
     * Collects the classes in list order, so the assertions check types and ordering together.
     */
    private static List<Class<?>> classes(List<DiagnoseTest> tests) {
        List<Class<?>> classes = new ArrayList<>();
        for (DiagnoseTest test : tests) {
            classes.add(test.getClass());
        }
        return classes;
    }

    @Test
    public void testListParsesIntoModelsByCategoryAndOrder() throws Exception {
        // tcg comes both as an array and as a single string, and ed both as an object and as a
        // JSON string. teleport lands in no category, so only 5 of the 6 entries count.
        CategorizedReport report = new CategorizedReport("{\"tl\":["
                + "{\"tid\":\"live_call\",\"tp\":3,\"tcg\":[\"Automatic Test\"]},"
                + "{\"tid\":\"back_camera\",\"tp\":1,\"tcg\":[\"Automatic Test\",\"Automatic\"],\"ed\":{\"cd\":120,\"ca\":30}},"
                + "{\"tid\":\"sensor_accelerometer\",\"tp\":2,\"tcg\":\"Automatic Test\",\"ed\":\"{\\\"sth\\\":3.5}\"},"
                + "{\"tid\":\"teleport\",\"tcg\":[\"Automatic Test\"]},"
                + "{\"tid\":\"manual_single_choice\",\"tcg\":[\"Manual Test\"],\"ed\":{\"qid\":\"q1\",\"vr\":[\"1|Yes\",\"0|No\"]}},"
                + "{\"tid\":\"dead_pixel\",\"tcg\":[\"Manual Test\"],\"ed\":{\"qid\":\"q2\",\"vr\":[]}}]}");

        assertEquals(5, report.getItems().size());
        List<DiagnoseTest> cust = report.getItemsByCategory().get(Category.LG_CUST);
        // The order follows tp (1, 2, 3), not the list, where live_call comes first.
        assertEquals(Arrays.asList(CameraTest.class, AccelerometerDiagnoseData.class, LiveCallDiagnoseData.class), classes(cust));
        assertEquals(Arrays.asList(CameraTest.class), classes(report.getItemsByCategory().get(Category.AUTO)));
        List<DiagnoseTest> fe = report.getItemsByCategory().get(Category.LG_FE);
        // back_camera is in both Automatic Test and Automatic, so it appears in both the LG_CUST
        // and AUTO lists.
        assertEquals(Arrays.asList(RadioTest.class, CategorizedDeadPixelTest.class), classes(fe));
        // The server's extra data survives parsing.
        assertEquals(120, ((CameraTest) cust.get(0)).getSensitivity(), 0);
        assertEquals(30, ((CameraTest) cust.get(0)).getQuality());
        assertEquals(3.5f, ((AccelerometerDiagnoseData) cust.get(1)).getShakeThreshold(), 0);
        assertTrue(cust.get(2).createScreen() instanceof LiveCallDiagnoseFragment);
        assertTrue(fe.get(0).createScreen() instanceof SingleChoiceFragment);
    }

    @Test
    public void questionRangesParseWithoutAnswers() throws Exception {
        // Ranges under ei parse even when there is no vr answer list.
        QuestionTest question = new QuestionTest(new JSONObject("{\"tid\":\"q\",\"ed\":{\"ei\":[{\"min\":1,\"max\":2,\"key\":\"a\"}]}}"));
        assertEquals("a", question.getRanges().get(0).getKey());
    }

    @Test
    public void quoteDecryptsToDeviceResultsAndTime() throws Exception {
        ExchangeSetup setup = new ExchangeSetup();
        setup.setPinCode(7);
        HashMap<String, KeyValuePair> results = new HashMap<>();
        results.put("cb", new KeyValuePair("cb", 1, true));
        HashMap<String, String> previous = new HashMap<>();
        previous.put("rm", "scratch");
        // RSA is set only while building, matched below by sm_private.der. It is reset afterwards
        // because OTEx.getInstance is shared with other tests.
        OTEx.getInstance().derFileName = OTEx.DERFileName.RSA;
        EncryptedRequest quote = new EncryptedRequest.Builder().setContext(context).setSetup(setup)
                .setInfo(new DeviceInfo("{\"imei\":\"35\"}")).setDiagnostics(results).setExtras(previous).build();
        OTEx.getInstance().derFileName = null;

        JSONObject json = new JSONObject(decrypt("sm_private.der", quote.getKey(), quote.getData()));
        // di puts the setup's pinCode ahead of the device fields.
        assertEquals("{\"pinCode\":7,\"imei\":\"35\"}", json.getJSONObject("di").toString());
        assertEquals("1", json.getJSONObject("dr").getString("cb"));
        // Extras are merged into dr alongside the diagnostic results.
        assertEquals("scratch", json.getJSONObject("dr").getString("rm"));
        // ts is in milliseconds and must fall within 60 s of now.
        assertTrue(Math.abs(System.currentTimeMillis() - json.getLong("ts")) < 60000);
    }
}
