/*
 * Robolectric tests for the publish tab, photo slots, product editing and taking off sale,
 * recommended businesses, and the release and collection lists, all run against an in-process
 * backend store. Each test seeds the store directly, under a lock on backend.store(), with users,
 * products, buy requests or collections, then drives the activities and polls with waitUntil until
 * the screen or the store shows the expected state. The static state they share is
 * MyApplication.lng and lat, set by setUp and moved by some tests, and
 * DefaultConfigs.ServiceAddress, which is swapped and then restored in a finally block. The
 * private helpers take or pick photos by answering the camera and album screens, and flatten list
 * rows into text so a test can assert on what a row shows.
 */
package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import backend.Data;
import backend.OrderApi;
import backend.Store;
import cn.torvozo.appliction.MyApplication;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.FileUtils;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.torvozo.utlis.SharedPreferencesUtil;

/** Publishing, photos, editing, taking off sale, recommended businesses, releases, collections. */
public class PublishTest extends AppTest {
	/** The device stands at 80° E, 40° N. */
	@Before
	public void setUp() {
		// mkdirs returns false instead of failing when the directory already exists, so every test
		// can call this before any picture is written under FileUtils.SDPATH.
		new File(FileUtils.SDPATH).mkdirs();
		// Seeded items placed at 80.02° E, 40° N are about 0.02 × 111.3 × cos 40° ≈ 1.7 km from
		// this point, which is why their rows show ＜5KM.
		MyApplication.lng = 80;
		MyApplication.lat = 40;
	}

	/** Tab 3 refuses an empty form, no picture and a bad phone; then publishes, opens the recommended businesses, clears the form; tab 1 lists it. */
	@Test
	public void publishProduct() throws Exception {
		Store.User u = logInNewUser();
		MainActivity main = startOnTab(R.id.main_rb_post);
		assertEquals(u.userCode, text(main, R.id.release_edt_phonenum));
		click(main, R.id.release_btn_submit);
		assertEquals("请将信息填写完整", dialogText());
		type(main, R.id.release_edt_product_name, "废钢板");
		type(main, R.id.release_edt_price, "12");
		type(main, R.id.release_edt_number, "30");
		// Name, price and number are now filled, so the missing picture is the next rule to fail.
		click(main, R.id.release_btn_submit);
		assertEquals("至少有一张图片", dialogText());

		click(main, R.id.release_txt_classification);
		View types = popup();
		// The picker is touched only once jdtlayout inside the popup has gone, so setDefault and
		// getSelectedText act on the picker as it ends up.
		waitUntil(() -> types.findViewById(R.id.jdtlayout).getVisibility() == View.GONE);
		ScrollerNumberPicker children = (ScrollerNumberPicker) types.findViewById(R.id.child);
		children.setDefault(1);
		// The text of index 1 is saved here because the classification label must end with a space
		// and exactly this text.
		String child = children.getSelectedText();
		click(types, R.id.qd);
		assertTrue(text(main, R.id.release_txt_classification).endsWith(" " + child));
		click(main, R.id.release_txt_area);
		// Confirming the area without scrolling keeps the default, which the label shows as "重庆 "
		// followed by the rest.
		click(popup(), R.id.qd);
		String area = text(main, R.id.release_txt_area);
		assertTrue(area.startsWith("重庆 "));
		click(main, R.id.release_txt_unit);
		click(popup(), R.id.qd);
		assertEquals("斤 〉", text(main, R.id.release_txt_unit));
		takePhoto(main, 1);

		// Every other field and a photo are valid at this point, so "123" isolates the
		// phone-format check.
		type(main, R.id.release_edt_phonenum, "123");
		click(main, R.id.release_btn_submit);
		assertEquals("请输入正确的电话号码", dialogText());
		type(main, R.id.release_edt_phonenum, u.userCode);
		click(main, R.id.release_btn_submit);
		waitUntil(() -> "发布成功".equals(toast()));
		// A successful publish moves on to the recommended businesses screen, and the form is then
		// found cleared, with slot 1 hidden again.
		next(main, RecommendedBusinessActivity.class);
		assertEquals("", text(main, R.id.release_edt_product_name));
		assertEquals(View.GONE, main.findViewById(R.id.img1).getVisibility());

		Data.Product p = published(u, "废钢板");
		assertEquals("斤", p.unit);
		assertEquals(area, p.area);
		assertEquals(30, p.surplus);
		// The first stored image must hold some bytes, which shows the photo file was uploaded and
		// not just named.
		assertTrue(backend.store().file(p.images.get(0)).length > 0);
		assertEquals("no address was typed", "", text(productDetail(p), R.id.text_pd_addr));

		// A fresh MainActivity, started with no intent, must list the new product.
		ListView home = (ListView) start(MainActivity.class, null).findViewById(R.id.lv_shoping_product);
		waitUntil(() -> rows(home).contains("废钢板"));
	}

