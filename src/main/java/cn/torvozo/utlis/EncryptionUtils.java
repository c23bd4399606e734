package cn.torvozo.utlis;

import android.util.Base64;

/**
 * The request/response encoding: Base64 with the DEFAULT flags.
 */
public class EncryptionUtils {

	public static byte[] encode(byte[] data) {
		return Base64.encode(data, Base64.DEFAULT);
	}

	public static byte[] decode(String text) {
		return Base64.decode(text, Base64.DEFAULT);
	}
}
