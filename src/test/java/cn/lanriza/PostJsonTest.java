/*
 * Runs PostJson against an HttpServer on a free loopback port whose /echo context replies with the
 * posted body embedded as JSON, next to the request's Content-type header. The tests cover the
 * string and typed overloads: a 200 returns the reply body. HTTP errors, a URL with no scheme, a
 * null body and a stopped server come back as code/message JSON built by Message.
 */
package cn.lanriza;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import cn.lanriza.foundation.message.Message;
import cn.lanriza.foundation.network.PostJson;
import cn.lanriza.foundation.util.IOUtil;

/** PostJson against a local server that answers {"received": <posted JSON>, "type": <content type>}. */
@RunWith(RobolectricTestRunner.class)
public class PostJsonTest {

    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, so base is built from the bound address only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = IOUtil.readFromStream(exchange.getRequestBody());
            // The posted body is inserted unquoted, so the reply only parses when the posted text
            // is itself JSON; the plain "x" bodies are posted only to /missing, which has no
            // context and answers 404.
            byte[] reply = ("{\"received\":" + body + ",\"type\":\"" + exchange.getRequestHeaders().getFirst("Content-type") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void post_returnsReplyBodyOn200() {
        assertEquals("{\"received\":{\"pin\":\"密\"},\"type\":\"application/json;charset=utf-8\"}",
                PostJson.post(base + "/echo", "{\"pin\":\"密\"}"));
        JSONObject reply = PostJson.post(base + "/echo", Collections.singletonMap("n", 7), JSONObject.class);
        assertEquals(7, reply.getJSONObject("received").getIntValue("n"));
    }

    @Test
    public void post_errorsComeBackAsCodeMessageJson() {
        assertEquals("{\"code\":\"404\",\"message\":\"Not Found\"}", PostJson.post(base + "/missing", (Object) "x"));
        assertEquals(Message.MALFORMED_URL_EXCEPTION.toJsonString(), PostJson.post("no-scheme/echo", "{}"));
        assertEquals(Message.CONNECTION_FAIL.toJsonString(), PostJson.post(base + "/echo", (String) null));
        assertEquals("Not Found", PostJson.post(base + "/missing", "x", JSONObject.class).getString("message"));
        // After the stop, the next post reaches a closed port and is expected to give
        // IO_EXCEPTION; @After then stops the server a second time.
        server.stop(0);
        assertEquals(Message.IO_EXCEPTION.toJsonString(), PostJson.post(base + "/echo", "{}"));
    }
}
