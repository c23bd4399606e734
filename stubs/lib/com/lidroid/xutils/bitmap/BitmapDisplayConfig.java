// Stand-in for xUtils 2's BitmapDisplayConfig (the library is not served): pixel format and size cap of a load.
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

public class BitmapDisplayConfig {

	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
	private int bitmapMaxSize; // 0: no cap

	public Bitmap.Config getBitmapConfig() {
		return bitmapConfig;
	}

	public void setBitmapConfig(Bitmap.Config bitmapConfig) {
		this.bitmapConfig = bitmapConfig;
	}

	public int getBitmapMaxSize() {
		return bitmapMaxSize;
	}

	public void setBitmapMaxSize(int bitmapMaxSize) {
		this.bitmapMaxSize = bitmapMaxSize;
	}
}
