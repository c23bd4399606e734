/*
 * An AsyncTask in three stages. onPreExecute shows a non-cancelable percentage dialog.
 * doInBackground streams the URL into a file and reports each percent through publishProgress.
 * onPostExecute dismisses the dialog and either hands the file to the package installer or shows a
 * failure toast. The dialog field is created in the first stage and used in the later two.
 */
package cn.torvozo.utlis;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new APK (params[0]) to external storage under the URL's file name, showing the
 * progress, then starts the installer. The hosting Activity is closed afterwards either way.
 * The int and the second parameter UpdateActivity passes carry nothing this task needs.
 */
public class DownTask extends AsyncTask<String, Integer, File> {
	private Context context;
	private ProgressDialog dialog;

	public DownTask(Context context, int type) {
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(context);
		dialog.setTitle("正在下载新版本");
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected File doInBackground(String... params) {
		String url = params[0];
		// The file takes the text after the last slash, so a URL ending in /app-2.apk saves
		// app-2.apk at the storage root. A URL with no slash uses its whole text as the name.
		File file = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			// This is -1 when the server sends no length; progress is then never published and the
			// bar stays at 0.
			int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					done += len;
					if (total > 0) {
						// done is a long so that done * 100 cannot overflow. An int product would
						// overflow for files above about 21 MB.
						publishProgress((int) (done * 100 / total));
					}
				}
			} finally {
				out.close();
				in.close();
			}
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Removes a partly written file so a truncated APK is not left on storage.
			file.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		dialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(File file) {
		dialog.dismiss();
		if (file == null) {
			Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file URI with the APK MIME type is what routes this intent to the system
			// installer.
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
