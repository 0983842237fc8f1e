// Stand-in for the click-tracking server: recordLog/recordLoginData opens a session and answers
// its logId; recordLog/clickBQ keeps the posted records and answers {"state":true}; a GET with
// logData takes the logout record and closes that session.
package stubs.app;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TrackingServer extends StandInHttp {
    /** logId -> login record, for open sessions. */
    public final Map<String, JsonObject> sessions = Collections.synchronizedMap(new LinkedHashMap<String, JsonObject>());
    /** Click/article records accepted, in order. */
    public final List<JsonObject> records = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** Logout records accepted. */
    public final List<JsonObject> logouts = Collections.synchronizedList(new ArrayList<JsonObject>());
    private int nextId = 1;

    public TrackingServer() throws IOException {
        super();
    }

    @Override
    protected synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/recordLog/recordLoginData")) {
            JsonObject login = JsonParser.parseString(decodeForm(body(ex)).get("loginData")).getAsJsonObject();
            String logId = "log" + (nextId++);
            sessions.put(logId, login);
            reply(ex, 200, "text/plain;charset=utf-8", logId.getBytes("UTF-8"));
        } else if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/recordLog/clickBQ")) {
            JsonArray batch = JsonParser.parseString(decodeForm(body(ex)).get("recordClick")).getAsJsonArray();
            for (JsonElement e : batch) records.add(e.getAsJsonObject());
            reply(ex, 200, "{\"state\":true}");
        } else if ("GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getRawQuery() != null) {
            String logData = decodeForm(ex.getRequestURI().getRawQuery()).get("logData");
            JsonObject logout = JsonParser.parseString(logData).getAsJsonObject();
            logouts.add(logout);
            sessions.remove(logout.get("logId").getAsString());
            reply(ex, 200, "{\"state\":true}");
        } else {
            reply(ex, 404, "{\"state\":false}");
        }
    }
}
