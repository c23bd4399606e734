/*
 * Exercises the order flow end to end through Robolectric against the in-process backend store.
 * Each test creates users with newUser, logs one of them in, and usually places orders straight
 * into the store through the order helper rather than through the UI. It then drives the product
 * detail, confirm-order, bought/sold list, detail, ship and evaluation screens with the shared
 * AppTest helpers and checks both what the screens show and the fields of the store's Order and
 * Product objects. To stand for what happened in the meantime, tests overwrite orderStatus on the
 * stored order, going by what the screens show: "02" waits for shipping, "03" is shipped, "04" is
 * cancelled, "05" is received and "30" is a failed payment. The rows and texts helpers flatten
 * views into strings so that one assertEquals compares a whole screen.
 */
package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Data;
import backend.OrderApi;
import backend.Store;

/** Place an order, addresses, bought and sold lists, details, cancel, receipt, ship, evaluate. */
public class OrdersTest extends AppTest {
	private static int phones = 0;

	/** Offline: quantity 0 is refused; 2 of 5 are bought and the bought list opens; a later buy finds no stock. */
	@Test
	public void placeOrderOffline() {
		Store.User seller = user();
		// The buyer is the logged-in user; the seller only owns the product and never logs in
		// here.
		logInNewUser();
		// Price 10 and 5 in stock, as the later asserts show: 2 bought cost 20.0元 and leave a
		// surplus of 3.
		Data.Product p = product(seller, "废钢", 10, 5);
		ShoppingProductDetailsActivity d = productDetail(p);
		// Zero is caught on the detail screen itself with a toast, before any confirm screen is
		// started.
		type(d, R.id.edit_number, "0");
		click(d, R.id.btn_pd_photographed);
		assertEquals("请选择最少一个商品!", toast());

		type(d, R.id.edit_number, "2");
		click(d, R.id.btn_pd_photographed);
		ConfirmOrderActivity c = next(d, ConfirmOrderActivity.class);
		// 2 × 10 = 20, shown with one decimal place.
		assertEquals("20.0元", text(c, R.id.order_detail_txt_money));
		click(c, R.id.confirm_order_txt_submit);
		// Submitting goes through the backend off the main thread, so the test waits until some
		// activity has been started before taking it.
		waitUntil(() -> shadowOf(c).peekNextStartedActivity() != null);
		HaveToBuyAndSoldActivity bought = next(c, HaveToBuyAndSoldActivity.class);
		assertTrue("no way back to submit again", c.isFinishing());
		waitUntil(() -> rows(bought).equals(Arrays.asList("废钢 10 元 订单状态：线下交易 " + seller.userCode + " 确认收货")));
		// The stored product's stock drops from 5 to 3 as soon as the offline order is placed.
		assertEquals(3, p.surplus);

		// another buyer takes the rest while this detail still shows 5
		order(user(), p, 3, false);
		// edit_number still holds 2 and the screen still believes 5 are left, so the client-side
		// checks pass; only the server sees a surplus of 0.
		click(d, R.id.btn_pd_photographed);
		ConfirmOrderActivity again = next(d, ConfirmOrderActivity.class);
		click(again, R.id.confirm_order_txt_submit);
		waitForDialog("交易失败：没有库存！");
		// The refused order leaves the stock at 0 rather than taking it below zero.
		assertEquals(0, p.surplus);
	}

	/** + and 购买 stop at the stock left, not at the amount first offered. */
	@Test
	public void quantityStopsAtStockLeft() {
		Store.User seller = user();
		logInNewUser();
		Data.Product p = product(seller, "废钢", 10, 5);
		// The surplus is set below the stock of 5, so the limits seen next can only come from the
		// surplus.
		p.surplus = 2;
		ShoppingProductDetailsActivity d = productDetail(p);
		type(d, R.id.edit_number, "2");
		// At 2 of 2, + leaves the quantity unchanged.
		click(d, R.id.btn_jia);
		assertEquals("2", text(d, R.id.edit_number));
		// Typing 3 gets past the + button, so the check on 购买 must refuse it on its own.
		type(d, R.id.edit_number, "3");
		click(d, R.id.btn_pd_photographed);
		assertEquals("购买数量不能大于可买数量!", toast());
		// No confirm screen is started after the refusal.
		assertTrue(shadowOf(d).getNextStartedActivity() == null);
	}

