package cn.caltanex.tfb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Data;
import backend.Store;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.SharedPreferencesUtil;

/** Base of the screen tests: one backend stand-in per Robolectric sandbox, and ways to drive the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final Backend backend = startBackend();
	private static int phones = 0;

	private static Backend startBackend() {
		Backend b = Backend.start(0);
		System.setProperty("tfb.server", b.base());
		return b;
	}

	/** A new start of the app: tab 1, and the app's copy of city.db that its first screens make on a device. */
	@Before
	public void deviceState() throws Exception {
		MainActivity.nownumber = 1;
		File db = new File("/data/data/cn.caltanex.tfb/city.db");
		db.getParentFile().mkdirs();
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("city.db");
		Files.copy(in, db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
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
		waitUntil(() -> text.equals(dialogText()));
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
		click(a.getWindow().getDecorView(), id);
	}

	/** Taps the view of that id under root (a list row, a popup). */
	protected static void click(View root, int id) {
		View v = root.findViewById(id);
		assertTrue("no view " + id, v != null);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs the user in through the store and keeps in the prefs what LoginActivity keeps. */
	protected static Store.User logIn(Store.User u) {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferencesUtil.putString(app, DefaultConfigs.USER_TOKEN, backend.store().login(u));
		SharedPreferencesUtil.putString(app, DefaultConfigs.USER_ID, u.uuid);
		SharedPreferencesUtil.putString(app, DefaultConfigs.USER_NAME, u.info().get("username").toString());
		SharedPreferencesUtil.putString(app, DefaultConfigs.USER_TYPE, "2".equals(u.type) ? "company" : "personal");
		SharedPreferencesUtil.putString(app, DefaultConfigs.USER_PHONE_NUMBER, u.userCode);
		SharedPreferencesUtil.putString(app, DefaultConfigs.USER_HEAD_IMG, u.headPortrait);
		return u;
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Pulls the SwipeRefreshLayout of that id down, as a finger would: its spinner turns, then it asks for the reload. */
	protected static void pull(Activity a, int id) {
		try {
			Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			SwipeRefreshLayout layout = (SwipeRefreshLayout) a.findViewById(id);
			layout.setRefreshing(true);
			((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Whether the screen's pull-to-refresh spinner (R.id.swipe_refresh_layout) still turns. */
	protected static boolean spinning(Activity a) {
		return ((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Taps the row of a drop-down list (its R.id.textview) that reads text. */
	protected static void pick(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text.equals(text(row(lv, i), R.id.textview))) {
				lv.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	protected static String pref(String key) {
		return SharedPreferencesUtil.getString(RuntimeEnvironment.getApplication(), key, null);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until no request of the screens is pending (their BlockDialog is gone). */
	protected static void waitForRequests() {
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof BlockDialog && d.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}

	/** 确定 or 取消 on the newest two-button dialog. */
	protected static void answer(boolean yes) {
		ShadowDialog.getLatestDialog().findViewById(yes ? R.id.qd : R.id.qx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The content of the newest popup window. */
	protected static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Hands the finished child's result to the activity that started it. */
	protected static void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** MainActivity with that tab button tapped. */
	protected static MainActivity startOnTab(int tabButton) {
		MainActivity main = start(MainActivity.class, null);
		click(main, tabButton);
		return main;
	}

	protected static View row(ListView lv, int position) {
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Taps 加载更多 in the list's footer. */
	protected static void loadMore(ListView lv) {
		click(row(lv, lv.getAdapter().getCount() - 1), R.id.bt_load);
	}

	/** The rows of the list, its footers not counted. */
	protected static int rowCount(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount() - lv.getFooterViewsCount();
	}

	/** A new user (type "1" personal, "2" company) with a phone no other test uses. */
	protected static Store.User newUser(String password, String type, String name) {
		return backend.store().addUser(String.format("186%08d", ++phones), DefaultConfigs.md5(password), type, name);
	}

	/** A new personal user, logged in. */
	protected static Store.User logInNewUser() {
		return logIn(newUser("pwd1", "1", null));
	}

	/** A product of the seller on sale: price per 斤, amount in stock, area 重庆 渝中区, one picture. */
	protected static Data.Product product(Store.User seller, String name, double price, int amount) {
		Data.Product p = new Data.Product();
		p.userId = seller.uuid;
		p.name = name;
		p.price = price;
		p.amount = p.surplus = amount;
		p.unit = "斤";
		p.area = "重庆 渝中区";
		p.phone = seller.userCode;
		p.images.add(backend.store().keepFile("product", jpeg()));
		synchronized (backend.store()) {
			Data.of(backend.store()).products.add(p);
		}
		return p;
	}

	/** A collection row of the user: kind "1" a product, "2" a buy request. */
	protected static Data.Collection collection(Store.User u, String target, String kind) {
		Data.Collection c = new Data.Collection();
		c.userId = u.uuid;
		c.targetId = target;
		c.proOrBuy = kind;
		return c;
	}

	/** The product's detail, opened as a list row opens it, once it shows the product. */
	protected static ShoppingProductDetailsActivity productDetail(Data.Product p) {
		ShoppingProductDetailsActivity d = start(ShoppingProductDetailsActivity.class, new Intent().putExtra("uuid", p.uuid));
		waitUntil(() -> p.name.equals(text(d, R.id.text_pd_name)));
		return d;
	}

	/** A small picture, as a camera or the album would give it. */
	protected static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
}
