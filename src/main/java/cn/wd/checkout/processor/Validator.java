/*
 * Static checks used to validate request fields: non-empty, 8 to 32 letters or digits, digits
 * only, and at most 32 bytes once encoded as GBK.
 */
package cn.wd.checkout.processor;

import java.io.UnsupportedEncodingException;

/**
 * 字符串校验工具
 */
public class Validator {

	/**
	 * 字符串是否非空
	 */
	public static boolean isValidString(String s) {
		return (null != s && 0 != s.length());
	}
	
	/**
	 * 字符串是否为 数字+字母：[A-Za-z0-9]+，长度8到32
	 */
	public static boolean isValidAlphanumeric(String s) {
		return (null != s &&
				s.length() >= 8 &&
				s.length() <= 32 &&
				s.matches("[A-Za-z0-9]+"));
	}
	
	/**
	 * 字符串是否全数字
	 */
	public static boolean isDigitsOnly(String s) {
		if (!Validator.isValidString(s)) {
			return false;
		}
		final int N = s.length();
		int k;
		char d;
		for (k = 0; k < N; ++k) {
			d = s.charAt(k);
			// Any char outside '0'..'9' stops the loop early, so k stays below N; for "12a" it
			// breaks at k=2, and 2 != 3 gives false.
			if (d <= '/' || d >= ':') {
				// 发现非数字
				break;
			}
		}
		
		return (k == N);
	}
	
	/**
	 * 字符串GBK编码后的字节数是否不超过32
	 */
	public static boolean isWithinGbkLength(String s) {
		if (!Validator.isValidString(s)) {
			return false;
		}
		
		try {
			// In GBK each Chinese character takes two bytes, so 16 of them (32 bytes) pass and 17
			// (34 bytes) fail.
			if (s.getBytes("GBK").length <= 32) {
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return false;
	}
}
