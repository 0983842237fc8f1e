/*
 * Declares asynchronous request operations: GET and POST over HTTP or HTTPS, with optional
 * parameters, each reporting its outcome through a ResultCallback, plus clean, which
 * UrlConnectionClient uses to stop running requests and start a new pool.
 */
package com.belvalin.request;

import java.util.Map;

public interface RequestClient {

    void httpGet(String url, ResultCallback callback);

    void httpGet(String url, Map<String, Object> params, ResultCallback callback);

    void httpPost(String url, Map<String, Object> params, ResultCallback callback);

    void httpsGet(String url, ResultCallback callback);

    void httpsGet(String url, Map<String, Object> params, ResultCallback callback);

    void httpsPost(String url, Map<String, Object> params, ResultCallback callback);

    void clean();

}
