// Stand-in for JPush's JPushInterface (the push service is not served): records the alias and tags in SharedPreferences "jpush".
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class JPushInterface {

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		SharedPreferences.Editor editor = context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit();
		editor.putString("alias", alias);
		if (tags != null) {
			editor.putStringSet("tags", tags);
		}
		editor.commit();
	}
}
