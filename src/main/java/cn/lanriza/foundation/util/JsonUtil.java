/*
 * Converts a flat JSON object into a string map that keeps insertion order. It also serializes
 * objects to JSON with dates formatted as year-month-day hours:minutes:seconds.
 */
package cn.lanriza.foundation.util;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static Map<String, String> toMap(String jsonString) {
        Map<String, String> map = new LinkedHashMap<String, String>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<?> iterator = jsonObject.keys();

            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            // Parse errors are only printed. The entries read so far are returned, or an empty map
            // if the text could not be parsed as an object.
            e.printStackTrace();
        }

        return map;
    }


    public static String toJsonString(Object object) {
        return JSON.toJSONStringWithDateFormat(object, "yyyy-MM-dd HH:mm:ss");
    }

}
