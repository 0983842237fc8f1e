/*
 * Sends JSON by HTTP POST and returns the response body as a string. Two wrapper overloads
 * serialize an object first, and the second of them also parses the reply into a given class. The
 * core method does not throw on failure. Instead it returns JSON text, built either from the
 * status code and message or from a Message constant, so callers parsing the reply must expect
 * either shape.
 */
package cn.lanriza.foundation.network;

import cn.lanriza.foundation.message.Message;
import cn.lanriza.foundation.util.IOUtil;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * post json数据
 */
public class PostJson {

    /**
     * post String类型的json数据
     */
    public static String post(String urlString, String jsonString) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Content-type", "application/json;charset=utf-8");
            connection.setDoOutput(true);
            // Connecting and each read are bounded by 30 seconds.
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            // The body must be written before getResponseCode, because asking for the response
            // code sends the request.
            connection.getOutputStream().write(jsonString.getBytes("UTF-8"));

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return IOUtil.readFromStream(connection.getInputStream());
            } else {
                // For a non-200 status such as 404 with message "Not Found", this yields
                // {"code":"404","message":"Not Found"}.
                return "{\"code\":\"" + connection.getResponseCode() + "\",\"message\":\"" + connection.getResponseMessage() + "\"}";
            }
        } catch (MalformedURLException e) {
            return Message.MALFORMED_URL_EXCEPTION.toJsonString();
        } catch (IOException e) {
            return Message.IO_EXCEPTION.toJsonString();
        } catch (Exception e) {
            return Message.CONNECTION_FAIL.toJsonString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * post任意类型的json数据
     */
    public static String post(String urlString, Object object) {
        return post(urlString, JSON.toJSONString(object));
    }

    /**
     * post任意类型的json数据，并转换为相应的类型
     */
    public static <T> T post(String urlString, Object object, Class<T> tClz) {
        // Error JSON from post is parsed into tClz as well, so a failure arrives as a tClz object
        // whose filled fields depend on that class.
        return JSON.parseObject(post(urlString, JSON.toJSONString(object)), tClz);
    }

}
