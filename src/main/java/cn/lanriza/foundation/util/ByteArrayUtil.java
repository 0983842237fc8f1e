/*
 * Converts between byte arrays and uppercase hex strings, two characters per byte.
 */
package cn.lanriza.foundation.util;

public class ByteArrayUtil {

	/**
	 * 将字节数组转换为16进制字符串
	 */
	public static String bytesToHexString(byte[] src) {
		String ESC_ASCII = "0123456789ABCDEF";
		StringBuilder r = new StringBuilder(src.length * 2);
		// Each byte yields its high nibble, then its low nibble. Masking with 0xF after the shift
		// drops sign extension, so byte -1 gives "FF".
		for (byte b : src)
			r.append(ESC_ASCII.charAt((b >> 4) & 0xF))
					.append(ESC_ASCII.charAt(b & 0xF));
		return r.toString();
	}

	/**
	 * 将16进制字符串转换为字节数组
	 * 
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// Null or empty input returns null rather than an empty array, and callers must allow for
		// that.
		if (hexString == null || hexString.equals("")) {
			return null;
		}
		// Uppercasing lets lowercase digits match the table, so "0a" becomes the single byte 10.
		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
		}

		return d;
	}

	private static byte charToByte(char c) {
		String ESC_ASCII = "0123456789ABCDEF";
		return (byte) ESC_ASCII.indexOf(c);
	}

}
