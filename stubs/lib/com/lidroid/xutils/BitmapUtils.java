// Stand-in for xUtils 2's BitmapUtils (the library is not served): loads an http or local image on a background thread, with a small memory cache.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;

public class BitmapUtils {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	// The last uri asked for each view (main thread only), so a recycled list row shows only its latest image.
	private static final Map<View, String> WANTED = new WeakHashMap<View, String>();

	/**
	 * The context is ignored: this stub keeps only the 8 MB memory cache, unlike xUtils, whose
	 * BitmapUtils also keeps a disk cache.
	 */
	public BitmapUtils(Context context) {
	}

	public <T extends View> void display(final T container, final String uri, final BitmapDisplayConfig config,
			final BitmapLoadCallBack<T> callBack) {
		final int maxSize = config.getBitmapMaxSize();
		final Bitmap.Config format = config.getBitmapConfig();
		final String key = uri + "#" + maxSize + "#" + format;
		WANTED.put(container, key);
		Bitmap cached = CACHE.get(key);
		if (cached != null) {
			callBack.onLoadCompleted(container, uri, cached, config, BitmapLoadFrom.MEMORY_CACHE);
			return;
		}
		callBack.onLoadStarted(container, uri, config);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap decoded = null;
				try {
					decoded = decode(read(uri), maxSize, format);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap bitmap = decoded;
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null) {
							CACHE.put(key, bitmap);
						}
						if (!key.equals(WANTED.get(container))) {
							return;
						}
						WANTED.remove(container);
						if (bitmap != null) {
							callBack.onLoadCompleted(container, uri, bitmap, config, BitmapLoadFrom.URI);
						} else {
							// The failure drawable is always null here, so
							// SimpleBitmapLoadCallBack clears the image; xUtils passes the
							// config's load-failed drawable.
							callBack.onLoadFailed(container, uri, null);
						}
					}
				});
			}
		}).start();
	}

	private static byte[] read(String uri) throws Exception {
		InputStream in;
		HttpURLConnection conn = null;
		if (uri.startsWith("http://") || uri.startsWith("https://")) {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() >= 300) {
				conn.disconnect();
				return null;
			}
			in = conn.getInputStream();
		} else {
			in = new FileInputStream(uri);
		}
		try {
			return HttpUtils.read(in);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static Bitmap decode(byte[] data, int maxSize, Bitmap.Config format) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		opts.inSampleSize = 1;
		while (maxSize > 0 && Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > maxSize) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = format;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}
}
