// Stand-in: the wallet side of the stand-in servers, shared by the wallet platform server and the bank
// server stand-ins: form-encoded POSTs in, JSON out, on the shared plumbing (stubs.StandInServer).
package stubs.wallet;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.StandInServer;

abstract class StubServer extends StandInServer {

    StubServer() throws IOException {
        super();
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> form = decodeForm(body(ex));
        Object reply;
        try {
            synchronized (this) {
                reply = handle(path.substring(path.lastIndexOf('/') + 1), form);
            }
        } catch (Exception e) {
            reply = null;
        }
        reply(ex, reply == null ? 404 : 200, reply == null ? "" : new Gson().toJson(reply));
    }

    /** Answers one request, or null for an unknown path or a malformed request (HTTP 404). */
    abstract Object handle(String path, Map<String, String> form) throws Exception;

    public String url() {
        return root();
    }

    static Map<String, Object> reply(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Form-encoded POST to another server; returns its answer body. */
    static String post(String url, Map<String, String> form) throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return read(conn.getInputStream());
    }
}
