/*
 * Background version check. onStartCommand runs checkVersion on a new thread. checkVersion posts
 * the installed version name in the DefaultConfigs envelope and Base64-decodes the payload of a
 * reply whose code is 1. If isNewer ranks the returned version higher, it launches UpdateActivity.
 * Any failure along the way is logged and ends the check quietly, and the thread then stops the
 * service.
 */
package cn.torvozo.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.caltanex.tfb.UpdateActivity;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.HttpUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Asks the server for the latest version once and opens UpdateActivity when it is newer than the
 * installed one, then stops.
 */
public class CheckServices extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				checkVersion();
				// stopSelf with this start id stops the service only if no newer start request has
				// arrived, so overlapping checks do not cut each other short.
				stopSelf(startId);
			}
		}.start();
		// If the process is killed, the system does not recreate the service for this request.
		return START_NOT_STICKY;
	}

	private void checkVersion() {
		String current = UpdateActivity.getAppVersion(this);
		Map<String, String> map = new HashMap<String, String>();
		map.put("versionName", current);
		try {
			String result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "app/version.html", DefaultConfigs.get(map));
			if (result == null) {
				return;
			}
			JSONObject json = new JSONObject(result);
			if (json.getInt("code") != 1) {
				return;
			}
			// 版本信息由 key 与 cipherText 拼接后做 Base64 解码得到
			String data = json.getString("key") + json.getString("cipherText");
			JSONObject obj = new JSONObject(new String(EncryptionUtils.decode(data)));
			String version = obj.getString("version");
			if (isNewer(version, current)) {
				Intent intent = new Intent(this, UpdateActivity.class);
				// Required because the activity is started from a Service context, which has no
				// task of its own.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// optInt returns 0 when force is absent, so the extra is then the text "0".
				intent.putExtra("isup", obj.optInt("force") + "");
				intent.putExtra("url", obj.getString("url"));
				intent.putExtra("de", obj.optString("notes"));
				intent.putExtra("vi", version);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.i("tfb", " checkVersion: " + e);
		}
	}

	/** Compares dotted numbers part by part, e.g. 1.10 is newer than 1.9; a missing part counts as 0. */
	private static boolean isNewer(String version, String current) {
		String[] a = version.split("\\.");
		// A null installed version becomes a single empty part, which parses as 0, so any positive
		// remote version counts as newer.
		String[] b = (current == null ? "" : current).split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = part(a, i);
			int y = part(b, i);
			if (x != y) {
				return x > y;
			}
		}
		return false;
	}

	private static int part(String[] parts, int i) {
		try {
			// A part that is not a plain integer, such as "3-beta", counts as 0 instead of failing
			// the check.
			return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
