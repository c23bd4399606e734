package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import backend.Data;
import backend.OrderApi;
import backend.Store;
import cn.torvozo.appliction.MyApplication;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.FileUtils;
import cn.torvozo.utlis.SharedPreferencesUtil;

/** Jobs 15-20 and 56-58: publishing, photos, editing, taking off sale, recommended businesses, releases, collections. */
public class PublishTest extends AppTest {
	private static int phones;

	@Before
	public void setUp() {
		new File(FileUtils.SDPATH).mkdirs();
	}

	@Test
	public void publishProduct() throws Exception {
		Store.User u = login("1", null);
		MainActivity main = start(MainActivity.class, null);
		View post = tab(main, R.id.main_rb_post, "tab2");
		assertEquals(u.userCode, text(post, R.id.release_edt_phonenum));
		tap(post, R.id.release_btn_submit);
		assertEquals("请将信息填写完整", dialogText());
		put(post, R.id.release_edt_product_name, "废钢板");
		put(post, R.id.release_edt_price, "12");
		put(post, R.id.release_edt_number, "30");
		tap(post, R.id.release_btn_submit);
		assertEquals("至少有一张图片", dialogText());

		tap(post, R.id.release_txt_classification);
		final View types = popup();
		waitUntil(() -> types.findViewById(R.id.jdtlayout).getVisibility() == View.GONE);
		((cn.torvozo.utlis.ScrollerNumberPicker) types.findViewById(R.id.child)).setDefault(1);
		String child = ((cn.torvozo.utlis.ScrollerNumberPicker) types.findViewById(R.id.child)).getSelectedText();
		tap(types, R.id.qd);
		assertTrue(text(post, R.id.release_txt_classification).endsWith(" " + child));
		tap(post, R.id.release_txt_area);
		tap(popup(), R.id.qd);
		String area = text(post, R.id.release_txt_area);
		assertTrue(area.startsWith("重庆 "));
		tap(post, R.id.release_txt_unit);
		tap(popup(), R.id.qd);
		assertEquals("斤 〉", text(post, R.id.release_txt_unit));
		takePhoto(main, post, 1);

		put(post, R.id.release_edt_phonenum, "123");
		tap(post, R.id.release_btn_submit);
		assertEquals("请输入正确的电话号码", dialogText());
		put(post, R.id.release_edt_phonenum, u.userCode);
		tap(post, R.id.release_btn_submit);
		waitUntil(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
		next(main, RecommendedBusinessActivity.class);
		assertEquals("", text(post, R.id.release_edt_product_name));
		assertEquals(View.GONE, post.findViewById(R.id.img1).getVisibility());

		Data.Product p = product(u, "废钢板");
		assertEquals("斤", p.unit);
		assertEquals(area, p.area);
		assertEquals(30, p.surplus);
		InputStream in = new URL(DefaultConfigs.FileAddress + p.images.get(0)).openStream();
		assertTrue(in.read() >= 0);
		in.close();

		MainActivity again = start(MainActivity.class, null);
		final ListView home = (ListView) again.findViewById(R.id.lv_shoping_product);
		waitUntil(() -> rows(home).contains("废钢板"));
		Intent category = new Intent().putExtra("type", p.type);
		final ListView list = (ListView) start(ShopingActivity.class, category).findViewById(R.id.lv_shoping_product);
		waitUntil(() -> rows(list).contains("废钢板"));
	}

	@Test
	public void takePhotoFillsNextSlot() {
		login("1", null);
		MainActivity main = start(MainActivity.class, null);
		View post = tab(main, R.id.main_rb_post, "tab2");
		takePhoto(main, post, 1);
		// a cancelled camera adds nothing
		tap(post, R.id.release_img_photograph);
		tap(popup(), R.id.zjcarame);
		Intent camera = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
		takePhoto(main, post, 2);
		assertEquals(View.GONE, post.findViewById(R.id.img3).getVisibility());
	}

	@Test
	public void pickPhotosFromAlbum() throws Exception {
		login("1", null);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "e57");
		for (int i = 0; i < 4; i++) {
			jpeg(new File(folder, "p" + i + ".jpg"));
		}
		MainActivity main = start(MainActivity.class, null);
		View post = tab(main, R.id.main_rb_post, "tab2");
		album(main, post, 4, false);
		waitUntil(() -> post.findViewById(R.id.img4).getVisibility() == View.VISIBLE);
		album(main, post, 4, true);
		waitUntil(() -> post.findViewById(R.id.img6).getVisibility() == View.VISIBLE);
		tap(post, R.id.release_img_photograph);
		assertEquals("最多只能传6张图片", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void previewAndRemovePhotos() {
		login("1", null);
		MainActivity main = start(MainActivity.class, null);
		View post = tab(main, R.id.main_rb_post, "tab2");
		takePhoto(main, post, 1);
		takePhoto(main, post, 2);
		tap(post, R.id.img2);
		ImagePagerActivity pager = next(main, ImagePagerActivity.class);
		assertEquals("2/2", ((TextView) pager.findViewById(R.id.image_pager_txt_page)).getText().toString());
		click(pager, R.id.image_pager_btn_delete);
		assertEquals("1/1", ((TextView) pager.findViewById(R.id.image_pager_txt_page)).getText().toString());
		pager.onBackPressed();
		back(main, pager);
		assertEquals(View.VISIBLE, post.findViewById(R.id.img1).getVisibility());
		assertEquals(View.GONE, post.findViewById(R.id.img2).getVisibility());
	}

	@Test
	public void editMyProduct() {
		Store.User u = login("1", null);
		Data.Product p = product(u, "铝锭", 12, 30, 0, 0);
		ShoppingProductDetailsActivity detail = detail(p);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_sell).getVisibility());
		click(detail, R.id.btn_pd_update);
		UpdateProductInfoActivity edit = next(detail, UpdateProductInfoActivity.class);
		assertEquals("斤 〉", ((TextView) edit.findViewById(R.id.release_txt_unit)).getText().toString());
		type(edit, R.id.release_edt_price, "15");
		click(edit, R.id.release_btn_submit);
		waitUntil(() -> edit.isFinishing());
		back(detail, edit);
		waitUntil(() -> ((TextView) detail.findViewById(R.id.text_pd_salePrice)).getText().toString().matches("15(\\.0)?元"));
		assertEquals("斤", p.unit);
		assertEquals(30, p.surplus);
		assertNull("the placeholder shown for no description is not saved", p.description);
	}

