/*
 * Callback that receives a result map: onSucess on success, onFail otherwise.
 */
package com.belvalin.wallet;

import java.util.Map;

public interface WDResultCallback {

	/**
	 * 成功
	 */
	void onSucess(Map<String, Object> info);
	/**
	 * 失败
	 */
	void onFail(Map<String, Object> info);
	
}
