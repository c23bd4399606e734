/*
 * Robolectric tests that drive the product screens (home tab, category and search lists, city
 * chooser, area picker and product detail) against an in-process backend store. Each test seeds
 * products through put, which reuses one seller found by phone number and places each product a
 * given number of degrees north of the device's fixed coordinates. It then starts activities and
 * polls the UI with waitUntil until list titles, read through rows(ListView), match the expected
 * order. clean runs before every test and empties the store's product, collection and evaluation
 * lists. It also resets static location state that tests change, such as MyApplication.lat or the
 * Constans URLs, which unreachableListLetsTheHomeGo restores in its finally block.
 */
package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import backend.CatalogApi;
import backend.Data;
import backend.Store;
import cn.torvozo.appliction.MyApplication;
import cn.torvozo.choisecity.SideBar;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.torvozo.utlis.SharedPreferencesUtil;

/** Products at home, by category and keyword, the city, a product's detail. */
public class ProductsTest extends AppTest {
	// The device stands in 渝中区, 重庆.
	private static final double LNG = 106.57, LAT = 29.56;

	/**
	 * Runs before each test so that products, collections or evaluations left by one test never
	 * show up in the next test's lists or counts.
	 */
	@Before
	public void clean() throws Exception {
		// Takes the store object's lock, as evaluate and collected do, so these clears don't
		// interleave with other code that synchronizes on the same store.
		synchronized (backend.store()) {
			Data.of(backend.store()).products.clear();
			Data.of(backend.store()).collections.clear();
			Data.of(backend.store()).evaluations.clear();
		}
		// A static field, so its value would otherwise carry over from the previous test;
		// resetting it to 0 gives every test the same starting value.
		ShopingFm.finishNumber = 0;
		// relocateShowsTheLocatedCity moves MyApplication.lat to 30.67 and
		// chosenCityReloadsTheHome picks 成都, so the location and city are put back to 重庆 here
		// before each test.
		MyApplication.lng = LNG;
		MyApplication.lat = LAT;
		MyApplication.city = "重庆";
		MyApplication.province = "重庆";
	}

	/** Tab 1 shows the tiles and the city's newest 10; load more appends, then says there is no page left; pull reloads. */
	@Test
	public void homeShowsTilesAndPagesOfTheCity() {
		// Twelve products in the device's city: a first page of 10 plus exactly 2 left for one
		// load more.
		for (int i = 1; i <= 12; i++) {
			put("钢管" + i, "钢材", "重庆 重庆", "渝中区", 0);
		}
		// Neither this product in another city nor the one taken off sale below may appear, so the
		// home list still counts only the twelve.
		put("铝锭", "有色金属", "四川 成都", "锦江区", 0);
		put("旧钢管", "钢材", "重庆 重庆", "渝中区", 0).onSale = false;
		MainActivity main = start(MainActivity.class, null);
		ListView lv = list(main);
		// The list fills asynchronously, so the test polls until the first page of 10 titles is
		// there.
		waitUntil(() -> rows(lv).size() == 10);
		// 钢管12 was put last, so the newest-first order puts it at index 0.
		assertEquals("钢管12", rows(lv).get(0));
		// Index 1 because row 0 of the home list is the tiles header, which has no product title.
		View first = row(lv, 1);
		// Price 12 and area "重庆 重庆" come from put; the product was made during the test, hence 今天.
		assertEquals("12元/吨 重庆 重庆 今天", text(first, R.id.text_product_sale_price) + " "
				+ text(first, R.id.text_product_area) + " " + text(first, R.id.text_product_releasetime));
		View tiles = row(lv, 0);
		// The tile backgrounds become ColorDrawables only once the types request has answered, so
		// this wait makes the colour check below meaningful.
		waitUntil(() -> tiles.findViewById(R.id.rl_shopingfm_transport).getBackground() instanceof ColorDrawable);
		assertEquals(0xFF8D6E63, ((ColorDrawable) tiles.findViewById(R.id.rl_shopingfm_metal).getBackground()).getColor());
		waitUntil(() -> ((android.widget.ImageView) tiles.findViewById(R.id.iv_shopingfm_metal)).getDrawable() instanceof BitmapDrawable);

		// load more appends the last two; once more finds no page left
		loadMore(lv);
		// 12 titles now, with the oldest product, 钢管1, last.
		waitUntil(() -> rows(lv).size() == 12);
		assertEquals("钢管1", rows(lv).get(11));
		// A third page has nothing, so the screen answers with a toast instead of rows.
		loadMore(lv);
		assertEquals("当前页已经是最后一页", toast());
		// the tab's view made again starts from the newest page
		Fragment tab = main.getSupportFragmentManager().findFragmentByTag("tab0");
		main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
		main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
		ListView again = list(main);
		// After the rebuild, the list must again hold only the first page of 10, headed by the
		// newest product.
		waitUntil(() -> rows(again).size() == 10 && rows(again).get(0).equals("钢管12"));

		// pull to refresh starts again from the newest
		put("钢管13", "钢材", "重庆 重庆", "渝中区", 0);
		pull(main, R.id.swipe_refresh_layout);
		waitUntil(() -> rows(again).size() == 10 && rows(again).get(0).equals("钢管13"));
	}

