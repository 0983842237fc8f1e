package cn.wd.checkout.processor;

import cn.wd.checkout.api.CheckOut;
import cn.wd.checkout.api.WDReqParams;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 支付平台的地址与 HTTP 请求
 */
public class HttpHelper {

    private static final String TAG = "HttpHelper";

    /** 支付平台根地址，默认生产环境；CheckOut.setNetworkWay 给出非空地址时以其为准 */
    public static String serverRoot = "https://pay.merchant.example/checkout";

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
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(query, ContentType.APPLICATION_FORM_URLENCODED.withCharset("UTF-8")));
        return execute(post);
    }

    /**
     * POST map 的 JSON；网络失败时返回 null
     */
    public static HttpResponse sendRequest(String url, Map<String, Object> params) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(new Gson().toJson(params), ContentType.APPLICATION_JSON));
        return execute(post);
    }

    private static HttpResponse execute(HttpPost post) {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis).build();
        CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build();
        try {
            CloseableHttpResponse response = client.execute(post);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // the body is read by the caller after the connection is closed
                response.setEntity(new BufferedHttpEntity(entity));
            }
            response.close();
            return response;
        } catch (IOException e) {
            PayLog.error(TAG, "请求失败：" + post.getURI() + " " + e);
            return null;
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
