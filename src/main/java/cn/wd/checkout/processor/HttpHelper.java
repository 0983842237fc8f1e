/*
 * Builds platform URLs from a configurable root and sends POST requests; post and sendRequest both
 * go through execute. execute returns a fully buffered HttpResponse, or null on I/O failure, so
 * callers must check for null. HTTP error statuses do not count as failures: 4xx and 5xx come back
 * as ordinary responses carrying the error body.
 */
package cn.wd.checkout.processor;

import cn.wd.checkout.api.CheckOut;
import cn.wd.checkout.api.WDReqParams;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * 支付平台的地址与 HTTP 请求
 */
public class HttpHelper {

    private static final String TAG = "HttpHelper";

    /** 支付平台根地址，默认生产环境；CheckOut.setNetworkWay 给出非空地址时以其为准 */
    public static String serverRoot = "https://pay.merchant.example/checkout";

    /**
     * Applied separately to connecting and to each blocking read, not to the whole request: with
     * 30000 a slow server can take up to 30 s to connect, then up to 30 s for each stalled read.
     */
    public static int timeoutMillis = 30000;

    private static String root() {
        String way = CheckOut.getNetworkWay();
        return way == null || way.length() == 0 ? serverRoot : way;
    }

    public static String getPayUrl(WDReqParams.WDChannelTypes channel) {
        return root() + "/pay/" + channel.name();
    }

    public static String getVerifyUrl() {
        return root() + "/vertify";
    }

    /**
     * POST 表单编码的 query；网络失败时返回 null
     */
    public static HttpResponse post(String url, String query) {
        return execute(url, query, "application/x-www-form-urlencoded; charset=UTF-8");
    }

    /**
     * POST map 的 JSON；网络失败时返回 null
     */
    public static HttpResponse sendRequest(String url, Map<String, Object> params) {
        return execute(url, new Gson().toJson(params), "application/json; charset=UTF-8");
    }

    // HttpURLConnection carries the request: Android's own org.apache.http.conn.ssl classes shadow
    // httpclient's, so its connection factories cannot load there. The answer is handed back as an
    // org.apache.http HttpResponse with the body read in full.
    private static HttpResponse execute(String url, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // From status 400 up the body comes from getErrorStream, since getInputStream would
            // throw; getErrorStream can return null, which the loop below handles.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Stops at end of stream or on a zero-length read; a null stream leaves the body
            // empty.
            for (int len; in != null && (len = in.read(buf)) > 0; ) {
                data.write(buf, 0, len);
            }
            HttpResponse response = new BasicHttpResponse(
                    new BasicStatusLine(HttpVersion.HTTP_1_1, code, conn.getResponseMessage()));
            ByteArrayEntity entity = new ByteArrayEntity(data.toByteArray());
            // Copies the server's Content-Type onto the entity so callers can see how to parse the
            // body.
            entity.setContentType(conn.getContentType());
            response.setEntity(entity);
            return response;
        } catch (IOException e) {
            PayLog.error(TAG, "请求失败：" + url + " " + e);
            return null;
        } finally {
            // Disconnecting is safe at this point because the body is already fully copied into
            // the entity.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