	/** Online trade asks for an address; a new one is added, chosen and the order placed. */
	@Test
	public void placeOrderOnlineWithNewAddress() {
		Store.User seller = user();
		logInNewUser();
		Data.Product p = product(seller, "铜线", 12.5, 5);
		ShoppingProductDetailsActivity d = productDetail(p);
		type(d, R.id.edit_number, "2");
		click(d, R.id.btn_pd_photographed);
		ConfirmOrderActivity c = next(d, ConfirmOrderActivity.class);

		// Choosing 在线交易 returns to the confirm screen, which then starts AddressActivity by
		// itself; the next step takes that screen.
		click(c, R.id.transactionslayout);
		TransactionsActivity t = next(c, TransactionsActivity.class);
		click(t, R.id.zxjylayout);
		returnTo(c, t);
		assertEquals("在线交易 〉", text(c, R.id.jyfs));
		AddressActivity addresses = next(c, AddressActivity.class);
		// The address list loads asynchronously; a new buyer has no addresses, so it stays empty.
		waitForRequests();
		assertEquals(0, rowCount((ListView) addresses.findViewById(R.id.listview)));

		click(addresses, R.id.addaddres);
		AddaddressActivity add = next(addresses, AddaddressActivity.class);
		click(add, R.id.addcon);
		// An empty form is refused on the receiver first, before the phone is checked.
		assertEquals("收件人不能为空", dialogText());
		type(add, R.id.consignee, "李四");
		type(add, R.id.phone, "123");
		click(add, R.id.addcon);
		// "123" is refused as a phone number, so the next attempt needs an 11-digit number.
		assertEquals("请输入正确的手机号码", dialogText());
		type(add, R.id.phone, "13912345678");
		type(add, R.id.area, "四川 成都");
		type(add, R.id.addres, "高新区天府大道1号");
		type(add, R.id.code, "610000");
		click(add, R.id.addcon);
		waitUntil(() -> add.isFinishing());
		returnTo(addresses, add);
		ListView lv = (ListView) addresses.findViewById(R.id.listview);
		waitUntil(() -> rowCount(lv) == 1);
		View row = row(lv, 0);
		// Whitespace is collapsed so the check does not depend on how the row spaces the receiver
		// and the area.
		assertEquals("李四 四川 成都", text(row, R.id.area).replaceAll("\\s+", " ").trim());
		assertEquals("高新区天府大道1号", text(row, R.id.addrs));

		// Tapping the row chooses the address and hands it back to the confirm screen.
		lv.performItemClick(row, 0, 0);
		returnTo(c, addresses);
		assertEquals("李四", text(c, R.id.order_detail_txt_buyer_name));
		assertEquals("13912345678", text(c, R.id.order_detail_txt_buyer_tel));
		// Area and street are joined with no separator.
		assertEquals("四川 成都高新区天府大道1号", text(c, R.id.order_detail_txt_buyer_add));
		click(c, R.id.confirm_order_txt_submit);
		waitForDialog("下单成功，是否现在付款？");
		// Declining to pay now still opens the bought list.
		answer(false);
		HaveToBuyAndSoldActivity bought = next(c, HaveToBuyAndSoldActivity.class);
		// 12.5 shows without a trailing zero; an unpaid online order offers 付款.
		waitUntil(() -> rows(bought).equals(Arrays.asList("铜线 12.5 元 订单状态：等待买家付款 " + seller.userCode + " 付款")));
		// Stock is taken when the order is placed, before any payment.
		assertEquals(3, p.surplus);
	}

	/** Tab 4 -> 已买到 lists the orders newest first with state and button; the phone dials (row: orderDetailAsBuyer; 付款: PaymentTest). */
	@Test
	public void boughtOrders() {
		Store.User seller = user(), buyer = logInNewUser();
		Data.Product p = product(seller, "废纸", 2, 100);
		// Nine offline orders come first and one online order last. Because the list is newest
		// first, the online one is row 0 and the oldest offline one is row 9.
		for (int i = 0; i < 9; i++) {
			order(buyer, p, 1, false);
		}
		order(buyer, p, 4, true);
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 10);
		assertEquals("废纸 2 元 订单状态：等待买家付款 " + seller.userCode + " 付款", rows(list).get(0));
		assertEquals("废纸 2 元 订单状态：线下交易 " + seller.userCode + " 确认收货", rows(list).get(9));

