/*
 * Sends blocking HTTP POST and GET requests for the tracking code and returns the reply body as
 * trimmed UTF-8 text. Both public methods set a 10-second connect and read timeout, pass the
 * connection to read, and disconnect in finally whatever happens. Any exception is logged with the
 * URL and becomes "". Because read also gives "" for any status other than 200, a caller cannot
 * tell a failed request from an empty body.
 */
package com.belvalin.android.healthcity_wonders.util.maidian;

import com.belvalin.common.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Blocking HTTP for the tracking records; each call returns the reply body, "" on failure.
 */
public class NetHttp {
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10 * 1000;

    /** POSTs params (already form-encoded) to url. */
    public static String executeHttpPost(String url, String params) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            // params must already be form-encoded; a null params throws here, and the caller gets
            // "".
            os.write(params.getBytes("UTF-8"));
            os.close();
            return read(conn);
        } catch (Exception e) {
            LogUtil.e("NetHttp", "post " + url + ": " + e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** GETs url; characters not allowed in a URL (e.g. JSON in the query) are escaped first. */
    public static String executeHttpGet(String url) {
        HttpURLConnection conn = null;
        try {
            URL raw = new URL(url);
            // Rebuilding the URL with the multi-argument URI constructor percent-escapes
            // characters that are illegal in the path and query, so a space becomes %20. The
            // fragment is dropped because null is passed for it.
            URI uri = new URI(raw.getProtocol(), raw.getAuthority(), raw.getPath(), raw.getQuery(), null);
            conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            return read(conn);
        } catch (Exception e) {
            LogUtil.e("NetHttp", "get " + url + ": " + e);
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(HttpURLConnection conn) throws Exception {
        // Replies that are not 200 give "" without reading the body, and that includes other 2xx
        // codes such as 204.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Copies the stream in 1 KB chunks until the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toString("UTF-8").trim();
    }
}
