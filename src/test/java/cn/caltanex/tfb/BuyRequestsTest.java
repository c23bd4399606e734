package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Data;
import backend.Store;
import cn.torvozo.appliction.MyApplication;

/** Buy requests in tab 2, their detail, posting, editing, taking down, collecting, sharing. */
public class BuyRequestsTest extends AppTest {
	// The device stands in the middle of 重庆.
	private static final double LNG = 106.55, LAT = 29.56;

	@Before
	public void clean() {
		synchronized (backend.store()) {
			Data.of(backend.store()).buyRequests.clear();
		}
		MyApplication.lng = LNG;
		MyApplication.lat = LAT;
	}

	/** Tab 2 lists the city's requests nearest first with distance bands; load more; a keyword searches every area; distance and district narrow. */
	@Test
	public void browseSearchFilterAndLoadMore() {
		put(null, "求购废纸", "重庆 江北区", 0.003);
		put(null, "收购废铁", "重庆 渝中区", 0.03);
		put(null, "收购废铜", "重庆 沙坪坝区", 0.1);
		for (int i = 0; i < 9; i++) {
			put(null, "求购旧木材" + i, "重庆 南岸区", 0.6 + i * 0.01);
		}
		Data.BuyRequest chengdu = put(null, "成都废铁", "四川 成都", 0);
		chengdu.longitude = 104.07;
		chengdu.latitude = 30.67;
		MainActivity main = startOnTab(R.id.main_rb_buy);
		waitUntil(() -> rows(main).size() == 10);
		assertEquals(Arrays.asList("求购废纸 <1.0km 重庆 江北区", "收购废铁 <5.0km 重庆 渝中区", "收购废铜 <20.0km 重庆 沙坪坝区"),
				rows(main).subList(0, 3));
		assertEquals("求购旧木材6 <100.0km 重庆 南岸区", rows(main).get(9));

		// load more: the other two of 重庆 follow; 成都 stays out
		loadMore(list(main));
		waitUntil(() -> rows(main).size() == 12);
		assertEquals("求购旧木材8 <100.0km 重庆 南岸区", rows(main).get(11));
		// the footer row itself opens nothing
		int footer = list(main).getAdapter().getCount() - 1;
		list(main).performItemClick(row(list(main), footer), footer, footer);
		assertNull(shadowOf(main).getNextStartedActivity());

		// a keyword search looks in every area
		type(main, R.id.edit_search, "废铁");
		click(main, R.id.btn_search);
		waitUntil(() -> rows(main).equals(Arrays.asList("收购废铁 <5.0km 重庆 渝中区", "成都废铁 >100.0km 四川 成都")));

		// no keyword, then within five km, then the district 渝中区
		type(main, R.id.edit_search, "");
		click(main, R.id.btn_search);
		waitUntil(() -> rows(main).size() == 10);
		click(main, R.id.btn_shoping_distance);
		pick((ListView) main.findViewById(R.id.lv_shoping_distance), "五公里以内");
		waitUntil(() -> rows(main).equals(Arrays.asList("求购废纸 <1.0km 重庆 江北区", "收购废铁 <5.0km 重庆 渝中区")));
		click(main, R.id.btn_shoping_area);
		pick((ListView) main.findViewById(R.id.lv_shoping_area), "渝中区");
		waitUntil(() -> rows(main).equals(Arrays.asList("收购废铁 <5.0km 重庆 渝中区")));
	}

