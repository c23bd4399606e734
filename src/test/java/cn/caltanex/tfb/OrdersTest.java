package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Data;
import backend.OrderApi;
import backend.Store;
import cn.torvozo.utlis.DefaultConfigs;

/** Jobs 27-34 and 42-44: place an order, addresses, bought and sold lists, details, cancel, receipt, ship, evaluate. */
public class OrdersTest extends AppTest {
	private static int phones = 0;

	/** Job 27, offline: quantity 0 is refused; 2 of 5 are bought and the bought list opens; a later buy finds no stock. */
	@Test
	public void placeOrderOffline() {
		Store.User seller = user();
		logIn(user());
		Data.Product p = product(seller, "废钢", 10, 5);
		ShoppingProductDetailsActivity d = detail(p);
		type(d, R.id.edit_number, "0");
		click(d, R.id.btn_pd_photographed);
		assertEquals("请选择最少一个商品!", ShadowToast.getTextOfLatestToast());

		type(d, R.id.edit_number, "2");
		click(d, R.id.btn_pd_photographed);
		ConfirmOrderActivity c = next(d, ConfirmOrderActivity.class);
		assertEquals("20.0元", text(c, R.id.order_detail_txt_money));
		click(c, R.id.confirm_order_txt_submit);
		waitUntil(() -> shadowOf(c).peekNextStartedActivity() != null);
		HaveToBuyAndSoldActivity bought = next(c, HaveToBuyAndSoldActivity.class);
		assertTrue("no way back to submit again", c.isFinishing());
		waitUntil(() -> rows(bought).equals(Arrays.asList("废钢 10 元 订单状态：线下交易 " + seller.userCode + " 确认收货")));
		assertEquals(3, p.surplus);

		// another buyer takes the rest while this detail still shows 5
		order(user(), p, 3, false);
		click(d, R.id.btn_pd_photographed);
		ConfirmOrderActivity again = next(d, ConfirmOrderActivity.class);
		click(again, R.id.confirm_order_txt_submit);
		waitForDialog("交易失败：没有库存！");
		assertEquals(0, p.surplus);
	}

	/** Job 27: + and 购买 stop at the stock left, not at the amount first offered. */
	@Test
	public void quantityStopsAtStockLeft() {
		Store.User seller = user();
		logIn(user());
		Data.Product p = product(seller, "废钢", 10, 5);
		p.surplus = 2;
		ShoppingProductDetailsActivity d = detail(p);
		type(d, R.id.edit_number, "2");
		click(d, R.id.btn_jia);
		assertEquals("2", text(d, R.id.edit_number));
		type(d, R.id.edit_number, "3");
		click(d, R.id.btn_pd_photographed);
		assertEquals("购买数量不能大于可买数量!", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(d).getNextStartedActivity() == null);
	}