	@Test
	public void takeMyProductOffSale() {
		Store.User u = login("1", null);
		Data.Product p = product(u, "铜线", 12, 30, 0, 0);
		ShoppingProductDetailsActivity detail = detail(p);
		click(detail, R.id.btn_pd_shelf);
		assertEquals("您是否要下架该商品!", dialogText());
		ShadowDialog.getLatestDialog().findViewById(R.id.qd).performClick();
		waitUntil(() -> "下架成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(detail.isFinishing());
		assertEquals(1, ShopingFm.finishNumber);
		assertFalse(p.onSale);
	}

	@Test
	public void recommendedBusinesses() {
		Store.User near = login("2", "近邻回收");
		near.longitude = 80.004;
		near.latitude = 40;
		near.area = "新疆 和田";
		Store.User mid = login("2", "中程物资");
		mid.longitude = 80.03;
		mid.latitude = 40;
		Store.User seller = login("1", null);
		product(seller, "旧轮胎", 5, 10, 80.3, 40);
		MyApplication.log = 80;
		MyApplication.lat = 40;
		RecommendedBusinessActivity rec = start(RecommendedBusinessActivity.class, null);
		final ListView list = (ListView) rec.findViewById(R.id.swipe_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
		assertTrue(row(list, 0).startsWith("近邻回收 电话   " + near.userCode + " 区域   新疆 和田 ＜1KM"));
		assertTrue(row(list, 1).startsWith("中程物资 电话   " + mid.userCode));
		assertTrue(row(list, 1).endsWith("＜5km"));
		assertTrue(row(list, 2).endsWith("＞10km"));
		list.getAdapter().getView(0, null, list).findViewById(R.id.recommend_img_call).performClick();
		Intent dial = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:" + near.userCode), dial.getData());

		// pull down: the ListView is told the rows went with the data, then the page comes back
		int shown = list.getCount();
		pull(rec, R.id.swipe_refresh_layout);
		assertEquals(list.getFooterViewsCount(), list.getCount());
		waitUntil(() -> list.getCount() == shown);
	}

	@Test
	public void myReleases() {
		Store.User u = login("1", null);
		product(u, "旧机床", 800, 2, 0, 0);
		product(u, "已下架料", 1, 1, 0, 0).onSale = false;
		Data.BuyRequest b = new Data.BuyRequest();
		b.userId = u.uuid;
		b.name = "求购废纸";
		b.area = "重庆 重庆";
		b.longitude = 80.02;
		b.latitude = 40;
		synchronized (backend.store()) {
			Data.of(backend.store()).buyRequests.add(b);
		}
		MyApplication.log = 80;
		MyApplication.lat = 40;
		MainActivity main = start(MainActivity.class, null);
		tab(main, R.id.main_rb_my, "tab3");
		click(main, R.id.personal_linear_my_post);
		ReleaseAndCollectionActivity mine = next(main, ReleaseAndCollectionActivity.class);
		final ListView list = (ListView) mine.findViewById(R.id.swipe_list);
		waitUntil(() -> rows(list).contains("旧机床"));
		assertTrue(rows(list).contains("800 元"));
		assertFalse(rows(list).contains("已下架料"));
		click(mine, R.id.release_txt_btn_change_data);
		waitUntil(() -> rows(list).contains("求购废纸"));
		assertTrue(row(list, 0).contains("＜5KM"));
		list.getAdapter().getView(0, null, list).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(BuyProductDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(b.uuid, open.getStringExtra("businessid"));
	}

	@Test
	public void myCollections() {
		Store.User owner = login("1", null);
		Data.Product p = product(owner, "收藏的钢筋", 9, 5, 0, 0);
		Data.BuyRequest b = new Data.BuyRequest();
		b.userId = owner.uuid;
		b.name = "收藏的求购";
		b.longitude = 80.02;
		b.latitude = 40;
		Store.User u = login("1", null);
		synchronized (backend.store()) {
			Data.of(backend.store()).buyRequests.add(b);
			Data.of(backend.store()).collections.add(collection(u, p.uuid, "1"));
			Data.of(backend.store()).collections.add(collection(u, b.uuid, "2"));
		}
		MyApplication.log = 80;
		MyApplication.lat = 40;
		MainActivity main = start(MainActivity.class, null);
		tab(main, R.id.main_rb_my, "tab3");
		click(main, R.id.personal_btn_collect);
		ReleaseAndCollectionActivity mine = next(main, ReleaseAndCollectionActivity.class);
		assertEquals("我的收藏", ((TextView) mine.findViewById(R.id.release_txt_title)).getText().toString());
		final ListView list = (ListView) mine.findViewById(R.id.swipe_list);
		waitUntil(() -> rows(list).contains("收藏的钢筋"));
		click(mine, R.id.release_txt_btn_change_data);
		waitUntil(() -> rows(list).contains("收藏的求购"));
		assertTrue(row(list, 0).contains("＜5KM"));
		click(mine, R.id.release_txt_btn_change_data);
		waitUntil(() -> rows(list).contains("收藏的钢筋"));
		list.getAdapter().getView(0, null, list).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(p.uuid, open.getStringExtra("uuid"));
		synchronized (backend.store()) {
			Data.of(backend.store()).collections.removeIf(c -> c.targetId.equals(p.uuid));
		}
		shadowOf(mine).receiveResult(open, Activity.RESULT_CANCELED, null);
		waitForDialog("无数据");
		assertEquals(0, list.getAdapter().getCount() - 1);
	}

	/** Faults: a product with an order in progress stays on sale; another user cannot edit it; a stale token sends publishing to login. */
	@Test
	public void refusals() {
		Store.User u = login("1", null);
		Data.Product p = product(u, "锁定的货", 3, 3, 0, 0);
		OrderApi.place(backend.store(), backend.store().addUser("13950009999", "pw", "1", null), p, 1, true);
		ShoppingProductDetailsActivity detail = detail(p);
		click(detail, R.id.btn_pd_shelf);
		ShadowDialog.getLatestDialog().findViewById(R.id.qd).performClick();
		waitUntil(() -> "下架失败,商品被锁定！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(p.onSale);
		assertFalse(detail.isFinishing());

		login("1", null);
		click(detail, R.id.btn_pd_update);
		UpdateProductInfoActivity edit = next(detail, UpdateProductInfoActivity.class);
		type(edit, R.id.release_edt_price, "1");
		click(edit, R.id.release_btn_submit);
		waitForDialog("code:4");
		assertEquals(3.0, p.price, 0);

		SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), DefaultConfigs.USER_TOKEN, "stale");
		MainActivity main = start(MainActivity.class, null);
		View post = tab(main, R.id.main_rb_post, "tab2");
		put(post, R.id.release_edt_product_name, "无主货");
		put(post, R.id.release_edt_price, "1");
		put(post, R.id.release_edt_number, "1");
		takePhoto(main, post, 1);
		tap(post, R.id.release_btn_submit);
		waitUntil(() -> {
			Intent i = shadowOf(main).peekNextStartedActivity();
			return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
		});
	}

	// ---- helpers ----

	/** A new user (type "1" personal, "2" company) logged in as LoginActivity would store it. */
	private static Store.User login(String type, String name) {
		return logIn(backend.store().addUser("1395" + String.format("%07d", ++phones + 5000), "pw", type, name));
	}

	private static Data.Product product(Store.User u, String name, double price, int amount, double lng, double lat) {
		Data.Product p = new Data.Product();
		p.userId = u.uuid;
		p.name = name;
		p.price = price;
		p.amount = p.surplus = amount;
		p.unit = "斤";
		p.area = "重庆 重庆";
		p.phone = u.userCode;
		p.longitude = lng;
		p.latitude = lat;
		java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		p.images.add(backend.store().keepFile("product", jpeg.toByteArray()));
		synchronized (backend.store()) {
			Data.of(backend.store()).products.add(p);
		}
		return p;
	}

	private static Data.Product product(Store.User u, String name) {
		synchronized (backend.store()) {
			for (Data.Product p : Data.of(backend.store()).products) {
				if (p.userId.equals(u.uuid) && p.name.equals(name)) {
					return p;
				}
			}
		}
		throw new AssertionError("no product " + name);
	}

	private static Data.Collection collection(Store.User u, String target, String kind) {
		Data.Collection c = new Data.Collection();
		c.userId = u.uuid;
		c.targetId = target;
		c.proOrBuy = kind;
		return c;
	}

	private static ShoppingProductDetailsActivity detail(Data.Product p) {
		final ShoppingProductDetailsActivity d = start(ShoppingProductDetailsActivity.class, new Intent().putExtra("uuid", p.uuid));
		waitUntil(() -> p.name.equals(((TextView) d.findViewById(R.id.text_pd_name)).getText().toString()));
		return d;
	}

	/** Picks that tab and returns its fragment's view. */
	private static View tab(MainActivity main, int button, String tag) {
		click(main, button);
		return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	/** 拍照: the camera app writes its picture to the file PostFm named; it then fills the given slot. */
	private static void takePhoto(MainActivity main, final View post, int slot) {
		tap(post, R.id.release_img_photograph);
		tap(popup(), R.id.zjcarame);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(out.getPath()));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		final int id = new int[] { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6 }[slot - 1];
		waitUntil(() -> post.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/** 相册: opens folder e57 and ticks `ticks` pictures; over the limit, unticks two after the refusal. */
	private static void album(MainActivity main, View post, int ticks, boolean overLimit) {
		tap(post, R.id.release_img_photograph);
		tap(popup(), R.id.xcxz);
		MainPicActivity pic = next(main, MainPicActivity.class);
		ListView folders = (ListView) pic.findViewById(R.id.main_pic_list);
		int at = -1;
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (row(folders, i).equals("e57 4张")) {
				at = i;
			}
		}
		assertTrue("no album folder", at >= 0);
		folders.performItemClick(null, at, at);
		ShowImageActivity show = next(pic, ShowImageActivity.class);
		final GridView grid = (GridView) show.findViewById(R.id.child_grid);
		waitUntil(() -> grid.getChildCount() >= ticks);
		for (int i = 0; i < ticks; i++) {
			grid.getChildAt(i).findViewById(R.id.child_checkbox).performClick();
		}
		if (overLimit) {
			click(show, R.id.wanc);
			assertEquals("最多选择6张图片", dialogText());
			grid.getChildAt(0).findViewById(R.id.child_checkbox).performClick();
			grid.getChildAt(1).findViewById(R.id.child_checkbox).performClick();
		}
		click(show, R.id.wanc);
		back(pic, show);
		back(main, pic);
	}

	/** Hands the finished child's result to the activity that started it. */
	private static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		waitUntil(() -> true);
	}

	private static View popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static void jpeg(File f) {
		try {
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static void tap(View root, int id) {
		View v = root.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		waitUntil(() -> true);
	}

	private static void put(View root, int id, String s) {
		((TextView) root.findViewById(id)).setText(s);
	}

	/** The texts of one list row, space-separated. */
	private static String row(ListView list, int position) {
		StringBuilder b = new StringBuilder();
		texts(list.getAdapter().getView(position, null, list), b);
		return b.toString().trim();
	}

	private static String rows(ListView list) {
		Adapter a = list.getAdapter();
		StringBuilder b = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			b.append(row(list, i)).append('\n');
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			b.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
