/*
 * Runs HTTP and HTTPS requests in the background for one shared client. Each public request method
 * hands a task to a cached thread pool, and that task calls doRequest, which opens the connection,
 * sends form data for POST, reads a 200 response body and reports the result to the
 * ResultCallback. Callbacks therefore run on a pool thread, not the caller's thread. clean swaps
 * the pool, so requests made afterwards still work on the same instance.
 */
package com.belvalin.request;

import com.belvalin.wallet.WDGlobalSetting;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class UrlConnectionClient implements RequestClient {

    /**
     * Created lazily by getInstance; every caller shares it and its executor.
     */
    private static UrlConnectionClient instance;
    /**
     * Cached pool: it starts a new thread when none is idle, so concurrent requests are not queued
     * behind each other. clean replaces it rather than reusing it.
     */
    private ExecutorService executor;

    /** Hostname verifier that accepts every host. */
    static final HostnameVerifier trustAllVerifier =
            new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };


    private UrlConnectionClient() {
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Synchronized so two threads calling at once cannot each construct a client with its own
     * pool.
     */
    public static synchronized UrlConnectionClient getInstance() {
        if (instance == null) {
            instance = new UrlConnectionClient();
        }
        return instance;
    }

    @Override
    public void httpGet(final String url, final ResultCallback callback) {
        // Passes null params; doRequest reads params only for POST, so a GET sends no body.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(false, url, null, callback);
            }
        });
    }


    /**
     * 向指定URL发送GET方法的请求
     */
    @Override
    public void httpGet(final String url, final Map<String, Object> params, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(false, url + "?" + RequestParams.paramsMapToStr(params), params, callback);
            }
        });
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param url    发送请求的 URL
     * @param params 请求参数
     */
    @Override
    public void httpPost(final String url, final Map<String, Object> params, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // url goes through unchanged; the params travel in the request body instead.
                doRequest(true, url, params, callback);
            }
        });

    }

    /**
     * Same path as httpGet: whether an HttpsURLConnection is opened depends only on the scheme in
     * url, not on which method is called.
     */
    @Override
    public void httpsGet(final String url, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(false, url, null, callback);
            }
        });
    }


    /**
     * 向指定URL发送GET方法的请求
     */
    @Override
    public void httpsGet(final String url, final Map<String, Object> params, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(false, url + "?" + RequestParams.paramsMapToStr(params), params, callback);
            }
        });
    }

    /**
     * 向指定 URL 发送POST方法的请求
     *
     * @param url    发送请求的 URL
     * @param params 请求参数
     */
    @Override
    public void httpsPost(final String url, final Map<String, Object> params, final ResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(true, url, params, callback);
            }
        });

    }

    @Override
    public void clean() {
        // Stops the shared pool's running requests; a new pool serves the singleton's later ones.
        executor.shutdownNow();
        // Without a fresh pool, later execute calls would be rejected by the shut-down executor.
        executor = Executors.newCachedThreadPool();
    }


    /**
     * Runs synchronously on a pool thread. error receives the status code for a non-200 reply or
     * the exception message on failure; success is called only when a 200 body was read.
     */
    private void doRequest(Boolean isPost,String httpUrl, Map<String, Object> params, ResultCallback callback) {
        HttpURLConnection conn = null;
        String body = null;
        try {
            URL url = new URL(httpUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(isPost ? "POST" : "GET");
            conn.setUseCaches(false);
            conn.setRequestProperty("encoding", "UTF-8");
            // Both timeouts are in milliseconds; a value of zero means wait indefinitely.
            conn.setConnectTimeout(WDGlobalSetting.networkTimeout);
            conn.setReadTimeout(WDGlobalSetting.networkTimeout);

            // The url's scheme decides this type, so plain http URLs skip the TLS setup.
            if (conn instanceof HttpsURLConnection) {
                // default trust managers and hostname verification
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(new KeyManager[0], null, new SecureRandom());
                if (ctx != null) {
                    SSLSocketFactory socketFactory = ctx.getSocketFactory();
                    ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
                }
            }
            if (isPost) {
                // 用变量保存请求的参数字符串
                String param = RequestParams.paramsMapToStr(params);
                // Content-Length below must count bytes, not characters, so it is taken from this
                // array; getBytes uses the platform default charset.
                byte data[] = param.getBytes();
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", String.valueOf(data.length));
                // The body has to be written before getResponseCode, which sends the request and
                // waits for the reply.
                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
                outputStream.close();
            }
            // 将返回的输入流转换成字符串
            int code = conn.getResponseCode();
            // Only 200 counts as success; other 2xx codes such as 201 also go to error.
            if (code == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Copies the stream in chunks of at most 2048 bytes until read returns -1, e.g. a
                // 5000-byte body needs at least three reads.
                byte[] tmp = new byte[2048];
                int l = 0;
                while ((l = in.read(tmp, 0, tmp.length)) != -1) {
                    byteArrayOutputStream.write(tmp, 0, l);
                }
                in.close();
                // Decoded with the platform default charset, the same one used to encode the POST
                // body.
                body = new String(byteArrayOutputStream.toByteArray());
            } else {
                // The status is passed as text, e.g. 404 becomes "404"; body stays null, so
                // success is not called.
                callback.error(code+"");
            }

        }catch (Exception e) {
            e.printStackTrace();
            // getMessage may be null
            callback.error(e.getMessage());
        } finally {
            // conn stays null if the URL failed to parse before the connection was opened, so it
            // is checked before disconnecting.
            if (null != conn) {
                conn.disconnect();
            }
        }
        // Called outside the try, so an exception thrown by success is not caught and turned into
        // an extra error call.
        if (body != null) {
            callback.success(body);
        }
    }


}
