package cn.torvozo.utlis;

import android.content.Context;

/**
 * All settings live in one preferences file. Putting null removes the key, so a later getString
 * returns its default.
 */
public class SharedPreferencesUtil {
	private static final String NAME = "tfb_config";

	public static String getString(Context context, String key, String defValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
