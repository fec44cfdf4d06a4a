/*
 * STUB: a stand-in for the app's back end (the CAS token server and the logistics API), which cannot
 * be had. It answers for every host the app asks for, so the app reaches it through the JVM's proxy
 * settings (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) with its own URLs.
 *
 *   POST /v1/cas/token?sg=a,b             a bearer token, its lifetime and the service groups asked for
 *   GET  /v1/time                         the server's time in epoch seconds
 *   GET  /ns/v1/doc/download-html?templateKey=K   the terms page tnc/K.html
 *   POST /v1/otex/device/register         decrypts {"_k","_d"}, records the device, answers the udid,
 *                                         OTP secret, transaction id and the test list tests.json
 *   PUT  /v1/otex/uuid/{txid}             decrypts {"_k","_d"} and stores the results under txid
 * The last three need a bearer token from the first (401 otherwise).
 *
 * Start: java stubs/src/stub/StubServer.java [PORT [STUBS_DIR]]   (JDK 17, no other class path)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static final long TOKEN_LIFETIME = 3600;
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final HttpServer server;
    private final File dir;
    private final PrivateKey[] keys;
    private final SecureRandom random = new SecureRandom();
    // token -> expiry in ms
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    // transaction id -> registered device: {udid, OTP secret, device JSON, submitted results}
    private final Map<String, String[]> transactions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dir = args.length > 1 ? new File(args[1]) : new File("stubs/tests.json").exists() ? new File("stubs") : new File(".");
        System.out.println("Stub server on 127.0.0.1:" + start(port, dir).getPort() + ", data in " + dir.getAbsolutePath());
    }

    /** Starts the server on the port (0: a free one), reading its data files from dir. */
    public static StubServer start(int port, File dir) throws Exception {
        return new StubServer(port, dir);
    }

    private StubServer(int port, File dir) throws Exception {
        this.dir = dir;
        keys = new PrivateKey[]{readKey("otex_private.der"), readKey("sm_private.der")};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private PrivateKey readKey(String name) throws Exception {
        byte[] der = Files.readAllBytes(new File(dir, "keys/" + name).toPath());
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/v1/time")) {
                send(exchange, 200, "{\"time\":" + System.currentTimeMillis() / 1000 + "}");
            } else if (path.equals("/v1/cas/token") && method.equals("POST")) {
                token(exchange);
            } else if (!authorized(exchange)) {
                send(exchange, 401, error("Invalid or expired token"));
            } else if (path.equals("/ns/v1/doc/download-html") && method.equals("GET")) {
                terms(exchange);
            } else if (path.equals("/v1/otex/device/register") && method.equals("POST")) {
                register(exchange);
            } else if (path.startsWith("/v1/otex/uuid/") && method.equals("PUT")) {
                submit(exchange, path.substring("/v1/otex/uuid/".length()));
            } else {
                send(exchange, 404, error("Not found: " + method + " " + path));
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            send(exchange, 400, error("Cannot read the request: " + e));
        }
    }

    private void token(HttpExchange exchange) throws IOException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
        StringBuilder groups = new StringBuilder();
        String asked = query(exchange, "sg");
        for (String group : asked == null ? new String[0] : asked.split(",")) {
            groups.append(groups.length() == 0 ? "" : ",")
                    .append("{\"name\":\"").append(group).append("\",\"identifier\":\"").append(group)
                    .append("\",\"isSecure\":false}");
        }
        send(exchange, 200, "{\"accessToken\":\"" + token + "\",\"expiresIn\":" + TOKEN_LIFETIME
                + ",\"isPublic\":false,\"serviceGroups\":[" + groups + "]}");
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Long expiry = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    private void terms(HttpExchange exchange) throws IOException {
        String key = query(exchange, "templateKey");
        File page = new File(dir, "tnc/" + key + ".html");
        if (key == null || !key.matches("[A-Za-z0-9_-]+") || !page.isFile()) {
            send(exchange, 404, error("Unknown template key: " + key));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
    }

    private void register(HttpExchange exchange) throws IOException, GeneralSecurityException {
        String device = decrypt(body(exchange));
        String udid = UUID.randomUUID().toString();
        // OTP secret: 160 random bits in Base32
        BigInteger seed = new BigInteger(160, random);
        StringBuilder secret = new StringBuilder();
        for (int i = 31; i >= 0; i--) {
            secret.append(BASE32.charAt(seed.shiftRight(i * 5).intValue() & 31));
        }
        String txid = "TXN" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36).toUpperCase();
        transactions.put(txid, new String[]{udid, secret.toString(), device, null});
        System.out.println("Registered " + udid + " as " + txid + ": " + device);
        String tests = new String(Files.readAllBytes(new File(dir, "tests.json").toPath()), StandardCharsets.UTF_8);
        send(exchange, 200, "{\"udid\":\"" + udid + "\",\"udsec\":\"" + secret + "\",\"oTxnId\":\"" + txid
                + "\",\"tl\":" + tests + "}");
    }

    private void submit(HttpExchange exchange, String txid) throws IOException, GeneralSecurityException {
        String[] transaction = transactions.get(txid);
        if (transaction == null) {
            send(exchange, 200, "{\"success\":false,\"message\":\"Unknown transaction\"}");
            return;
        }
        transaction[3] = decrypt(body(exchange));
        System.out.println("Results of " + txid + ": " + transaction[3]);
        send(exchange, 200, "{\"success\":true}");
    }

    // {"_k": RSA(aes key), "_d": IV || AES-GCM(text)}, both Base64, decrypted with the first key that fits
    private String decrypt(String json) throws GeneralSecurityException {
        String k = jsonString(json, "_k");
        byte[] data = Base64.getDecoder().decode(jsonString(json, "_d"));
        GeneralSecurityException failure = new GeneralSecurityException("no key");
        for (PrivateKey key : keys) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                SecretKeySpec aes = new SecretKeySpec(rsa.doFinal(Base64.getDecoder().decode(k)), "AES");
                Cipher gcm = Cipher.getInstance("AES/GCM/NoPadding");
                gcm.init(Cipher.DECRYPT_MODE, aes, new GCMParameterSpec(128, data, 0, 12));
                return new String(gcm.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }

    // the string value of a top-level field of a flat JSON object, unescaped
    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            throw new IllegalArgumentException("no \"" + name + "\"");
        }
        String s = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                c = s.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                } else {
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        return "{\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