	/** A row opens its detail; logged out it offers login instead of the contact. */
	@Test
	public void viewLoggedOutOffersLogin() {
		put(null, "求购废纸", "重庆 江北区", 0.003).remark = null;
		MainActivity main = startOnTab(R.id.main_rb_buy);
		BuyProductDetailsActivity detail = open(main, "求购废纸");
		waitUntil(() -> "求购废纸".equals(text(detail, R.id.text_pd_name)));
		assertEquals("重庆 江北区", text(detail, R.id.text_pd_area));
		assertEquals("这家伙很懒，没填写描述信息!", text(detail, R.id.text_pd_description));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_login).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.lay_pd_contact).getVisibility());
		click(detail, R.id.tv_pd_login);
		next(detail, LoginActivity.class);
	}

	/** Refused: a request taken down says so; 拨打电话, 收藏 and 分享 then do nothing. */
	@Test
	public void removedRequestSaysTakenDown() {
		Data.BuyRequest b = put(null, "求购废纸", "重庆 江北区", 0.003);
		b.onSale = false;
		logInNewUser();
		BuyProductDetailsActivity detail = start(BuyProductDetailsActivity.class, new Intent().putExtra("businessid", b.uuid));
		waitForDialog("求购信息已下架！");
		ShadowDialog.getLatestDialog().findViewById(R.id.qdbutton).performClick();
		click(detail, R.id.btn_pd_call);
		click(detail, R.id.btn_shopingproductdetail_collect);
		click(detail, R.id.btn_shopingproductdetail_share);
		assertNull(shadowOf(detail).getNextStartedActivity());
	}

	/** Logged in the detail shows the contact and dials; 收藏 collects, opened again the same button uncollects. */
	@Test
	public void collectCallAndUncollect() {
		put(null, "求购废纸", "重庆 江北区", 0.003);
		logInNewUser();
		MainActivity main = startOnTab(R.id.main_rb_buy);
		BuyProductDetailsActivity detail = open(main, "求购废纸");
		waitUntil(() -> "王五".equals(text(detail, R.id.tv_pd_contact)));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.lay_pd_contact).getVisibility());
		assertEquals("13912345678", text(detail, R.id.tv_pd_phonenumber));
		click(detail, R.id.btn_pd_call);
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13912345678", dial.getDataString());

		click(detail, R.id.btn_shopingproductdetail_collect);
		waitUntil(() -> "收藏成功！".equals(toast()));
		// opened again it knows it is collected, so the same button takes it out
		BuyProductDetailsActivity again = open(main, "求购废纸");
		waitUntil(() -> "王五".equals(text(again, R.id.tv_pd_contact)));
		click(again, R.id.btn_shopingproductdetail_collect);
		waitUntil(() -> "已取消".equals(toast()));
	}

	/** Tab 3 -> 去采购 refuses an empty form and a bad phone; posted, the form clears and tab 2 lists it. */
	@Test
	public void postFromTabThreeShowsInTabTwo() {
		String phone = logInNewUser().userCode;
		MainActivity main = startOnTab(R.id.main_rb_post);
		click(main, R.id.release_to_buy);
		WantToBuyActivity post = next(main, WantToBuyActivity.class);
		assertEquals(phone, text(post, R.id.buy_edt_phonenum));
		click(post, R.id.want_buy_submit);
		waitForDialog("请将信息填写完整");
		type(post, R.id.buy_edt_title, "长期收购废旧电瓶");
		type(post, R.id.buy_edt_phonenum, "1380000111");
		click(post, R.id.want_buy_submit);
		waitForDialog("请输入正确的电话号码");
		type(post, R.id.buy_edt_phonenum, phone);
		type(post, R.id.buy_edt_address, "解放碑");
		click(post, R.id.buy_txt_area);
		click(popup(), R.id.qd);
		assertEquals("重庆 渝中区", text(post, R.id.buy_txt_area));
		click(post, R.id.want_buy_submit);
		waitForDialog("发布成功");
		assertEquals("", text(post, R.id.buy_edt_title));

		click(post, R.id.btn_return);
		click(main, R.id.main_rb_buy);
		pull(main, R.id.lv_buyfm_business);
		waitUntil(() -> rows(main).equals(Arrays.asList("长期收购废旧电瓶 <1.0km 重庆 渝中区")));
	}

	/** My own detail offers 修改 (no collect); the new title and description show on return, the area is kept. */
	@Test
	public void editOwnRequestKeepsItsArea() {
		Store.User me = logInNewUser();
		put(me.uuid, "求购废纸", "重庆 江北区", 0.003);
		MainActivity main = startOnTab(R.id.main_rb_buy);
		BuyProductDetailsActivity detail = open(main, "求购废纸");
		waitUntil(() -> detail.findViewById(R.id.ry_update).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, detail.findViewById(R.id.btn_shopingproductdetail_collect).getVisibility());
		click(detail, R.id.btn_pd_update);
		WantToBuyActivity edit = next(detail, WantToBuyActivity.class);
		assertEquals("求购废纸", text(edit, R.id.buy_edt_title));
		type(edit, R.id.buy_edt_title, "求购废纸箱");
		type(edit, R.id.buy_edt_describe, "每月十吨");
		click(edit, R.id.want_buy_submit);
		waitForDialog("发布成功");
		click(edit, R.id.btn_return);
		returnTo(detail, edit);
		waitUntil(() -> "求购废纸箱".equals(text(detail, R.id.text_pd_name)));
		assertEquals("每月十吨", text(detail, R.id.text_pd_description));
		assertEquals("重庆 江北区", text(detail, R.id.text_pd_area));
	}

	/** 下架 after the question closes the detail and tab 2 reloads without it. */
	@Test
	public void takeDownLeavesTabTwo() {
		Store.User me = logInNewUser();
		put(me.uuid, "求购废纸", "重庆 江北区", 0.003);
		put(null, "收购废铁", "重庆 渝中区", 0.03);
		MainActivity main = startOnTab(R.id.main_rb_buy);
		BuyProductDetailsActivity detail = open(main, "求购废纸");
		waitUntil(() -> detail.findViewById(R.id.ry_update).getVisibility() == View.VISIBLE);
		click(detail, R.id.btn_pd_photographed);
		assertEquals("您是否要下架该信息!", dialogText());
		answer(true);
		waitUntil(detail::isFinishing);
		assertEquals("已成功下架", toast());
		returnTo(main, detail);
		waitUntil(() -> rows(main).equals(Arrays.asList("收购废铁 <5.0km 重庆 渝中区")));
	}

	/** 分享 sends the request's name and the site. */
	@Test
	public void shareNamesTheRequest() {
		put(null, "求购废纸", "重庆 江北区", 0.003);
		MainActivity main = startOnTab(R.id.main_rb_buy);
		BuyProductDetailsActivity detail = open(main, "求购废纸");
		waitUntil(() -> "求购废纸".equals(text(detail, R.id.text_pd_name)));
		click(detail, R.id.btn_shopingproductdetail_share);
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("求购废纸尽在 @ http://www.shop.example @淘废网", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A request on sale north of the device by dLat degrees, contact 王五. */
	private static Data.BuyRequest put(String owner, String name, String area, double dLat) {
		Data.BuyRequest b = new Data.BuyRequest();
		b.userId = owner != null ? owner : "someone";
		b.name = name;
		b.area = area;
		b.address = "一号";
		b.remark = "大量";
		b.contact = "王五";
		b.phone = "13912345678";
		b.longitude = LNG;
		b.latitude = LAT + dLat;
		synchronized (backend.store()) {
			Data.of(backend.store()).buyRequests.add(b);
		}
		return b;
	}

	private static ListView list(Activity main) {
		return (ListView) main.findViewById(R.id.swipe_list);
	}

	/** The rows of tab 2 as the user reads them: title, distance band, area. */
	private static List<String> rows(Activity main) {
		ListView lv = list(main);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View row = row(lv, i);
			rows.add(text(row, R.id.text_products_name) + " " + text(row, R.id.text_product_distance) + " "
					+ text(row, R.id.text_product_addr));
		}
		return rows;
	}

	private static BuyProductDetailsActivity open(MainActivity main, String title) {
		waitUntil(() -> rows(main).toString().contains(title + " "));
		List<String> rows = rows(main);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(title + " ")) {
				list(main).performItemClick(null, i, i);
				break;
			}
		}
		return next(main, BuyProductDetailsActivity.class);
	}
}
