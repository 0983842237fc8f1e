// Stand-in for the app's web server API that pages reach through the "requestData" bridge call: a
// per-session store (the session is the request's Cookie header). POST stores the form fields it
// is given; GET answers {"method","path","session","data"} with everything the session stored plus
// the query's fields.
package stubs.app;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PageApiServer extends StandInHttp {
    private final Map<String, Map<String, String>> store = new HashMap<>();

    public PageApiServer() throws IOException {
        super();
    }

    @Override
    protected synchronized void serve(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        String session = cookie == null ? "" : cookie;
        Map<String, String> data = store.computeIfAbsent(session, k -> new HashMap<>());
        if ("POST".equals(ex.getRequestMethod())) {
            data.putAll(decodeForm(body(ex)));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("method", ex.getRequestMethod());
        reply.addProperty("path", ex.getRequestURI().getPath());
        reply.addProperty("session", session);
        JsonObject fields = new JsonObject();
        for (Map.Entry<String, String> e : data.entrySet()) fields.addProperty(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : decodeForm(ex.getRequestURI().getRawQuery()).entrySet()) {
            fields.addProperty(e.getKey(), e.getValue());
        }
        reply.add("data", fields);
        reply(ex, 200, reply.toString());
    }
}
