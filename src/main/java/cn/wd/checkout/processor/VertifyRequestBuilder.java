/*
 * Builds the parameter map for a verification request from WDVertifyData and supplies the Gson
 * used to read the reply. The map has top-level fields (version, appid, channel, submerno,
 * timestamp, transaction_id), a nested conditional_data map of user details and front URLs, and a
 * sign produced by SignUtil. The nested adapter classes plug into that Gson so JSON nulls read
 * into String fields come back as empty strings.
 */
package cn.wd.checkout.processor;

import cn.wd.checkout.api.WDVertifyData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 构造并封装认证请求的数据
 */
public class VertifyRequestBuilder {

	private String version = "V2.0"; // 版本号

	private Object vertifyUrl = "merchantpay://pay.merchant.example/vertify";
	private String reserved;
	private String sign;

	public VertifyRequestBuilder() {
	}

	public Map<String, Object> buildRequestParams(WDVertifyData vertifyData) {
		Map<String,Object> retMap = new HashMap<String, Object>(8);
		// Milliseconds since the epoch; the same value goes into the map as a long and into the
		// signature as text, so both agree.
		long timestamp = new Date().getTime();

		retMap.put("version", version);
		retMap.put("appid", vertifyData.getAppid());
		// The channel enum is sent as its toString() text, not as the enum object.
		retMap.put("channel", vertifyData.getVertifyChannel().toString());

		retMap.put("submerno", vertifyData.getSubmerno());
		
		retMap.put("timestamp", timestamp);
		retMap.put("transaction_id", vertifyData.getTransationId());

		Map<String, Object> cdMap = new HashMap<String,Object>();

		cdMap.put("user_id", vertifyData.getUserId());
		cdMap.put("user_name", vertifyData.getUserName());
		cdMap.put("user_id_type", vertifyData.getUserIdType());
		cdMap.put("user_phoneno", vertifyData.getUserPhoneno());
		cdMap.put("user_cardno", vertifyData.getUserCardno());
		// The merchant's own front URLs when set, otherwise the return link to WDVertifyActivity.
		cdMap.put("merfont_url", vertifyData.getMerfontUrl() == null ? vertifyUrl : vertifyData.getMerfontUrl());
		cdMap.put("merfailfont_url", vertifyData.getMerfailfontUrl() == null ? vertifyUrl : vertifyData.getMerfailfontUrl());

		retMap.put("conditional_data", cdMap);

		// The sign covers only appid, transaction id, timestamp text and app secret, in that
		// order; the user fields in conditional_data are not part of it.
		retMap.put("sign", SignUtil.sign(
				vertifyData.getAppid(),
				vertifyData.getTransationId(),
				"" + timestamp,
				vertifyData.getStrAppsecret()));

		return retMap;
	}

	// 默认的gson不处理json中为null的项，需要把为null的项转成空字符串
	public class NullToEmptyStringAdapterFactory<T> implements TypeAdapterFactory {
		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<T> rawType = (Class<T>) type.getRawType();
			// Returning null tells Gson this factory does not handle the type, so every non-String
			// type falls through to Gson's other adapters.
			if (rawType != String.class) {
				return null;
			}
			return (TypeAdapter<T>) new NullToEmptyStringAdapter();
		}
	}

	public class NullToEmptyStringAdapter extends TypeAdapter<String> {
		public String read(JsonReader reader) throws IOException {
			// A JSON null must be consumed with nextNull() before returning "", or the reader
			// stays on that token.
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return "";
			}
			return reader.nextString();
		}
		public void write(JsonWriter writer, String value) throws IOException {
			// On writing, null is kept as JSON null; only reading maps null to "".
			if (value == null) {
				writer.nullValue();
				return;
			}
			writer.value(value);
		}
	}

	/**
	 * VertifyService calls this to parse the server's JSON reply.
	 */
	public Gson createGson() {
		return new GsonBuilder()
		.registerTypeAdapterFactory(new NullToEmptyStringAdapterFactory<String>())
		.create();
	}
}