	/** A tile lists its category nearest first; a child type, a district and a distance narrow it. */
	@Test
	public void categoryNarrowsByChildDistrictAndDistance() {
		// The dLat values, in degrees north of the device, are 0, 0.02, 0, 0.1 and 0 for the 重庆
		// products; the 成都 product and the 电子元器件 product fall outside the metal tile.
		put("钢板", "钢材", "重庆 重庆", "渝中区解放碑", 0);
		put("钢丝", "钢材", "重庆 重庆", "江北区观音桥", 0.02);
		put("铜板", "有色金属", "重庆 重庆", "渝中区", 0);
		put("钢筋", "钢材", "重庆 重庆", "渝中区", 0.1);
		put("钢锭", "钢材", "四川 成都", "锦江区", 0);
		put("电阻", "电子元器件", "重庆 重庆", "渝中区", 0);
		MainActivity main = start(MainActivity.class, null);
		ListView home = list(main);
		View tiles = row(home, 0);
		waitUntil(() -> tiles.findViewById(R.id.rl_shopingfm_metal).getBackground() instanceof ColorDrawable);
		click(tiles, R.id.rl_shopingfm_metal);
		ShopingActivity shop = next(main, ShopingActivity.class);
		ListView lv = list(shop);
		// The expected order is the reverse of the put order among the matching products; 铜板 is
		// listed because 有色金属 belongs to this tile.
		waitUntil(() -> rows(lv).equals(Arrays.asList("钢筋", "铜板", "钢丝", "钢板")));

		click(shop, R.id.btn_shoping_Classification);
		ListView sub = (ListView) shop.findViewById(R.id.subListView);
		waitUntil(() -> sub.getAdapter() != null);
		// Index 1 of the child-type list holds 钢材.
		assertEquals("钢材", text(row(sub, 1), R.id.sub_adapter_text));
		sub.performItemClick(null, 1, 1);
		assertEquals("钢材", toast());
		// Narrowing to 钢材 drops 铜板 and keeps the rest in the same order.
		waitUntil(() -> rows(lv).equals(Arrays.asList("钢筋", "钢丝", "钢板")));

		click(shop, R.id.btn_shoping_area);
		// 钢丝 is in 江北区 and drops out; 钢板's address 渝中区解放碑 still matches 渝中区.
		pick((ListView) shop.findViewById(R.id.lv_shoping_area), "渝中区");
		waitUntil(() -> rows(lv).equals(Arrays.asList("钢筋", "钢板")));
		click(shop, R.id.btn_shoping_distance);
		pick((ListView) shop.findViewById(R.id.lv_shoping_distance), "一公里以内");
		// 0.1 degree of latitude is about 11 km, so 钢筋 falls outside one kilometre, while 钢板 at
		// dLat 0 stays.
		waitUntil(() -> rows(lv).equals(Arrays.asList("钢板")));
	}

