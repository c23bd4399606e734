// Stand-in for ShareSDK's ShareSDK (the share service is not served): hands out chooser-backed platforms.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
		// Nothing to set up: shares go through Android's chooser.
	}

	public static Platform getPlatform(Context context, String name) {
		return new Platform(context, name);
	}
}
