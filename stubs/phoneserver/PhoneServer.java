/*
 * Stand-in for the phone server, which can't be had here. It is not the real server: a small
 * HTTPS server on the JDK's HttpsServer that answers the four calls the app's Api makes, from the
 * accounts and phones in stubs/phones.json, keeping each phone's prefs and cache size while it runs.
 *   POST /api/login {username, password}   -> {token, name} of that account's phone, or 403
 *   GET  /api/device?t=TOKEN                -> the phone's details and prefs, or 404
 *   POST /api/prefs?t=TOKEN {ballHidden}    -> stores it for that phone
 *   POST /api/clearcache?t=TOKEN            -> {freedMb}, the phone's cache size, which is then 0
 * A suspended phone's prefs and cache can't be changed (409).
 * It listens on 127.0.0.1:443 with the certificate build/resources.sh makes for phones.example.
 */
package phoneserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PhoneServer {
    private static HttpsServer server;
    private final JSONObject accounts;
    private final JSONObject phones;

    private PhoneServer(JSONObject data) {
        accounts = data.optJSONObject("accounts");
        phones = data.optJSONObject("phones");
    }

    /** Starts the server once per class loader; a port already taken is taken as one running. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException taken) {
            return;
        }
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stub/server.p12")) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        PhoneServer phones = new PhoneServer(new JSONObject(
                new String(Files.readAllBytes(Paths.get("stubs/phones.json")), StandardCharsets.UTF_8)));
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.createContext("/api/", phones::handle);
        s.start();
        server = s;
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject out = new JSONObject();
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            synchronized (this) {
                if (path.equals("/api/login") && post) {
                    JSONObject account = accounts.optJSONObject(in.optString("username", ""));
                    if (account == null || !account.optString("password").equals(in.optString("password", null))) {
                        // 403, not 401: the JVM's HttpURLConnection, standing in for Android's here,
                        // drops a 401's body on a streamed POST, and the app shows that body.
                        code = 403;
                        out.put("error", "Wrong username or password.");
                    } else {
                        String token = account.getString("phone");
                        out.put("token", token).put("name", phones.getJSONObject(token).getString("name"));
                    }
                } else {
                    JSONObject phone = phones.optJSONObject(token(ex.getRequestURI().getRawQuery()));
                    if (phone == null) {
                        code = 404;
                        out.put("error", "This phone is not known to the server.");
                    } else if (path.equals("/api/device") && !post) {
                        for (String key : new String[] {"name", "state", "location", "os", "language", "timeZone", "addedAt", "note"}) {
                            out.put(key, phone.get(key));
                        }
                        out.put("prefs", new JSONObject().put("ballHidden", phone.getBoolean("ballHidden")));
                    } else if (post && "suspended".equals(phone.getString("state"))) {
                        code = 409;
                        out.put("error", "This phone is suspended, so its settings can't be changed.");
                    } else if (path.equals("/api/prefs") && post) {
                        phone.put("ballHidden", in.getBoolean("ballHidden"));
                        out.put("prefs", new JSONObject().put("ballHidden", phone.getBoolean("ballHidden")));
                    } else if (path.equals("/api/clearcache") && post) {
                        out.put("freedMb", phone.getLong("cacheMb"));
                        phone.put("cacheMb", 0);
                    } else {
                        code = 404;
                        out = new JSONObject().put("error", "No such call.");
                    }
                }
            }
        } catch (Exception bad) {
            code = 400;
            out = new JSONObject();
            try { out.put("error", "Bad request."); } catch (Exception ignored) {}
        }
        byte[] data = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
    }

    /** The value of "t" in a raw query string, or "". */
    private static String token(String query) {
        if (query == null) return "";
        for (String pair : query.split("&")) {
            if (pair.startsWith("t=")) return URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        return "";
    }
}
