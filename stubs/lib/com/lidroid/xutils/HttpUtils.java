// Stand-in for xUtils 2's HttpUtils (the library is not served): runs the request on a background thread over HttpURLConnection and reports on the main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HttpUtils {

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Returns nothing, so a request can't be cancelled, unlike xUtils, whose send returns an
	 * HttpHandler.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<T> callBack) {
		// Like every callback, onStart reaches the main thread later: callers may send before they set up.
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(params.buildUrl(url)).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					conn.setRequestMethod(method.name());
					params.writeBody(conn);
					final int status = conn.getResponseCode();
					final String message = conn.getResponseMessage();
					final byte[] body = status >= 300 ? null : read(conn.getInputStream());
					MAIN.post(new Runnable() {
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							if (body == null) {
								callBack.onFailure(new HttpException("HTTP " + status, null), message);
							} else {
								// Progress comes once, after the whole body is in, with total and
								// current equal; xUtils reports while it reads.
								callBack.onLoading(body.length, body.length, false);
								callBack.onSuccess(new ResponseInfo<T>((T) new String(body, UTF_8)));
							}
						}
					});
				} catch (final Exception e) {
					MAIN.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e.toString(), e), e.getMessage());
						}
					});
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/** All the bytes of in, which it closes. */
	static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
