package cn.torvozo.utlis;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Server addresses, preference keys and the request envelope. The addresses are set when the class
 * loads, because Constans copies them at its own class load.
 */
public class DefaultConfigs {
	/** Base URL of the backend, ending with '/'. */
	public static String ServiceAddress = System.getProperty("tfb.server", "http://127.0.0.1:8080/");
	/** Base URL of uploaded files; relative image paths are appended to it. */
	public static String FileAddress = ServiceAddress + "upload/";

	public static String USER_TOKEN = "token";
	public static String USER_ID = "userId";
	public static String USER_NAME = "userName";
	public static String USER_TYPE = "userType";
	public static String USER_PHONE_NUMBER = "phoneNumber";
	public static String USER_HEAD_IMG = "headImg";

	/**
	 * The form that is posted: id "A", then the Base64 of the JSON text of params split after its
	 * first character into key and cipherText.
	 */
	public static Map<String, String> get(Map<String, String> params) {
		String encoded = new String(EncryptionUtils.encode(JsonUtil.jsonmap(params).getBytes()));
		Map<String, String> upload = new HashMap<String, String>();
		upload.put("id", "A");
		upload.put("key", encoded.substring(0, 1));
		upload.put("cipherText", encoded.substring(1));
		return upload;
	}

	/**
	 * MD5 digest of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
