package cn.caltanex.tfb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import backend.Backend;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.SharedPreferencesUtil;

/** Base of the screen tests: one backend stand-in per Robolectric sandbox, and ways to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final Backend backend = startBackend();

	private static Backend startBackend() {
		// The screens copy city.db into the device's data folder of the app, /data/data/cn.caltanex.tfb: give the
		// host that folder, with no copy left from an earlier run.
		File data = new File("/data/data/cn.caltanex.tfb");
		data.mkdirs();
		new File(data, "city.db").delete();
		Backend b = Backend.start(0);
		System.setProperty("tfb.server", b.base());
		return b;
	}

	/** Runs the main looper until the condition holds: requests run on real threads and post back to it. */
	protected static void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				assertTrue("timed out", System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The text of the newest dialog (TishiDialogButton and its kin show it in R.id.textv), or null. */
	protected static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing()) {
			return null;
		}
		TextView t = (TextView) d.findViewById(R.id.textv);
		return t == null ? null : t.getText().toString();
	}

	protected static void waitForDialog(final String text) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(dialogText());
			}
		});
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Starts the activity that `from` asked for last, checking its class. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		assertTrue("started " + intent.getComponent(), cls.getName().equals(intent.getComponent().getClassName()));
		return start(cls, intent);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String pref(String key) {
		return SharedPreferencesUtil.getString(RuntimeEnvironment.getApplication(), key, null);
	}
}
