// The shared plumbing of the stand-in servers (stubs.app, stubs.wallet, stubs.checkout): a JDK
// HttpServer on 127.0.0.1 (free port), reading request bodies, decoding form fields, replies.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class StandInServer implements HttpHandler {
    private final HttpServer server;

    /** Starts serving the given paths (default "/"); requests outside them get the HttpServer's 404. */
    protected StandInServer(String... paths) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : paths.length == 0 ? new String[]{"/"} : paths) server.createContext(path, this);
        server.start();
    }

    /** http://127.0.0.1:port */
    public String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers one request. */
    protected abstract void serve(HttpExchange ex) throws IOException;

    /** A request serve() failed on: by default the connection closes unanswered. */
    protected void refuse(HttpExchange ex, RuntimeException e) throws IOException {
        throw e;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (RuntimeException e) {
            refuse(ex, e);
        } finally {
            ex.close();
        }
    }

    /** Reads the stream to its end (and closes it) as UTF-8 text. */
    protected static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static String body(HttpExchange ex) throws IOException {
        return read(ex.getRequestBody());
    }

    /** Form or query fields (a=1&b=2); null or "" gives no fields. */
    protected static Map<String, String> decodeForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (Exception e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    protected static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    protected static void reply(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