	/** Jobs 27 online, 42 and 43: online trade asks for an address; a new one is added, chosen and the order placed. */
	@Test
	public void placeOrderOnlineWithNewAddress() {
		Store.User seller = user();
		logIn(user());
		Data.Product p = product(seller, "铜线", 12.5, 5);
		ShoppingProductDetailsActivity d = detail(p);
		type(d, R.id.edit_number, "2");
		click(d, R.id.btn_pd_photographed);
		ConfirmOrderActivity c = next(d, ConfirmOrderActivity.class);

		click(c, R.id.transactionslayout);
		Intent asked = shadowOf(c).peekNextStartedActivity();
		TransactionsActivity t = next(c, TransactionsActivity.class);
		click(t, R.id.zxjylayout);
		shadowOf(c).receiveResult(asked, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
		assertEquals("在线交易 〉", text(c, R.id.jyfs));
		Intent askedAddress = shadowOf(c).peekNextStartedActivity();
		AddressActivity addresses = next(c, AddressActivity.class);
		settle();
		assertEquals(0, count((ListView) addresses.findViewById(R.id.listview)));

		click(addresses, R.id.addaddres);
		Intent askedAdd = shadowOf(addresses).peekNextStartedActivity();
		AddaddressActivity add = next(addresses, AddaddressActivity.class);
		click(add, R.id.addcon);
		assertEquals("收件人不能为空", dialogText());
		type(add, R.id.consignee, "李四");
		type(add, R.id.phone, "123");
		click(add, R.id.addcon);
		assertEquals("请输入正确的手机号码", dialogText());
		type(add, R.id.phone, "13912345678");
		type(add, R.id.area, "四川 成都");
		type(add, R.id.addres, "高新区天府大道1号");
		type(add, R.id.code, "610000");
		click(add, R.id.addcon);
		waitUntil(() -> add.isFinishing());
		shadowOf(addresses).receiveResult(askedAdd, shadowOf(add).getResultCode(), null);
		ListView lv = (ListView) addresses.findViewById(R.id.listview);
		waitUntil(() -> count(lv) == 1);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("李四 四川 成都", text(row, R.id.area).replaceAll("\\s+", " ").trim());
		assertEquals("高新区天府大道1号", text(row, R.id.addrs));

		lv.performItemClick(row, 0, 0);
		shadowOf(c).receiveResult(askedAddress, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
		assertEquals("李四", text(c, R.id.order_detail_txt_buyer_name));
		assertEquals("13912345678", text(c, R.id.order_detail_txt_buyer_tel));
		assertEquals("四川 成都高新区天府大道1号", text(c, R.id.order_detail_txt_buyer_add));
		click(c, R.id.confirm_order_txt_submit);
		waitForDialog("下单成功，是否现在付款？");
		answer(false);
		HaveToBuyAndSoldActivity bought = next(c, HaveToBuyAndSoldActivity.class);
		waitUntil(() -> rows(bought).equals(Arrays.asList("铜线 12.5 元 订单状态：等待买家付款 " + seller.userCode + " 付款")));
		assertEquals(3, p.surplus);
	}

	/** Job 28: tab 4 -> 已买到 lists the orders newest first with their state and button; rows open the detail, dial, pay. */
	@Test
	public void boughtOrders() {
		Store.User seller = user(), buyer = logIn(user());
		Data.Product p = product(seller, "废纸", 2, 100);
		for (int i = 0; i < 9; i++) {
			order(buyer, p, 1, false);
		}
		OrderApi.Order unpaid = order(buyer, p, 4, true);
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 10);
		assertEquals("废纸 2 元 订单状态：等待买家付款 " + seller.userCode + " 付款", rows(list).get(0));
		assertEquals("废纸 2 元 订单状态：线下交易 " + seller.userCode + " 确认收货", rows(list).get(9));

		// ten rows fill the page; asking for more finds an empty page and keeps them
		ListView lv = (ListView) list.findViewById(R.id.swipe_list);
		View footer = lv.getAdapter().getView(10, null, lv);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.findViewById(R.id.bt_load).performClick();
		waitUntil(() -> footer.getVisibility() == View.GONE);
		assertEquals(10, rows(list).size());

		row(list, 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction).performClick();
		Intent pay = shadowOf(list).getNextStartedActivity();
		assertEquals(BankCardsManageActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(unpaid.uuid, pay.getStringExtra("orderId"));
		row(list, 0).findViewById(R.id.have_to_buy_item_btn_call).performClick();
		assertEquals("tel:" + seller.userCode, shadowOf(list).getNextStartedActivity().getDataString());
		row(list, 0).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(OrderDetailsBuyerActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(unpaid.uuid, detail.getStringExtra("orderId"));
	}

	/** Job 29: tab 4 -> 已卖出 shows the buyer's phone; an unpaid order offers 取消交易, a paid one 立即发货. */
	@Test
	public void soldOrders() {
		Store.User seller = logIn(user()), buyer = user();
		Data.Product p = product(seller, "旧木材", 30, 10);
		order(buyer, p, 1, true);
		order(buyer, p, 2, true).orderStatus = "02";
		HaveToBuyAndSoldActivity list = list(false);
		assertEquals("已卖出", text(list, R.id.have_to_buy_header_title));
		waitUntil(() -> rows(list).equals(Arrays.asList("旧木材 30 元 订单状态：等待卖家发货 " + buyer.userCode + " 立即发货",
				"旧木材 30 元 订单状态：等待买家付款 " + buyer.userCode + " 取消交易")));
	}

	/** Job 30: the buyer's detail of an online order shows the delivery block; an offline one hides it. */
	@Test
	public void orderDetailAsBuyer() {
		Store.User seller = user(), buyer = logIn(user());
		Data.Product p = product(seller, "铝材", 15, 10);
		OrderApi.Order online = order(buyer, p, 2, true);
		online.receiver = "李四";
		online.receiverPhone = "13912345678";
		online.receiverAdd = "四川 成都高新区";
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).performClick();
		OrderDetailsBuyerActivity d = next(list, OrderDetailsBuyerActivity.class);
		waitUntil(() -> "订单状态：等待买家付款".equals(text(d, R.id.order_detail_sate)));
		assertEquals(Arrays.asList("铝材", "15 元", " / 斤", "30", "2", seller.userCode, seller.userCode, seller.userCode,
				"四川 成都高新区", "李四", "13912345678", "付款", "取消交易"), texts(d));
		assertEquals(View.VISIBLE, d.findViewById(R.id.order_detail_layout_buyer).getVisibility());

		OrderApi.Order offline = order(buyer, p, 1, false);
		OrderDetailsBuyerActivity d2 = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", offline.uuid));
		waitUntil(() -> "订单状态：线下交易".equals(text(d2, R.id.order_detail_sate)));
		assertEquals(View.GONE, d2.findViewById(R.id.order_detail_layout_buyer).getVisibility());
		assertEquals("取消交易", text(d2, R.id.order_detail_btn_payment));
		assertEquals("确认收货", text(d2, R.id.order_detail_btn_cacel_transaction));
	}

	/** Job 31: the seller's detail of a paid order offers 取消订单 and 立即发货; the call icon dials the buyer. */
	@Test
	public void orderDetailAsSeller() {
		Store.User seller = logIn(user()), buyer = user();
		Data.Product p = product(seller, "铝材", 15, 10);
		order(buyer, p, 2, true).orderStatus = "02";
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).performClick();
		OrderDetailsSellerActivity d = next(list, OrderDetailsSellerActivity.class);
		waitUntil(() -> "订单状态：等待卖家发货".equals(text(d, R.id.order_detail_sate)));
		assertEquals("30", text(d, R.id.order_detail_txt_money));
		assertEquals(View.VISIBLE, d.findViewById(R.id.order_detail_btn_payment).getVisibility());
		assertEquals("取消订单", text(d, R.id.order_detail_btn_payment));
		assertEquals("立即发货", text(d, R.id.order_detail_btn_cacel_transaction));
		click(d, R.id.order_detail_img_call);
		assertEquals("tel:" + buyer.userCode, shadowOf(d).getNextStartedActivity().getDataString());
	}

	/** Job 32: cancelling from the sold list and the buyer's detail puts the stock back; a paid order is refunded. */
	@Test
	public void cancelOrder() {
		Store.User seller = logIn(user()), buyer = user();
		Data.Product p = product(seller, "废铁", 5, 10);
		order(buyer, p, 3, true);
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction).performClick();
		assertEquals("取消后不能恢复", dialogText());
		answer(true);
		waitUntil(() -> rows(list).equals(Arrays.asList("废铁 5 元 订单状态：订单已取消 " + buyer.userCode + " -")));
		assertEquals(10, p.surplus);

		OrderApi.Order paid = order(buyer, p, 2, true);
		paid.orderStatus = "02";
		OrderDetailsSellerActivity sd = start(OrderDetailsSellerActivity.class, new Intent().putExtra("orderId", paid.uuid));
		waitUntil(() -> "订单状态：等待卖家发货".equals(text(sd, R.id.order_detail_sate)));
		click(sd, R.id.order_detail_btn_payment);
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(sd, R.id.order_detail_sate)));
		assertTrue(billed(buyer, 10, "0"));

		logIn(buyer);
		OrderApi.Order offline = order(buyer, p, 1, false);
		OrderDetailsBuyerActivity bd = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", offline.uuid));
		waitUntil(() -> "取消交易".equals(text(bd, R.id.order_detail_btn_payment)));
		click(bd, R.id.order_detail_btn_payment);
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(bd, R.id.order_detail_sate)));
		assertEquals("04", offline.orderStatus);
		assertEquals(10, p.surplus);
	}

	/** Job 32, refused: an offline order the buyer has received meanwhile can't be cancelled from a stale list. */
	@Test
	public void cancelReceivedOrderIsRefused() {
		Store.User seller = logIn(user()), buyer = user();
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 1, false);
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		o.orderStatus = "05";
		row(list, 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction).performClick();
		answer(true);
		waitForDialog("操作失败，已收货无法取消");
		assertEquals("05", o.orderStatus);
	}

	/** Job 32: the buyer's 取消交易 still answers after 付款 -> 添加 opened the card screens, which take the dialogs' listener. */
	@Test
	public void cancelAfterVisitingTheCardScreens() {
		Store.User seller = user(), buyer = logIn(user());
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 2, true);
		OrderDetailsBuyerActivity d = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", o.uuid));
		waitUntil(() -> "订单状态：等待买家付款".equals(text(d, R.id.order_detail_sate)));
		click(d, R.id.order_detail_btn_payment);
		BankCardsManageActivity cards = next(d, BankCardsManageActivity.class);
		click(cards, R.id.bank_cards_manage_to_add);
		next(cards, BandCardActivity.class);
		settle();
		click(d, R.id.order_detail_btn_cacel_transaction);
		assertEquals("取消后不能恢复", dialogText());
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(d, R.id.order_detail_sate)));
		assertEquals("04", o.orderStatus);
	}

	/** Job 34: 立即发货 needs a tracking number; with a courier and number the order ships and the list shows it. */
	@Test
	public void shipOrder() {
		Store.User seller = logIn(user()), buyer = user();
		OrderApi.Order o = order(buyer, product(seller, "废铜", 40, 10), 1, true);
		o.orderStatus = "02";
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction).performClick();
		Intent asked = shadowOf(list).peekNextStartedActivity();
		ShipActivity ship = next(list, ShipActivity.class);
		click(ship, R.id.ship_btn_submit);
		assertEquals("请填写完整", dialogText());

		click(ship, R.id.ship_btn_choose_express);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.qd).performClick();
		String courier = text(ship, R.id.ship_btn_choose_express);
		type(ship, R.id.ship_edt_number, "SF123456");
		click(ship, R.id.ship_btn_submit);
		waitUntil(() -> ship.isFinishing());
		assertEquals("已成功发货", ShadowToast.getTextOfLatestToast());
		assertEquals(courier, o.logistics);
		assertEquals("SF123456", o.logisticssinglenumber);
		shadowOf(list).receiveResult(asked, Activity.RESULT_CANCELED, null);
		waitUntil(() -> rows(list).equals(Arrays.asList("废铜 40 元 订单状态：卖家已发货 " + buyer.userCode + " -")));
	}

	/** Job 33: confirming receipt pays the seller and offers 立即评价; an order cancelled meanwhile is refused. */
	@Test
	public void confirmReceipt() {
		Store.User seller = user(), buyer = logIn(user());
		Data.Product p = product(seller, "钢筋", 20, 10);
		OrderApi.Order o = order(buyer, p, 1, true);
		o.orderStatus = "03";
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction).performClick();
		assertEquals("确定收到货物，以免钱货两空", dialogText());
		answer(true);
		waitUntil(() -> rows(list).equals(Arrays.asList("钢筋 20 元 订单状态：等待买家评价 " + seller.userCode + " 立即评价")));
		assertTrue(billed(seller, 20, "0"));

		OrderApi.Order offline = order(buyer, p, 1, false);
		OrderDetailsBuyerActivity d = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", offline.uuid));
		waitUntil(() -> "确认收货".equals(text(d, R.id.order_detail_btn_cacel_transaction)));
		offline.orderStatus = "04";
		click(d, R.id.order_detail_btn_cacel_transaction);
		answer(true);
		waitForDialog("订单已取消，不能确认收货");
	}

	/** Job 44: an empty evaluation is refused; 4 stars and a text end the order and show in the product's stars and comments. */
	@Test
	public void evaluateProduct() {
		Store.User seller = user(), buyer = logIn(user());
		Data.Product p = product(seller, "废塑料", 3, 10);
		order(buyer, p, 1, true).orderStatus = "05";
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction).performClick();
		Intent asked = shadowOf(list).peekNextStartedActivity();
		ProductEvaluationActivity e = next(list, ProductEvaluationActivity.class);
		assertEquals("卖家   " + seller.userCode, text(e, R.id.evaluation_seller_name));
		click(e, R.id.evaluation_btn_submit);
		assertEquals("请填写评价，不要偷懒哦！", dialogText());
		((RatingBar) e.findViewById(R.id.evaluation_rating_bar)).setRating(4);
		type(e, R.id.evaluation_edt_content, "货真价实");
		click(e, R.id.evaluation_btn_submit);
		waitUntil(() -> e.isFinishing());
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
		shadowOf(list).receiveResult(asked, Activity.RESULT_CANCELED, null);
		waitUntil(() -> rows(list).equals(Arrays.asList("废塑料 3 元 订单状态：订单结束 " + seller.userCode + " -")));

		ShoppingProductDetailsActivity d = detail(p);
		assertEquals(4f, ((RatingBar) d.findViewById(R.id.room_ratingbar)).getRating(), 0.01);
		click(d, R.id.tv_pd_comment);
		CommentActivity comments = next(d, CommentActivity.class);
		ListView lv = (ListView) comments.findViewById(R.id.lv_comment_list);
		waitUntil(() -> count(lv) == 1 && "货真价实".equals(text(lv.getAdapter().getView(0, null, lv), R.id.comment_content)));
	}

	// ---- helpers ----

	private static Store.User user() {
		return backend.store().addUser("1361234" + String.format("%04d", ++phones), DefaultConfigs.md5("pwd1"), "1", null);
	}

	private static Data.Product product(Store.User seller, String name, double price, int stock) {
		Data.Product p = new Data.Product();
		p.userId = seller.uuid;
		p.name = name;
		p.price = price;
		p.amount = p.surplus = stock;
		p.unit = "斤";
		p.area = "重庆 渝中区";
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		p.images.add(backend.store().keepFile("product", jpeg.toByteArray()));
		synchronized (backend.store()) {
			Data.of(backend.store()).products.add(p);
		}
		return p;
	}

	private static OrderApi.Order order(Store.User buyer, Data.Product p, int amount, boolean online) {
		return OrderApi.place(backend.store(), buyer, p, amount, online);
	}

	private static boolean billed(Store.User u, double amount, String flag) {
		synchronized (backend.store()) {
			for (Data.Bill b : Data.of(backend.store()).bills) {
				if (b.userId.equals(u.uuid) && b.amount == amount && b.flag.equals(flag)) {
					return true;
				}
			}
		}
		return false;
	}

	private static ShoppingProductDetailsActivity detail(Data.Product p) {
		ShoppingProductDetailsActivity d = start(ShoppingProductDetailsActivity.class, new Intent().putExtra("uuid", p.uuid));
		waitUntil(() -> p.name.equals(text(d, R.id.text_pd_name)));
		return d;
	}

	/** Tab 4 -> 已买到 (buy) or 已卖出. */
	private static HaveToBuyAndSoldActivity list(boolean buy) {
		MainActivity main = start(MainActivity.class, null);
		click(main, R.id.main_rb_my);
		click(main, buy ? R.id.personal_btn_buy : R.id.personal_btn_sold);
		return next(main, HaveToBuyAndSoldActivity.class);
	}

	private static View row(Activity list, int i) {
		ListView lv = (ListView) list.findViewById(R.id.swipe_list);
		return lv.getAdapter().getView(i, null, lv);
	}

	/** Order rows as shown: name, price, state, phone and the action button ("-" when hidden). */
	private static List<String> rows(Activity list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < count((ListView) list.findViewById(R.id.swipe_list)); i++) {
			View r = row(list, i);
			View b = r.findViewById(R.id.have_to_buy_item_btn_cancel_transaction);
			rows.add(text(r, R.id.have_to_buy_item_txt_product_name) + " " + text(r, R.id.have_to_buy_item_txt_product_price)
					+ " " + text(r, R.id.have_to_buy_item_order_sate) + " " + text(r, R.id.have_to_buy_item_txt_tel) + " "
					+ (b.getVisibility() == View.VISIBLE ? ((TextView) b).getText() : "-"));
		}
		return rows;
	}

	/** The buyer detail's fields, top to bottom, then its buttons. */
	private static List<String> texts(Activity d) {
		List<String> t = new ArrayList<String>();
		for (int id : new int[] { R.id.order_detail_txt_product_name, R.id.order_detail_txt_product_price, R.id.order_detail_txt_unit,
				R.id.order_detail_txt_money, R.id.order_detail_txt_number, R.id.order_detail_txt_userId,
				R.id.order_detail_txt_userName, R.id.order_detail_txt_userTel, R.id.order_detail_txt_buyer_add,
				R.id.order_detail_txt_buyer_name, R.id.order_detail_txt_buyer_tel, R.id.order_detail_btn_payment,
				R.id.order_detail_btn_cacel_transaction }) {
			t.add(text(d, id));
		}
		return t;
	}

	private static int count(ListView lv) {
		ListAdapter a = lv.getAdapter();
		return a == null ? 0 : a.getCount() - lv.getFooterViewsCount();
	}

	/** 确定 or 取消 on the newest two-button dialog. */
	private static void answer(boolean yes) {
		ShadowDialog.getLatestDialog().findViewById(yes ? R.id.qd : R.id.qx).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until no request of the screens is pending (their BlockDialog is gone). */
	private static void settle() {
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof cn.torvozo.dialog.BlockDialog && d.isShowing()) {
					return false;
				}
			}
			return true;
		});
	}
}