	/** An empty search is refused; a keyword lists the matches and stays in the history, which searches again. */
	@Test
	public void searchByKeywordKeepsHistory() {
		put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		// Neither this name nor 铜板 contains 钢; the description is overridden so that only the
		// description can match the keyword.
		put("螺纹材", "钢材", "重庆 重庆", "渝中区", 0).description = "优质钢";
		put("铜板", "有色金属", "重庆 重庆", "渝中区", 0);
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.edit_shopingfm_search);
		SearchActivity search = next(main, SearchActivity.class);
		// Nothing has been typed yet, so this press tests the empty-search refusal.
		click(search, R.id.btn_search);
		assertEquals("搜索内容不能为空！", toast());
		type(search, R.id.edit_search, "钢");
		click(search, R.id.btn_search);
		ShopingActivity found = next(search, ShopingActivity.class);
		assertEquals("钢", text(found, R.id.edit_search));
		// 螺纹材 matches through its description and comes first as the newer of the two; 铜板 never
		// matches.
		waitUntil(() -> rows(list(found)).equals(Arrays.asList("螺纹材", "钢板")));

		// A second search screen opened from home must now list the keyword kept from the first
		// search.
		click(main, R.id.edit_shopingfm_search);
		SearchActivity again = next(main, SearchActivity.class);
		ListView history = (ListView) again.findViewById(R.id.lv_search_history);
		assertEquals(View.VISIBLE, history.getVisibility());
		assertEquals("钢", text(row(history, 0), R.id.search_adapter_text));
		// Tapping the history row searches again, and the result screen is prefilled with the kept
		// keyword.
		history.performItemClick(null, 0, 0);
		assertEquals("钢", text(next(again, ShopingActivity.class), R.id.edit_search));
	}

	/** The chooser shows the current and hot cities; cd finds 成都; picking it reloads tab 1 and is kept. */
	@Test
	public void chosenCityReloadsTheHome() {
		put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		put("火锅底料", "纸箱", "四川 成都", "锦江区", 0);
		MainActivity main = start(MainActivity.class, null);
		waitUntil(() -> rows(list(main)).equals(Arrays.asList("钢板")));
		// The chooser intent is captured rather than launched, then started by hand so its result
		// can be fed back to MainActivity below.
		Intent asked = cityChooser(main);
		ChoisecityActivity choose = start(ChoisecityActivity.class, asked);
		ListView lv = (ListView) choose.findViewById(R.id.country_lvcountry);
		waitUntil(() -> lv.getAdapter() != null);
		View current = row(lv, 0);
		// Row 0 of the chooser is the current city, taken from MyApplication as set in clean.
		assertEquals("当前 重庆-重庆", text(current, R.id.catalog) + " " + text(current, R.id.title));
		assertEquals("热门", text(row(lv, 1), R.id.catalog));

		type(choose, R.id.filter_edit, "cd");
		View chengdu = row(lv, 0);
		assertEquals("四川-成都", text(chengdu, R.id.title));
		chengdu.performClick();
		assertTrue(choose.isFinishing());
		// The chooser's result code and intent are delivered to MainActivity by hand, which
		// triggers the city change and the home reload.
		shadowOf(main).receiveResult(asked, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals("成都", text(main, R.id.btn_shopingfm_city));
		waitUntil(() -> rows(list(main)).equals(Arrays.asList("火锅底料")));
		// The chosen city is also saved in preferences under "city", so it is kept beyond this
		// screen.
		assertEquals("成都", pref("city"));
	}

	/** 定位 waits for the fix and shows the located province-city. */
	@Test
	@Config(shadows = LocatedGeocoder.class)
	public void relocateShowsTheLocatedCity() {
		MainActivity main = start(MainActivity.class, null);
		ChoisecityActivity choose = start(ChoisecityActivity.class, cityChooser(main));
		ListView lv = (ListView) choose.findViewById(R.id.country_lvcountry);
		waitUntil(() -> lv.getAdapter() != null);
		View current = row(lv, 0);
		// The relocate control on the current-city row must be visible before it can be tapped.
		assertEquals(View.VISIBLE, current.findViewById(R.id.locdw).getVisibility());
		Application app = RuntimeEnvironment.getApplication();
		// Location permissions are granted before the tap so the activity can request updates from
		// the location manager.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		current.findViewById(R.id.locdw).performClick();
		// Until a fix arrives, the current-city row shows a waiting text in place of the city.
		assertEquals("正在等待定位。。。", text(current, R.id.title));

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(104.07);
		fix.setLatitude(30.67);
		fix.setTime(System.currentTimeMillis());
		// Time and elapsed-realtime are set so the location is complete and current when it is
		// delivered.
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// LocatedGeocoder turns any coordinates into 四川 成都, so the row changes only after the fix
		// has been geocoded.
		waitUntil(() -> "四川-成都".equals(text(row(lv, 0), R.id.title)));
		// The fix's latitude is also stored in MyApplication.lat, which is why clean resets it.
		assertEquals(30.67, MyApplication.lat, 1e-9);
	}

	/** A letter touched before the cities are read does nothing; what is typed filters them once they are. */
	@Test
	public void cityTypedBeforeTheListIsRead() {
		List<Runnable> held = new ArrayList<Runnable>();
		// AsyncTasks are queued in held instead of running, so the city list is not yet read when
		// the letter and text below are entered.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ChoisecityActivity choose = start(ChoisecityActivity.class, null);
		SideBar bar = (SideBar) choose.findViewById(R.id.sidrbar);
		// Each letter gets getHeight() / letters.length pixels of the bar, so y = 4.5 letter
		// heights lands in the middle of letter index 4.
		bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 4.5f / SideBar.letters.length, 0));
		type(choose, R.id.filter_edit, "cd");
		// Running the held tasks now reads the cities; the filter typed earlier must still apply
		// to them.
		held.forEach(Runnable::run);
		ListView lv = (ListView) choose.findViewById(R.id.country_lvcountry);
		waitUntil(() -> lv.getAdapter() != null);
		assertEquals("四川-成都", text(row(lv, 0), R.id.title));
	}

	/** The platform's geocoder, answering 四川 成都 for any place. */
	@Implements(Geocoder.class)
	public static class LocatedGeocoder {
		/**
		 * Reports a geocoder as present, so the app's geocoder path is taken under Robolectric.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the coordinates and maxResults and always returns one address with 四川 as admin
		 * area and 成都 as locality.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address a = new Address(Locale.CHINA);
			a.setAdminArea("四川");
			a.setLocality("成都");
			return Collections.singletonList(a);
		}
	}

	/** The area picker opens on 重庆; 四川 switches the cities; 确定 writes 四川 成都. */
	@Test
	public void provinceAndCityPickedInTheForm() {
		RegisterActivity form = start(RegisterActivity.class, null);
		click(form, R.id.register_txt_area);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ScrollerNumberPicker province = (ScrollerNumberPicker) pop.getContentView().findViewById(R.id.province);
		ScrollerNumberPicker city = (ScrollerNumberPicker) pop.getContentView().findViewById(R.id.city);
		// The picker opens on the province and district of the device's area.
		assertEquals("重庆", province.getSelectedText());
		assertEquals("渝中区", city.getSelectedText());
		// Dragging the province wheel by one row selects 四川, and the city wheel follows to its
		// first city.
		drag(province, 1);
		assertEquals("四川", province.getSelectedText());
		assertEquals("成都", city.getSelectedText());
		// 确定 writes "province city" into the form and dismisses the popup.
		pop.getContentView().findViewById(R.id.qd).performClick();
		assertEquals("四川 成都", text(form, R.id.register_txt_area));
		assertFalse(pop.isShowing());
	}

	/** The detail shows price, amount, area, description and the seller's stars; logged out it offers login; +/- stay at least 1. */
	@Test
	public void productDetailLoggedOut() {
		Data.Product p = put("钢板", "钢材", "重庆 重庆", "渝中区解放碑", 0);
		// A single 4-star evaluation for this seller, so the seller's average shown on the detail
		// is exactly 4.
		evaluate(p, 4, "不错");
		ShoppingProductDetailsActivity detail = openFromHome("钢板");
		// 12 元, unit 吨 and amount 50 all come from put and product.
		assertEquals("12元 /吨 数量  50", text(detail, R.id.text_pd_salePrice) + " " + text(detail, R.id.text_pd_unit)
				+ " " + text(detail, R.id.text_pd_amount));
		assertEquals("重庆 重庆 渝中区解放碑 Q235 热轧", text(detail, R.id.text_pd_area) + " "
				+ text(detail, R.id.text_pd_addr) + " " + text(detail, R.id.text_pd_description));
		assertEquals(4f, ((RatingBar) detail.findViewById(R.id.room_ratingbar)).getRating(), 0.01);
		// Logged out: the login prompt shows instead of the contact, while the buy bar is still
		// shown.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_login).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.lay_pd_contact).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_buy).getVisibility());

		// the quantity starts at 1 and stays at least 1 (its top: OrdersTest.quantityStopsAtStockLeft)
		click(detail, R.id.btn_jia);
		assertEquals("2", text(detail, R.id.edit_number));
		click(detail, R.id.btn_jian);
		click(detail, R.id.btn_jian);
		// From 2, two decrements give 1 and then stay at 1, since the quantity never goes below 1.
		assertEquals("1", text(detail, R.id.edit_number));
		click(detail, R.id.tv_pd_login);
		next(detail, LoginActivity.class);
	}

	/** A picture opens the viewer at it, without delete; swiping pages on. */
	@Test
	public void picturesFullScreen() {
		put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		ShoppingProductDetailsActivity detail = openFromHome("钢板");
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_view);
		waitUntil(() -> pager.getAdapter() != null && detail.findViewById(R.id.page_img) != null);
		// Two pages, matching the two pictures put's comment promises for each product.
		assertEquals(2, pager.getAdapter().getCount());
		detail.findViewById(R.id.page_img).performClick();
		ImagePagerActivity viewer = next(detail, ImagePagerActivity.class);
		// The viewer opens at the tapped picture, the first of two.
		assertEquals("1/2", text(viewer, R.id.image_pager_txt_page));
		assertEquals(View.GONE, viewer.findViewById(R.id.image_pager_btn_delete).getVisibility());
		((ViewPager) viewer.findViewById(R.id.image_pager_vp)).setCurrentItem(1);
		assertEquals("2/2", text(viewer, R.id.image_pager_txt_page));
	}

	/** Job 59 with a video: the viewer opens at the picture tapped; a product without pictures opens too. */
	@Test
	public void videoPageAndNoPictures() {
		Data.Product p = put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		// Putting a video before the pictures makes three pages, and page 1 is the first picture.
		p.images.add(0, "product/clip.mp4");
		ShoppingProductDetailsActivity detail = productDetail(p);
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager_view);
		waitUntil(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(1);
		detail.findViewById(R.id.page_img).performClick();
		// The viewer counts only the pictures, so the first picture after the video shows as 1/2.
		assertEquals("1/2", text(next(detail, ImagePagerActivity.class), R.id.image_pager_txt_page));

		Data.Product bare = put("钢丝", "钢材", "重庆 重庆", "渝中区", 0);
		// With every image removed, the pager must still be built, with zero pages.
		bare.images.clear();
		ViewPager none = (ViewPager) productDetail(bare).findViewById(R.id.pager_view);
		waitUntil(() -> none.getAdapter() != null);
		assertEquals(0, none.getAdapter().getCount());
	}

	/** Logged in the detail shows the contact and dials; ticking collects, opened again it is ticked and unticking uncollects. */
	@Test
	public void collectCallAndUncollect() {
		Data.Product p = put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		// Logged in, the detail shows the seller's contact and the call button.
		Store.User me = logInNewUser();
		ShoppingProductDetailsActivity detail = openFromHome("钢板");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_contact).getVisibility());
		assertEquals("李四 13900001111", text(detail, R.id.tv_pd_contact) + " " + text(detail, R.id.tv_pd_phonenumber));
		click(detail, R.id.btn_pd_call);
		// The call button starts a dial intent with the seller's number, not a direct call.
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900001111", dial.getDataString());

		CheckBox collect = (CheckBox) detail.findViewById(R.id.check_shopingproductdetail_collect);
		assertFalse(collect.isChecked());
		click(detail, R.id.check_shopingproductdetail_collect);
		waitUntil(() -> "收藏成功！".equals(toast()));
		// The store itself, read under its lock, must now hold the collection.
		assertTrue(collected(me, p));
		// opened again it shows as collected, and unticking takes it out
		ShoppingProductDetailsActivity again = openFromHome("钢板");
		assertTrue(((CheckBox) again.findViewById(R.id.check_shopingproductdetail_collect)).isChecked());
		click(again, R.id.check_shopingproductdetail_collect);
		waitUntil(() -> "收藏已取消！".equals(toast()));
		assertFalse(collected(me, p));
	}

	/** Refused: the collect box goes back when the user must log in first, or the server refuses a collect or uncollect. */
	@Test
	public void collectBoxGoesBackWhenNothingIsSaved() {
		// This product is made without put, and the user is still logged out.
		Data.Product p = product(newUser("pwd1", "1", null), "钢板", 12, 50);
		ShoppingProductDetailsActivity detail = productDetail(p);
		CheckBox box = (CheckBox) detail.findViewById(R.id.check_shopingproductdetail_collect);
		click(detail, R.id.check_shopingproductdetail_collect);
		next(detail, LoginActivity.class);
		// Being sent to login saves nothing, so the box must end unticked.
		assertFalse(box.isChecked());

		Store.User me = logInNewUser();
		synchronized (backend.store()) {
			// The collection is written straight into the store so the detail opens already
			// ticked.
			Data.of(backend.store()).collections.add(collection(me, p.uuid, "1"));
		}
		ShoppingProductDetailsActivity again = productDetail(p);
		CheckBox ticked = (CheckBox) again.findViewById(R.id.check_shopingproductdetail_collect);
		assertTrue(ticked.isChecked());
		// a stale token: both answers are refusals
		SharedPreferencesUtil.putString(again, DefaultConfigs.USER_TOKEN, "stale");
		click(again, R.id.check_shopingproductdetail_collect);
		waitUntil(() -> "取消收藏失败！".equals(toast()));
		assertTrue(ticked.isChecked());
		assertTrue(collected(me, p));

		// The stale token is still saved, so collecting another product is refused as well and its
		// box returns to unticked.
		ShoppingProductDetailsActivity other = productDetail(product(newUser("pwd1", "1", null), "钢丝", 9, 50));
		CheckBox unticked = (CheckBox) other.findViewById(R.id.check_shopingproductdetail_collect);
		click(other, R.id.check_shopingproductdetail_collect);
		waitUntil(() -> "收藏失败！".equals(toast()));
		assertFalse(unticked.isChecked());
	}

	/** 评价 shows the seller and his stars, the product's comments newest first, and the 11th after 加载更多. */
	@Test
	public void commentsOfTheProduct() {
		Data.Product p = put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		// Nine older 3-star evaluations plus the two below make 11 for 钢板: one page of 10 and one
		// left over.
		for (int i = 0; i < 9; i++) {
			evaluate(p, 3, "早先的评价");
		}
		evaluate(p, 4, "货好，发货快");
		evaluate(p, 5, "价格实惠");
		// An evaluation of another product of the same seller: it is not listed here, but it
		// counts toward the seller's average.
		evaluate(put("钢丝", "钢材", "重庆 重庆", "渝中区", 0), 1, "别的商品");
		logInNewUser();
		ShoppingProductDetailsActivity detail = openFromHome("钢板");
		click(detail, R.id.tv_pd_comment);
		CommentActivity comments = next(detail, CommentActivity.class);
		assertEquals("李四", text(comments, R.id.tv_aa));
		// the seller's average over all his products, 3.0, in half stars
		assertEquals(3f, ((RatingBar) comments.findViewById(R.id.room_ratingbar)).getRating(), 0.01);
		ListView lv = (ListView) comments.findViewById(R.id.lv_comment_list);
		waitUntil(() -> rowCount(lv) == 10);
		// The last evaluation put is the newest, so it comes first.
		assertEquals("价格实惠", text(row(lv, 0), R.id.comment_content));
		assertEquals("货好，发货快", text(row(lv, 1), R.id.comment_content));
		// the 11th comes with 加载更多 under the first page
		loadMore(lv);
		waitUntil(() -> rowCount(lv) == 11);
	}

	/** 分享 sends the name, price and site. */
	@Test
	public void shareTheProduct() {
		put("钢板", "钢材", "重庆 重庆", "渝中区", 0);
		ShoppingProductDetailsActivity detail = openFromHome("钢板");
		click(detail, R.id.btn_shopingproductdetail_share);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual SEND intent, whose text must carry the name and the price
		// of 12.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("钢板售价：￥12元尽在 @ http://www.shop.example @易货平台", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A sold-out product shows the shelf bar instead of buying (the owner's bar: PublishTest.editMyProduct). */
	@Test
	public void soldOutShowsTheShelfBar() {
		// A surplus of 0 is what makes the detail show the shelf bar in place of the buy bar.
		put("钢板", "钢材", "重庆 重庆", "渝中区", 0).surplus = 0;
		ShoppingProductDetailsActivity sold = openFromHome("钢板");
		assertEquals(View.VISIBLE, sold.findViewById(R.id.lay_pd_shelf).getVisibility());
		assertEquals(View.GONE, sold.findViewById(R.id.lay_pd_buy).getVisibility());
	}

	/** Failing: with the list and the tiles unreachable the loading dialog goes, the refresh stops and a tile opens nothing. */
	@Test
	public void unreachableListLetsTheHomeGo() {
		// Constans fields are static, so the originals are saved here and restored in finally to
		// keep other tests on working URLs.
		String url = Constans.QUERY_PRODUCT_LIST, types = Constans.QUERY_INDEX_TYPE;
		Constans.QUERY_PRODUCT_LIST = backend.base() + "gone/searchproduct.html";
		Constans.QUERY_INDEX_TYPE = backend.base() + "gone/findIndexType.html";
		try {
			MainActivity main = start(MainActivity.class, null);
			// The loading dialog shows while the failing requests are outstanding.
			assertFalse(ShadowDialog.getShownDialogs().isEmpty());
			waitForRequests();
			SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh_layout);
			// Forcing the spinner on, then pulling, checks that a failed reload turns it back off.
			swipe.setRefreshing(true);
			pull(main, R.id.swipe_refresh_layout);
			waitUntil(() -> !swipe.isRefreshing());
			assertEquals(0, rows(list(main)).size());
			// Row 0 is still the tiles header, but with no types loaded, tapping a tile starts no
			// activity.
			click(row(list(main), 0), R.id.rl_shopingfm_metal);
			assertEquals(null, shadowOf(main).getNextStartedActivity());
		} finally {
			Constans.QUERY_PRODUCT_LIST = url;
			Constans.QUERY_INDEX_TYPE = types;
		}
	}

	/** A product of a seller 李四 on sale in the type, dLat degrees north of the device, with two pictures. */
	private static Data.Product put(String name, String type, String area, String address, double dLat) {
		// All products share one seller, found by phone number or created once, so its contact,
		// number and star average are the same on every detail.
		Store.User seller = backend.store().user("13900001111");
		Data.Product p = product(seller != null ? seller : backend.store().addUser("13900001111", DefaultConfigs.md5("pwd1"), "1", null),
				name, 12, 50);
		p.type = CatalogApi.typeId(type);
		p.area = area;
		p.address = address;
		p.description = "Q235 热轧";
		p.unit = "吨";
		p.contact = "李四";
		p.longitude = LNG;
		// dLat is in degrees of latitude north of the device; about 0.009 degrees is one
		// kilometre.
		p.latitude = LAT + dLat;
		// A JPEG is kept in the store's files and added to the product's images.
		p.images.add(backend.store().keepFile("product", jpeg()));
		return p;
	}

	private static void evaluate(Data.Product p, int star, String content) {
		Data.Evaluation e = new Data.Evaluation();
		e.productId = p.uuid;
		// sellerId is copied from the product so the evaluation counts toward that seller's
		// average on the comment screen.
		e.sellerId = p.userId;
		e.star = star;
		e.content = content;
		synchronized (backend.store()) {
			Data.of(backend.store()).evaluations.add(e);
		}
	}

	private static boolean collected(Store.User u, Data.Product p) {
		synchronized (backend.store()) {
			// Reads under the same lock as the writers so the check sees a consistent list.
			return Data.of(backend.store()).collected(u.uuid, p.uuid);
		}
	}

	/** Taps the row of that title in tab 1 and waits for the detail. */
	private static ShoppingProductDetailsActivity openFromHome(String title) {
		// Starts a new MainActivity each time, so repeated calls open a fresh detail rather than a
		// reused one.
		MainActivity main = start(MainActivity.class, null);
		ListView lv = list(main);
		waitUntil(() -> rows(lv).contains(title));
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = row(lv, i);
			// Rows without a title view, such as the tiles header, give null here and are skipped.
			TextView t = (TextView) row.findViewById(R.id.text_products_title);
			if (t != null && t.getText().toString().equals(title)) {
				row.performClick();
				break;
			}
		}
		ShoppingProductDetailsActivity detail = next(main, ShoppingProductDetailsActivity.class);
		// Waits until the detail shows the product's name and its picture pager has an adapter, so
		// callers can check the pager right away.
		waitUntil(() -> title.equals(text(detail, R.id.text_pd_name)) && detail.findViewById(R.id.pager_view) != null
				&& ((ViewPager) detail.findViewById(R.id.pager_view)).getAdapter() != null);
		return detail;
	}

	/** Taps the city button of tab 1; the request it sent. */
	private static Intent cityChooser(MainActivity main) {
		click(main, R.id.btn_shopingfm_city);
		Intent asked = shadowOf(main).getNextStartedActivity();
		// Checks that the tap really asked for the city chooser before the intent is handed to the
		// caller.
		assertEquals(ChoisecityActivity.class.getName(), asked.getComponent().getClassName());
		return asked;
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.lv_shoping_product);
	}

	/** The titles of the product rows. */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		// The adapter is checked on every pass, so a list without an adapter yields an empty list
		// rather than failing.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			TextView t = (TextView) row(lv, i).findViewById(R.id.text_products_title);
			if (t != null) {
				rows.add(t.getText().toString());
			}
		}
		return rows;
	}

	/** Drags the picker by rows, lets go without speed and lets it settle. */
	private static void drag(ScrollerNumberPicker p, int rows) {
		// A row is taken as one fifth of the picker's height, and at least 1 pixel when the view
		// has no height; for example, 250 pixels gives h = 50, and one row drags from y 300 to
		// 250.
		int h = Math.max(1, p.getHeight() / 5);
		long t = SystemClock.uptimeMillis();
		p.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		p.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300 - rows * h, 0));
		// Holding still at the new position from 300 to 1000 ms before ACTION_UP leaves no fling
		// speed, so the picker snaps to the row it was dragged to.
		for (int ms = 300; ms <= 1000; ms += 100) {
			p.onTouchEvent(MotionEvent.obtain(t, t + ms, ms < 1000 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 10, 300 - rows * h, 0));
		}
		// 40 rounds of 20 ms, 800 ms in all, give the scroller time to settle before the selection
		// is read.
		for (int i = 0; i < 40; i++) {
			p.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
