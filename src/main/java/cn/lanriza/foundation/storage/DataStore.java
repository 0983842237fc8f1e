/*
 * Wraps one private SharedPreferences file named UnionStore, with single and bulk string saves and
 * reads. Each instance holds its own editor and commits synchronously after every save. Reads
 * default to an empty string, so an absent key and an empty stored value look the same.
 */
package cn.lanriza.foundation.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据持久化操作类
 * 
 */
public class DataStore {

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	/**
	 * SharedPreferences 文件名
	 */
	public static final String ACCOUNTS = "UnionStore";

	public DataStore(Context context) {

		sharedPreferences = context.getSharedPreferences(ACCOUNTS,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

	}

	public void save(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void save(Map<String, String> map) {
		for (String key : map.keySet()) {
			editor.putString(key, map.get(key));
		}
		editor.commit();
	}

	public String get(String key) {
		return sharedPreferences.getString(key, "");
	}

	public Map<String, String> get(List<String> keyList) {
		Map<String, String> map = new HashMap<String, String>();

		for (String key : keyList) {
			map.put(key, sharedPreferences.getString(key, ""));
		}

		return map;
	}

}
