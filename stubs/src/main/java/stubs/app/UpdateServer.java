// Stand-in for the app update server (POST apiv2/app/check with _api_key and appKey, and the
// download of the build's file): answers from the builds it holds per appKey.
package stubs.app;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateServer extends StandInHttp {
    private static class Build {
        String apiKey;
        int versionNo;
        String description;
        byte[] file;
    }

    private final Map<String, Build> latest = new HashMap<>();
    /** The form of every check received, in order. */
    public final List<Map<String, String>> checks = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public UpdateServer() throws IOException {
        super();
    }

    /** Publishes a build of appKey (owned by apiKey); the highest versionNo is the one offered. */
    public synchronized void addBuild(String apiKey, String appKey, int versionNo, String description, byte[] file) {
        Build b = latest.get(appKey);
        if (b == null || versionNo > b.versionNo) {
            b = new Build();
            b.apiKey = apiKey;
            b.versionNo = versionNo;
            b.description = description;
            b.file = file;
            latest.put(appKey, b);
        }
    }

    @Override
    protected synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("POST".equals(ex.getRequestMethod()) && path.endsWith("/apiv2/app/check")) {
            Map<String, String> form = decodeForm(body(ex));
            checks.add(form);
            Build b = latest.get(form.get("appKey"));
            JsonObject answer = new JsonObject();
            if (b == null) {
                answer.addProperty("code", 1216);
                answer.addProperty("message", "App not found");
            } else if (!b.apiKey.equals(form.get("_api_key"))) {
                answer.addProperty("code", 1001);
                answer.addProperty("message", "_api_key not valid");
            } else {
                answer.addProperty("code", 0);
                answer.addProperty("message", "");
                JsonObject data = new JsonObject();
                data.addProperty("buildVersionNo", String.valueOf(b.versionNo));
                data.addProperty("buildUpdateDescription", b.description);
                data.addProperty("downloadURL", root() + "files/" + form.get("appKey") + "/" + b.versionNo + ".apk");
                answer.add("data", data);
            }
            reply(ex, 200, answer.toString());
            return;
        }
        String[] parts = path.split("/");
        if ("GET".equals(ex.getRequestMethod()) && parts.length == 4 && "files".equals(parts[1])) {
            Build b = latest.get(parts[2]);
            if (b != null && parts[3].equals(b.versionNo + ".apk")) {
                reply(ex, 200, "application/vnd.android.package-archive", b.file);
                return;
            }
        }
        reply(ex, 404, "{\"code\":404}");
    }
}