		// ten rows fill the page; asking for more finds an empty page and keeps them
		ListView lv = (ListView) list.findViewById(R.id.swipe_list);
		// With 10 order rows, index 10 is the load-more footer view that follows them in the list.
		View footer = row(lv, 10);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// Loading more asks for the next page; it is empty, so the footer hides and the 10 rows
		// stay.
		footer.findViewById(R.id.bt_load).performClick();
		waitUntil(() -> footer.getVisibility() == View.GONE);
		assertEquals(10, rows(list).size());
		// A pull clears the adapter first, which leaves only the footer (count 1) until the reload
		// returns.
		pull(list, R.id.swipe_refresh_layout);
		assertEquals(1, lv.getCount());
		waitForRequests();
		assertEquals(10, rows(list).size());
		assertFalse(spinning(list));

		// The call button dials the seller's phone, which is the seller's userCode.
		click(row(list, 0), R.id.have_to_buy_item_btn_call);
		assertEquals("tel:" + seller.userCode, shadowOf(list).getNextStartedActivity().getDataString());
	}

	/** Tab 4 -> 已卖出 shows the buyer's phone; an unpaid order offers 取消交易, a paid one 立即发货. */
	@Test
	public void soldOrders() {
		Store.User seller = logInNewUser(), buyer = user();
		Data.Product p = product(seller, "旧木材", 30, 10);
		order(buyer, p, 1, true);
		// The second order is marked paid; being the newer of the two, it is the first row.
		order(buyer, p, 2, true).orderStatus = "02";
		HaveToBuyAndSoldActivity list = list(false);
		assertEquals("已卖出", text(list, R.id.have_to_buy_header_title));
		// In the sold list the phone column holds the buyer's phone, and the button depends on the
		// state.
		waitUntil(() -> rows(list).equals(Arrays.asList("旧木材 30 元 订单状态：等待卖家发货 " + buyer.userCode + " 立即发货",
				"旧木材 30 元 订单状态：等待买家付款 " + buyer.userCode + " 取消交易")));
	}

	/** The buyer's detail of an online order shows the delivery block; an offline one hides it. */
	@Test
	public void orderDetailAsBuyer() {
		Store.User seller = user(), buyer = logInNewUser();
		Data.Product p = product(seller, "铝材", 15, 10);
		OrderApi.Order online = order(buyer, p, 2, true);
		// Receiver fields are set straight on the stored order so that the detail's delivery block
		// has something to show.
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
		// The detail is opened directly with an orderId extra, bypassing the list.
		OrderDetailsBuyerActivity d2 = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", offline.uuid));
		waitUntil(() -> "订单状态：线下交易".equals(text(d2, R.id.order_detail_sate)));
		assertEquals(View.GONE, d2.findViewById(R.id.order_detail_layout_buyer).getVisibility());
		// For an offline order the payment button reads 取消交易 and the cancel button reads 确认收货, so
		// the ids do not match the labels.
		assertEquals("取消交易", text(d2, R.id.order_detail_btn_payment));
		assertEquals("确认收货", text(d2, R.id.order_detail_btn_cacel_transaction));
	}

	/** An offline order whose payment failed (30) shows 付款, which opens the cards, and 取消交易, which cancels after a login. */
	@Test
	public void failedPaymentOnBuyerDetail() {
		Store.User seller = user(), buyer = logInNewUser();
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 1, false);
		// The failed-payment state is forced on the stored order.
		o.orderStatus = "30";
		OrderDetailsBuyerActivity d = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", o.uuid));
		waitUntil(() -> "订单状态：付款失败".equals(text(d, R.id.order_detail_sate)));
		assertEquals("付款", text(d, R.id.order_detail_btn_payment));
		click(d, R.id.order_detail_btn_payment);
		// The card screen is started, but the detail stays alive and is used again below.
		next(d, BankCardsManageActivity.class);
		waitForRequests();
		// the token expired meanwhile: the cancel asks for login, then goes through
		backend.store().dropTokens(buyer);
		// Pass 0 meets the dropped token and lands on login, where the buyer logs in again. Pass 1
		// repeats the same confirm with a fresh token, and the cancel goes through.
		for (int i = 0; i < 2; i++) {
			click(d, R.id.order_detail_btn_cacel_transaction);
			assertEquals("取消后不能恢复", dialogText());
			answer(true);
			waitForRequests();
			if (i == 0) {
				next(d, LoginActivity.class);
				logIn(buyer);
			}
		}
		waitUntil(() -> "订单已取消".equals(text(d, R.id.order_detail_sate)));
		// "04" is the stored cancelled state.
		assertEquals("04", o.orderStatus);
	}

	/** The seller's detail of a paid order offers 取消订单 and 立即发货; the call icon dials the buyer. */
	@Test
	public void orderDetailAsSeller() {
		Store.User seller = logInNewUser(), buyer = user();
		Data.Product p = product(seller, "铝材", 15, 10);
		order(buyer, p, 2, true).orderStatus = "02";
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		row(list, 0).performClick();
		OrderDetailsSellerActivity d = next(list, OrderDetailsSellerActivity.class);
		waitUntil(() -> "订单状态：等待卖家发货".equals(text(d, R.id.order_detail_sate)));
		// 15 × 2 = 30, shown here without a unit.
		assertEquals("30", text(d, R.id.order_detail_txt_money));
		assertEquals(View.VISIBLE, d.findViewById(R.id.order_detail_btn_payment).getVisibility());
		assertEquals("取消订单", text(d, R.id.order_detail_btn_payment));
		assertEquals("立即发货", text(d, R.id.order_detail_btn_cacel_transaction));
		click(d, R.id.order_detail_img_call);
		assertEquals("tel:" + buyer.userCode, shadowOf(d).getNextStartedActivity().getDataString());
	}

	/** Cancelling from the sold list, the seller's detail (paid) and the buyer's detail; the stock goes back. */
	@Test
	public void cancelOrder() {
		Store.User seller = logInNewUser(), buyer = user();
		Data.Product p = product(seller, "废铁", 5, 10);
		order(buyer, p, 3, true);
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		// In the sold list, an unpaid order's row button is 取消交易.
		click(row(list, 0), R.id.have_to_buy_item_btn_cancel_transaction);
		assertEquals("取消后不能恢复", dialogText());
		answer(true);
		// A cancelled order's row hides its button, which rows() shows as "-".
		waitUntil(() -> rows(list).equals(Arrays.asList("废铁 5 元 订单状态：订单已取消 " + buyer.userCode + " -")));
		// The 3 taken by the order go back, so the stock is at 10 again.
		assertEquals(10, p.surplus);

		OrderApi.Order paid = order(buyer, p, 2, true);
		paid.orderStatus = "02";
		OrderDetailsSellerActivity sd = start(OrderDetailsSellerActivity.class, new Intent().putExtra("orderId", paid.uuid));
		waitUntil(() -> "订单状态：等待卖家发货".equals(text(sd, R.id.order_detail_sate)));
		// On a paid order the seller's payment button reads 取消订单.
		click(sd, R.id.order_detail_btn_payment);
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(sd, R.id.order_detail_sate)));

		// Switches the logged-in user from the seller to the buyer before the buyer's detail is
		// opened.
		logIn(buyer);
		OrderApi.Order offline = order(buyer, p, 1, false);
		OrderDetailsBuyerActivity bd = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", offline.uuid));
		waitUntil(() -> "取消交易".equals(text(bd, R.id.order_detail_btn_payment)));
		click(bd, R.id.order_detail_btn_payment);
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(bd, R.id.order_detail_sate)));
		assertEquals("04", offline.orderStatus);
		// Both later cancels also return their stock (2 and 1), so the stock ends at 10.
		assertEquals(10, p.surplus);
	}

	/** Refused: an offline order the buyer has received meanwhile can't be cancelled from a stale list. */
	@Test
	public void cancelReceivedOrderIsRefused() {
		Store.User seller = logInNewUser(), buyer = user();
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 1, false);
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		// The state changes after the list has loaded, so the stale row still offers the cancel
		// and only the server can refuse it.
		o.orderStatus = "05";
		click(row(list, 0), R.id.have_to_buy_item_btn_cancel_transaction);
		answer(true);
		waitForDialog("操作失败，已收货无法取消");
		// The refused cancel leaves the stored state at "05".
		assertEquals("05", o.orderStatus);
	}

	/** A refused cancel on the seller's detail is forgotten by the next reload, which shows the shipped order without 取消订单. */
	@Test
	public void sellerDetailReloadsAfterRefusedCancel() {
		Store.User seller = logInNewUser(), buyer = user();
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 1, true);
		o.orderStatus = "02";
		OrderDetailsSellerActivity d = start(OrderDetailsSellerActivity.class, new Intent().putExtra("orderId", o.uuid));
		waitUntil(() -> "订单状态：等待卖家发货".equals(text(d, R.id.order_detail_sate)));
		// The order is shipped after the detail has loaded, so its buttons still show the paid
		// state.
		o.orderStatus = "03";
		click(d, R.id.order_detail_btn_payment);
		answer(true);
		waitForDialog("操作失败，已收货无法取消");
		// The stale 立即发货 still opens the ship screen. Backing out of it makes the detail reload,
		// which shows the real state.
		click(d, R.id.order_detail_btn_cacel_transaction);
		ShipActivity ship = next(d, ShipActivity.class);
		ship.onBackPressed();
		returnTo(d, ship);
		waitUntil(() -> "订单状态：卖家已发货".equals(text(d, R.id.order_detail_sate)));
		// A shipped order hides the seller's cancel button.
		assertEquals(View.GONE, d.findViewById(R.id.order_detail_btn_payment).getVisibility());
		assertEquals("03", o.orderStatus);
	}

	/** The seller's token expires; a cancel of an order whose payment failed asks for login, backing out stays on the detail, logging in lets the cancel through. */
	@Test
	public void sellerCancelsAfterLogin() {
		Store.User seller = logInNewUser(), buyer = user();
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 1, true);
		o.orderStatus = "30";
		OrderDetailsSellerActivity d = start(OrderDetailsSellerActivity.class, new Intent().putExtra("orderId", o.uuid));
		waitUntil(() -> "订单状态：付款失败".equals(text(d, R.id.order_detail_sate)));
		backend.store().dropTokens(seller);
		// The first pass backs out of login and the second logs in.
		for (boolean back : new boolean[] { true, false }) {
			click(d, R.id.order_detail_btn_cacel_transaction);
			answer(true);
			waitUntil(() -> shadowOf(d).peekNextStartedActivity() != null);
			LoginActivity login = next(d, LoginActivity.class);
			type(login, R.id.login_edt_password, "pwd1");
			click(login, back ? R.id.btn_return : R.id.login_btn_login);
			waitUntil(login::isFinishing);
			returnTo(d, login);
			waitForRequests();
			// Either way the detail stays and starts nothing more: logging in does not retry the
			// cancel, which only the click after the loop sends again.
			assertNull(shadowOf(d).getNextStartedActivity());
		}
		click(d, R.id.order_detail_btn_cacel_transaction);
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(d, R.id.order_detail_sate)));
	}

	/** The buyer's 取消交易 still answers after 付款 -> 添加 opened the card screens, which take the dialogs' listener. */
	@Test
	public void cancelAfterVisitingTheCardScreens() {
		Store.User seller = user(), buyer = logInNewUser();
		OrderApi.Order o = order(buyer, product(seller, "废铁", 5, 10), 2, true);
		OrderDetailsBuyerActivity d = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", o.uuid));
		waitUntil(() -> "订单状态：等待买家付款".equals(text(d, R.id.order_detail_sate)));
		click(d, R.id.order_detail_btn_payment);
		BankCardsManageActivity cards = next(d, BankCardsManageActivity.class);
		click(cards, R.id.bank_cards_manage_to_add);
		// The card screens are left open, not finished, before the buyer's detail is used again.
		next(cards, BandCardActivity.class);
		waitForRequests();
		click(d, R.id.order_detail_btn_cacel_transaction);
		assertEquals("取消后不能恢复", dialogText());
		answer(true);
		waitUntil(() -> "订单已取消".equals(text(d, R.id.order_detail_sate)));
		assertEquals("04", o.orderStatus);
	}

	/** 立即发货 needs a tracking number and a courier; with both the order ships and the list shows it. */
	@Test
	public void shipOrder() {
		Store.User seller = logInNewUser(), buyer = user();
		OrderApi.Order o = order(buyer, product(seller, "废铜", 40, 10), 1, true);
		o.orderStatus = "02";
		HaveToBuyAndSoldActivity list = list(false);
		waitUntil(() -> rows(list).size() == 1);
		// For a paid order this row button reads 立即发货 and opens the ship screen.
		click(row(list, 0), R.id.have_to_buy_item_btn_cancel_transaction);
		ShipActivity ship = next(list, ShipActivity.class);
		// Both empty, then only the number filled in: each is refused with the same dialog.
		click(ship, R.id.ship_btn_submit);
		assertEquals("请填写完整", dialogText());
		type(ship, R.id.ship_edt_number, "SF123456");
		click(ship, R.id.ship_btn_submit);
		assertEquals("请填写完整", dialogText());

		click(ship, R.id.ship_btn_choose_express);
		// Accepts the courier the picker offers by default; it is read back from the button and
		// later compared with the stored order.
		click(popup(), R.id.qd);
		String courier = text(ship, R.id.ship_btn_choose_express);
		type(ship, R.id.ship_edt_number, "SF123456");
		click(ship, R.id.ship_btn_submit);
		waitUntil(() -> ship.isFinishing());
		assertEquals("已成功发货", toast());
		assertEquals(courier, o.logistics);
		assertEquals("SF123456", o.logisticssinglenumber);
		returnTo(list, ship);
		// A shipped order offers the seller no row button.
		waitUntil(() -> rows(list).equals(Arrays.asList("废铜 40 元 订单状态：卖家已发货 " + buyer.userCode + " -")));
	}

	/** Confirming receipt offers 立即评价; an order cancelled meanwhile is refused. */
	@Test
	public void confirmReceipt() {
		Store.User seller = user(), buyer = logInNewUser();
		Data.Product p = product(seller, "钢筋", 20, 10);
		OrderApi.Order o = order(buyer, p, 1, true);
		// A shipped order offers the buyer 确认收货 on the row button.
		o.orderStatus = "03";
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 1);
		click(row(list, 0), R.id.have_to_buy_item_btn_cancel_transaction);
		assertEquals("确定收到货物，以免钱货两空", dialogText());
		answer(true);
		// After receipt the same button becomes 立即评价.
		waitUntil(() -> rows(list).equals(Arrays.asList("钢筋 20 元 订单状态：等待买家评价 " + seller.userCode + " 立即评价")));

		OrderApi.Order offline = order(buyer, p, 1, false);
		OrderDetailsBuyerActivity d = start(OrderDetailsBuyerActivity.class, new Intent().putExtra("orderId", offline.uuid));
		waitUntil(() -> "确认收货".equals(text(d, R.id.order_detail_btn_cacel_transaction)));
		// The order is cancelled after the detail has loaded, so the refusal comes from the
		// server.
		offline.orderStatus = "04";
		click(d, R.id.order_detail_btn_cacel_transaction);
		answer(true);
		waitForDialog("订单已取消，不能确认收货");
	}

	/** An empty evaluation is refused; an expired token asks for login and keeps 提交评价; 4 stars and a text are sent and end the order (comments shown: ProductsTest.commentsOfTheProduct). */
	@Test
	public void evaluateProduct() {
		Store.User seller = user(), buyer = logInNewUser();
		Data.Product p = product(seller, "废塑料", 3, 10);
		OrderApi.Order o = order(buyer, p, 1, true);
		// In the received state the row button opens the evaluation screen.
		o.orderStatus = "05";
		HaveToBuyAndSoldActivity list = list(true);
		waitUntil(() -> rows(list).size() == 1);
		click(row(list, 0), R.id.have_to_buy_item_btn_cancel_transaction);
		ProductEvaluationActivity e = next(list, ProductEvaluationActivity.class);
		assertEquals("卖家   " + seller.userCode, text(e, R.id.evaluation_seller_name));
		// Empty content is refused with a dialog before anything is sent.
		click(e, R.id.evaluation_btn_submit);
		assertEquals("请填写评价，不要偷懒哦！", dialogText());
		// the token expired meanwhile: login opens, and the form can be sent again afterwards
		backend.store().dropTokens(buyer);
		type(e, R.id.evaluation_edt_content, "货真价实");
		click(e, R.id.evaluation_btn_submit);
		// The refused submit travels through the backend, so the test waits until the login screen
		// has been started.
		waitUntil(() -> shadowOf(e).peekNextStartedActivity() != null);
		next(e, LoginActivity.class);
		logIn(buyer);
		// After the login the submit button is still shown, so the same form can be sent again.
		assertEquals(View.VISIBLE, e.findViewById(R.id.evaluation_btn_submit).getVisibility());
		((RatingBar) e.findViewById(R.id.evaluation_rating_bar)).setRating(4);
		type(e, R.id.evaluation_edt_content, "货真价实");
		click(e, R.id.evaluation_btn_submit);
		waitUntil(() -> e.isFinishing());
		assertEquals("评价成功", toast());
		returnTo(list, e);
		waitUntil(() -> rows(list).equals(Arrays.asList("废塑料 3 元 订单状态：订单结束 " + seller.userCode + " -")));
		synchronized (backend.store()) {
			// Store data is read under the store's lock, as elsewhere in these tests, and the
			// evaluation is found by its orderId.
			Data.Evaluation sent = Data.of(backend.store()).evaluations.stream().filter(v -> o.uuid.equals(v.orderId)).findFirst().get();
			assertEquals("4 货真价实", sent.star + " " + sent.content);
		}
	}

	// ---- helpers ----

	private static Store.User user() {
		// Password "pwd1" and user type "1", with no name.
		return newUser("pwd1", "1", null);
	}

	/**
	 * Places the order directly in the store, bypassing the UI, and returns the stored Order,
	 * whose fields tests then change.
	 */
	private static OrderApi.Order order(Store.User buyer, Data.Product p, int amount, boolean online) {
		return OrderApi.place(backend.store(), buyer, p, amount, online);
	}

	/** Tab 4 -> 已买到 (buy) or 已卖出. */
	private static HaveToBuyAndSoldActivity list(boolean buy) {
		// Starts MainActivity on tab 4 and taps 已买到 or 已卖出, depending on buy.
		MainActivity main = startOnTab(R.id.main_rb_my);
		click(main, buy ? R.id.personal_btn_buy : R.id.personal_btn_sold);
		return next(main, HaveToBuyAndSoldActivity.class);
	}

	private static View row(Activity list, int i) {
		return row((ListView) list.findViewById(R.id.swipe_list), i);
	}

	/** Order rows as shown: name, price, state, phone and the action button ("-" when hidden). */
	private static List<String> rows(Activity list) {
		List<String> rows = new ArrayList<String>();
		// rowCount bounds the loop, so footer views are never read as order rows.
		for (int i = 0; i < rowCount((ListView) list.findViewById(R.id.swipe_list)); i++) {
			View r = row(list, i);
			// The action button's label depends on the order's state and who is looking, so its
			// text is read instead of a fixed label.
			View b = r.findViewById(R.id.have_to_buy_item_btn_cancel_transaction);
			rows.add(text(r, R.id.have_to_buy_item_txt_product_name) + " " + text(r, R.id.have_to_buy_item_txt_product_price)
					+ " " + text(r, R.id.have_to_buy_item_order_sate) + " " + text(r, R.id.have_to_buy_item_txt_tel) + " "
					+ (b.getVisibility() == View.VISIBLE ? ((TextView) b).getText() : "-"));
		}
		return rows;
	}

	/** The buyer detail's fields, top to bottom, then its buttons. */
	private static List<String> texts(Activity d) {
		// The order matters: assertions compare this list against a fixed sequence of expected
		// values.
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
}