	/** Each photo fills the next free slot; a cancelled camera adds nothing. */
	@Test
	public void takePhotoFillsNextSlot() {
		logInNewUser();
		MainActivity main = startOnTab(R.id.main_rb_post);
		takePhoto(main, 1);
		// a cancelled camera adds nothing
		click(main, R.id.release_img_photograph);
		// The photo popup is opened again, but the camera result is cancelled with no data.
		click(popup(), R.id.zjcarame);
		Intent camera = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// The next real photo lands in slot 2 and slot 3 stays hidden, so the cancelled attempt
		// used no slot.
		takePhoto(main, 2);
		assertEquals(View.GONE, main.findViewById(R.id.img3).getVisibility());
	}

	/** 4 pictures from the album fill slots 1-4; 4 more are refused, 2 fill slots 5-6; a 7th is refused. */
	@Test
	public void pickPhotosFromAlbum() throws Exception {
		logInNewUser();
		// album() looks for a folder row that reads exactly "e57 4张", so this folder must hold
		// these four files and no others.
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "e57");
		for (int i = 0; i < 4; i++) {
			picture(new File(folder, "p" + i + ".jpg"));
		}
		MainActivity main = startOnTab(R.id.main_rb_post);
		album(main, 4, false);
		waitUntil(() -> main.findViewById(R.id.img4).getVisibility() == View.VISIBLE);
		// With four slots used, ticking four more would make eight, above six, so album unticks
		// two and only slots 5 and 6 fill.
		album(main, 4, true);
		waitUntil(() -> main.findViewById(R.id.img6).getVisibility() == View.VISIBLE);
		click(main, R.id.release_img_photograph);
		assertEquals("最多只能传6张图片", toast());
	}

	/** A slot opens the pager at its picture; deleting one re-lays the rest from slot 1. */
	@Test
	public void previewAndRemovePhotos() {
		logInNewUser();
		MainActivity main = startOnTab(R.id.main_rb_post);
		takePhoto(main, 1);
		takePhoto(main, 2);
		click(main, R.id.img2);
		ImagePagerActivity pager = next(main, ImagePagerActivity.class);
		// Tapping slot 2 opens the pager on the second of two pictures.
		assertEquals("2/2", text(pager, R.id.image_pager_txt_page));
		click(pager, R.id.image_pager_btn_delete);
		// After the delete the pager counts one picture, and back on the form only slot 1 is
		// shown.
		assertEquals("1/1", text(pager, R.id.image_pager_txt_page));
		pager.onBackPressed();
		returnTo(main, pager);
		assertEquals(View.VISIBLE, main.findViewById(R.id.img1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.img2).getVisibility());
	}

	/** My own detail offers 修改 (no collect, no call); a new price and area are saved, the rest is kept. */
	@Test
	public void editMyProduct() {
		Store.User u = logInNewUser();
		// The price is 12 and 30 are in stock, as the surplus assertion below checks.
		Data.Product p = product(u, "铝锭", 12, 30);
		ShoppingProductDetailsActivity detail = productDetail(p);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_sell).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.check_shopingproductdetail_collect).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.btn_pd_call).getVisibility());
		click(detail, R.id.btn_pd_update);
		UpdateProductInfoActivity edit = next(detail, UpdateProductInfoActivity.class);
		assertEquals("斤 〉", text(edit, R.id.release_txt_unit));
		click(edit, R.id.release_txt_area);
		click(popup(), R.id.qd);
		String area = text(edit, R.id.release_txt_area);
		// The edit screen joins province and city with "、", while the publish form uses a space.
		assertTrue(area.startsWith("重庆、"));
		type(edit, R.id.release_edt_price, "15");
		click(edit, R.id.release_btn_submit);
		waitUntil(edit::isFinishing);
		returnTo(detail, edit);
		// The regex accepts both "15元" and "15.0元".
		waitUntil(() -> text(detail, R.id.text_pd_salePrice).matches("15(\\.0)?元"));
		assertEquals("斤", p.unit);
		assertEquals(area, p.area);
		assertEquals(30, p.surplus);
		assertNull("the placeholder shown for no description is not saved", p.description);
	}

	/** 下架 after the question takes it off sale, closes the detail and has tab 1 reload. */
	@Test
	public void takeMyProductOffSale() {
		Store.User u = logInNewUser();
		Data.Product p = product(u, "铜线", 12, 30);
		ShoppingProductDetailsActivity detail = productDetail(p);
		click(detail, R.id.btn_pd_shelf);
		assertEquals("您是否要下架该商品!", dialogText());
		answer(true);
		waitUntil(() -> "下架成功！".equals(toast()));
		assertTrue(detail.isFinishing());
		// finishNumber is a static counter on ShopingFm, so it reads 1 only if this was the first
		// take-off in the run.
		assertEquals(1, ShopingFm.finishNumber);
		assertFalse(p.onSale);
	}

	/** Businesses nearest first with phone, area and distance band; the phone dials; pull down reloads. */
	@Test
	public void recommendedBusinesses() {
		// a place of its own (70° E), away from the products the other tests publish here
		MyApplication.lng = 70;
		// The store objects returned here are changed in place after login, and the list reads
		// their new coordinates and area.
		Store.User near = logIn(newUser("pw", "2", "近邻回收"));
		// 0.004° at 40° N is about 0.34 km, giving ＜1KM. For the next business, 0.03° is about 2.6
		// km (＜5km), and for the product below, 0.3° is about 26 km (＞10km).
		near.longitude = 70.004;
		near.latitude = 40;
		near.area = "新疆 和田";
		Store.User mid = logIn(newUser("pw", "2", "中程物资"));
		mid.longitude = 70.03;
		mid.latitude = 40;
		Data.Product far = product(logInNewUser(), "旧轮胎", 5, 10);
		far.longitude = 70.3;
		far.latitude = 40;
		RecommendedBusinessActivity rec = start(RecommendedBusinessActivity.class, null);
		ListView list = (ListView) rec.findViewById(R.id.swipe_list);
		// The list needs at least four adapter entries before rows 0 to 2 are read.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 4);
		assertTrue(rowText(list, 0).startsWith("近邻回收 电话   " + near.userCode + " 区域   新疆 和田 ＜1KM"));
		assertTrue(rowText(list, 1).startsWith("中程物资 电话   " + mid.userCode));
		assertTrue(rowText(list, 1).endsWith("＜5km"));
		assertTrue(rowText(list, 2).endsWith("＞10km"));
		click(row(list, 0), R.id.recommend_img_call);
		Intent dial = shadowOf(rec).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call button starts ACTION_DIAL with the near business's userCode as a tel: Uri.
		assertEquals(Uri.parse("tel:" + near.userCode), dial.getData());

		// pull down: the ListView is told the rows went with the data, then the page comes back
		int shown = list.getCount();
		pull(rec, R.id.swipe_refresh_layout);
		// Right after the pull only footer views remain, so the data rows were removed at the same
		// moment as the data.
		assertEquals(list.getFooterViewsCount(), list.getCount());
		waitUntil(() -> list.getCount() == shown);
	}

	/** 加载更多 that failed asks for the same page again; 返回 while one loads leaves no dialog behind. */
	@Test
	public void recommendedLoadMore() {
		MyApplication.lng = 60;
		for (int i = 0; i < 11; i++) {
			Store.User u = newUser("pw", "2", "六十度商家" + i);
			// Eleven businesses sit at 60.001° to 60.011°, so the first page stops at ten and the
			// farthest, number 10, needs a second page.
			u.longitude = 60 + 0.001 * (i + 1);
			u.latitude = 40;
		}
		RecommendedBusinessActivity rec = start(RecommendedBusinessActivity.class, null);
		ListView list = (ListView) rec.findViewById(R.id.swipe_list);
		waitUntil(() -> rowCount(list) == 10);
		String address = DefaultConfigs.ServiceAddress;
		// Nothing listens on port 1 of the loopback address, so the load-more request fails and
		// raises the connection dialog.
		DefaultConfigs.ServiceAddress = "http://127.0.0.1:1/";
		try {
			loadMore(list);
			waitForDialog("无法连接服务器");
			answer(true);
			// The real address is put back before the retry, and the same page then arrives with
			// the eleventh business at index 10.
			DefaultConfigs.ServiceAddress = address;
			loadMore(list);
			waitUntil(() -> rowCount(list) > 10);
			assertTrue(rowText(list, 10).startsWith("六十度商家10 "));

			RecommendedBusinessActivity again = start(RecommendedBusinessActivity.class, null);
			ListView first = (ListView) again.findViewById(R.id.swipe_list);
			waitUntil(() -> rowCount(first) == 10);
			DefaultConfigs.ServiceAddress = "http://127.0.0.1:1/";
			// Index 10 here is the row holding the load-more button, because only ten data rows
			// are loaded. The return button is pressed while that request fails.
			row(first, 10).findViewById(R.id.bt_load).performClick();
			again.findViewById(R.id.btn_return).performClick();
			// Once the spinner stops, the activity must be finishing and no dialog must be left
			// open.
			waitUntil(() -> !spinning(again));
			assertTrue(again.isFinishing());
			assertNull(dialogText());
		} finally {
			// ServiceAddress is static, so it is restored even when an assertion fails, and later
			// tests are not sent to the dead port.
			DefaultConfigs.ServiceAddress = address;
		}
	}

	/** Tab 4 -> 我的发表 lists my products on sale; the toggle shows my buy requests; a row opens its detail. */
	@Test
	public void myReleases() {
		Store.User u = logInNewUser();
		product(u, "旧机床", 800, 2);
		product(u, "已下架料", 1, 1).onSale = false;
		Data.BuyRequest b = new Data.BuyRequest();
		b.userId = u.uuid;
		b.name = "求购废纸";
		b.area = "重庆 重庆";
		b.longitude = 80.02;
		b.latitude = 40;
		// The buy request is added while holding the store's monitor, the same lock published()
		// takes.
		synchronized (backend.store()) {
			Data.of(backend.store()).buyRequests.add(b);
		}
		MainActivity main = startOnTab(R.id.main_rb_my);
		click(main, R.id.personal_linear_my_post);
		ReleaseAndCollectionActivity mine = next(main, ReleaseAndCollectionActivity.class);
		ListView list = (ListView) mine.findViewById(R.id.swipe_list);
		waitUntil(() -> rows(list).contains("旧机床"));
		assertTrue(rows(list).contains("800 元"));
		// pull down: the rows go at once, the page comes back and the spinner stops
		pull(mine, R.id.swipe_refresh_layout);
		assertEquals(list.getFooterViewsCount(), list.getCount());
		waitUntil(() -> rows(list).contains("旧机床") && !spinning(mine));
		assertFalse(rows(list).contains("已下架料"));
		click(mine, R.id.release_txt_btn_change_data);
		waitUntil(() -> rows(list).contains("求购废纸"));
		assertTrue(rowText(list, 0).contains("＜5KM"));
		row(list, 0).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(BuyProductDetailsActivity.class.getName(), open.getComponent().getClassName());
		// The buy request's uuid travels to BuyProductDetailsActivity as the "businessid" extra.
		assertEquals(b.uuid, open.getStringExtra("businessid"));
	}

	/** Tab 4 -> 收藏 lists collected products, toggles to buy requests; one uncollected meanwhile is gone on return. */
	@Test
	public void myCollections() {
		Store.User owner = logInNewUser();
		Data.Product p = product(owner, "收藏的钢筋", 9, 5);
		Data.BuyRequest b = new Data.BuyRequest();
		b.userId = owner.uuid;
		b.name = "收藏的求购";
		b.longitude = 80.02;
		b.latitude = 40;
		Store.User u = logInNewUser();
		synchronized (backend.store()) {
			Data.of(backend.store()).buyRequests.add(b);
			// The collection with "1" points at the product and the one with "2" at the buy
			// request.
			Data.of(backend.store()).collections.add(collection(u, p.uuid, "1"));
			Data.of(backend.store()).collections.add(collection(u, b.uuid, "2"));
		}
		MainActivity main = startOnTab(R.id.main_rb_my);
		click(main, R.id.personal_btn_collect);
		ReleaseAndCollectionActivity mine = next(main, ReleaseAndCollectionActivity.class);
		assertEquals("我的收藏", text(mine, R.id.release_txt_title));
		ListView list = (ListView) mine.findViewById(R.id.swipe_list);
		waitUntil(() -> rows(list).contains("收藏的钢筋"));
		click(mine, R.id.release_txt_btn_change_data);
		waitUntil(() -> rows(list).contains("收藏的求购"));
		assertTrue(rowText(list, 0).contains("＜5KM"));
		click(mine, R.id.release_txt_btn_change_data);
		waitUntil(() -> rows(list).contains("收藏的钢筋"));
		row(list, 0).performClick();
		Intent open = shadowOf(mine).getNextStartedActivity();
		assertEquals(p.uuid, open.getStringExtra("uuid"));
		synchronized (backend.store()) {
			// The product's collection is removed while its detail is open. The cancelled result
			// then makes the list reload, which now finds no data.
			Data.of(backend.store()).collections.removeIf(c -> c.targetId.equals(p.uuid));
		}
		shadowOf(mine).receiveResult(open, Activity.RESULT_CANCELED, null);
		waitForDialog("无数据");
		assertEquals(0, rowCount(list));
	}

	/** Refused: a product with an order in progress stays on sale; another user cannot edit it; a stale token sends publishing to login. */
	@Test
	public void refusals() {
		Store.User u = logInNewUser();
		Data.Product p = product(u, "锁定的货", 3, 3);
		// Another user's order for one unit is placed first, and the take-off below must then fail
		// with the product still on sale.
		OrderApi.place(backend.store(), newUser("pw", "1", null), p, 1, true);
		ShoppingProductDetailsActivity detail = productDetail(p);
		click(detail, R.id.btn_pd_shelf);
		answer(true);
		waitUntil(() -> "下架失败,商品被锁定！".equals(toast()));
		assertTrue(p.onSale);
		assertFalse(detail.isFinishing());

		// Logging in as a new user makes the current user someone other than the owner, so the
		// edit is refused with "code:4" and the price stays 3.0.
		logInNewUser();
		click(detail, R.id.btn_pd_update);
		UpdateProductInfoActivity edit = next(detail, UpdateProductInfoActivity.class);
		type(edit, R.id.release_edt_price, "1");
		click(edit, R.id.release_btn_submit);
		waitForDialog("code:4");
		assertEquals(3.0, p.price, 0);

		// With a token that the backend refuses, submitting a complete publish form must lead to
		// LoginActivity.
		SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), DefaultConfigs.USER_TOKEN, "stale");
		MainActivity main = startOnTab(R.id.main_rb_post);
		type(main, R.id.release_edt_product_name, "无主货");
		type(main, R.id.release_edt_price, "1");
		type(main, R.id.release_edt_number, "1");
		takePhoto(main, 1);
		click(main, R.id.release_btn_submit);
		waitUntil(() -> {
			// peekNextStartedActivity leaves the intent in place, so polling does not consume it.
			Intent i = shadowOf(main).peekNextStartedActivity();
			return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
		});
	}

	// ---- helpers ----

	/** The product the user published under that name. */
	private static Data.Product published(Store.User u, String name) {
		// Products are scanned under the store lock and the first one that matches both owner and
		// name is returned. If none matches, an AssertionError naming the product fails the test.
		synchronized (backend.store()) {
			for (Data.Product p : Data.of(backend.store()).products) {
				if (p.userId.equals(u.uuid) && p.name.equals(name)) {
					return p;
				}
			}
		}
		throw new AssertionError("no product " + name);
	}

	/** 拍照: the camera app writes its picture to the file PostFm named; it then fills the given slot. */
	private static void takePhoto(MainActivity main, int slot) {
		click(main, R.id.release_img_photograph);
		click(popup(), R.id.zjcarame);
		Intent camera = shadowOf(main).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The file is written at the path in the camera intent's EXTRA_OUTPUT before RESULT_OK is
		// delivered, so the photo is already there when the activity reads it.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()));
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		// slot runs from 1 to 6 and picks img1 to img6. Any other value throws
		// ArrayIndexOutOfBoundsException.
		int id = new int[] { R.id.img1, R.id.img2, R.id.img3, R.id.img4, R.id.img5, R.id.img6 }[slot - 1];
		waitUntil(() -> main.findViewById(id).getVisibility() == View.VISIBLE);
	}

	/** 相册: opens folder e57 and ticks `ticks` pictures; over the limit, unticks two after the refusal. */
	private static void album(MainActivity main, int ticks, boolean overLimit) {
		click(main, R.id.release_img_photograph);
		click(popup(), R.id.xcxz);
		MainPicActivity pic = next(main, MainPicActivity.class);
		ListView folders = (ListView) pic.findViewById(R.id.main_pic_list);
		int at = -1;
		// Every folder row is checked and the last one that matches wins, and at stays -1 if no
		// row matches.
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			if (rowText(folders, i).equals("e57 4张")) {
				at = i;
			}
		}
		assertTrue("no album folder", at >= 0);
		folders.performItemClick(null, at, at);
		ShowImageActivity show = next(pic, ShowImageActivity.class);
		GridView grid = (GridView) show.findViewById(R.id.child_grid);
		// The grid must have at least ticks cells before the first ticks checkboxes are clicked.
		waitUntil(() -> grid.getChildCount() >= ticks);
		for (int i = 0; i < ticks; i++) {
			grid.getChildAt(i).findViewById(R.id.child_checkbox).performClick();
		}
		if (overLimit) {
			click(show, R.id.wanc);
			assertEquals("最多选择6张图片", dialogText());
			// Unticking the first two of four leaves two, which fits the slots still free.
			grid.getChildAt(0).findViewById(R.id.child_checkbox).performClick();
			grid.getChildAt(1).findViewById(R.id.child_checkbox).performClick();
		}
		click(show, R.id.wanc);
		// The picker screens are closed in order: the image grid first, then the folder list, back
		// to the form.
		returnTo(pic, show);
		returnTo(main, pic);
	}

	private static void picture(File f) {
		try {
			// Parent directories are created first. Checked exceptions are wrapped so callers need
			// no throws clause.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), jpeg());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts of one list row, space-separated. */
	private static String rowText(ListView list, int position) {
		StringBuilder b = new StringBuilder();
		texts(row(list, position), b);
		// trim drops the space that texts() leaves after the last text.
		return b.toString().trim();
	}

	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		// The adapter is checked for null on every pass, so a list with no adapter yields an empty
		// string, and each row ends with a newline.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			b.append(rowText(list, i)).append('\n');
		}
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		// Only visible TextViews, including buttons and edit fields, add their text. A ViewGroup
		// is searched depth-first whatever its own visibility, so a hidden group's visible
		// children still count.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			b.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}
}
