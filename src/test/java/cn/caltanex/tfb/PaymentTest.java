package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


import backend.OrderApi;
import backend.PayApi;
import backend.Store;
import cn.torvozo.utlis.DefaultConfigs;

/** Bank cards, the pay password and paying an order. */
public class PaymentTest extends AppTest {
	/** A new user; payPass md5 of the given text or null. */
	private static Store.User user(String payPass) {
		Store.User u = newUser("pwd1", "1", null);
		u.payPass = payPass == null ? null : DefaultConfigs.md5(payPass);
		return u;
	}

	/** An online order of 2 x 100 元 of a new seller's product, waiting for payment (placing orders: OrdersTest). */
	private static OrderApi.Order order(Store.User buyer) {
		return OrderApi.place(backend.store(), buyer, product(user(null), "螺纹钢", 100, 10), 2, true);
	}

	/** The list's rows (its footer not counted) once the screen has answered. */
	private static int rows(Activity a, int listId) {
		waitForRequests();
		return rowCount((ListView) a.findViewById(listId));
	}

	private static String rowText(Activity a, int listId, int row, int id) {
		View v = row((ListView) a.findViewById(listId), row);
		return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
	}

	private static void clickRow(Activity a, int listId, int row) {
		ListView list = (ListView) a.findViewById(listId);
		list.performItemClick(null, row, 0);
	}

	/** Ticks the card and confirms (确定 in the list's footer). */
	private static void chooseCard(BankCardsManageActivity cards, int row) {
		clickRow(cards, R.id.swipe_list, row);
		row((ListView) cards.findViewById(R.id.swipe_list), rows(cards, R.id.swipe_list)).findViewById(R.id.bank_cards_manage_confirm).performClick();
		assertEquals("请输入支付密码", dialogText());
	}

	/** Types into the newest DialogInput and confirms. */
	private static void enterInDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.edt_input)).setText(text);
		d.findViewById(R.id.qd).performClick();
		waitForRequests();
	}

	/** Bank 中国工商银行 (the first in the picker), its 成都高新支行 branch, and the card holder's data. */
	private static void fillCardForm(BandCardActivity band, String cardNumber, String idNumber) {
		click(band, R.id.band_card_txt_bank_name);
		click(popup(), R.id.qd);
		assertEquals("中国工商银行", text(band, R.id.band_card_txt_bank_name));

		click(band, R.id.band_card_txt_bank_address);
		BankAddressActivity address = next(band, BankAddressActivity.class);
		type(address, R.id.bank_address_edt_keywords, "高新");
		click(address, R.id.bank_address_search);
		assertEquals(3, rows(address, R.id.back_address_list_view));
		assertEquals("中国工商银行成都高新支行", rowText(address, R.id.back_address_list_view, 1, 0));
		clickRow(address, R.id.back_address_list_view, 1);
		returnTo(band, address);
		assertEquals("中国工商银行成都高新支行", text(band, R.id.band_card_txt_bank_address));

		type(band, R.id.band_card_edt_number, cardNumber);
		type(band, R.id.band_card_edt_user_name, "张三");
		type(band, R.id.band_card_edt_user_IDcard, idNumber);
		type(band, R.id.band_card_edt_user_phone, "13912345678");
	}

	/** Tab 4 -> 银行卡管理 lists the cards with bank, masked number and status. */
	@Test
	public void viewMyBankCards() {
		Store.User u = logIn(user("123456"));
		PayApi.addCard(backend.store(), u, "6222020200112233445", "102");
		PayApi.addCard(backend.store(), u, "6225880212345678", "308");
		MainActivity main = startOnTab(R.id.main_rb_my);
		click(main, R.id.personal_linear_bank_manage);
		BankCardsManageActivity cards = next(main, BankCardsManageActivity.class);

		assertEquals(2, rows(cards, R.id.swipe_list));
		assertEquals("中国工商银行", rowText(cards, R.id.swipe_list, 0, R.id.bank_card_item_txt_backname));
		assertEquals("**** **** **** 3445", rowText(cards, R.id.swipe_list, 0, R.id.bank_card_item_txt_cardnumber));
		assertEquals("正常", rowText(cards, R.id.swipe_list, 0, R.id.bank_card_item_txt_status));
		assertEquals("招商银行", rowText(cards, R.id.swipe_list, 1, R.id.bank_card_item_txt_backname));
		assertEquals("**** **** **** 5678", rowText(cards, R.id.swipe_list, 1, R.id.bank_card_item_txt_cardnumber));
		for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
			assertFalse("card number in the log", l.msg.contains("6222020200112233445"));
		}

		// a finger's tap on the list's footer below the cards (its button hidden) opens nothing
		ListView list = (ListView) cards.findViewById(R.id.swipe_list);
		View footer = list.getChildAt(list.getChildCount() - 1);
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, footer.getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, footer.getTop() + 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null, shadowOf(cards).getNextStartedActivity());
	}

	/** A branch needs a bank; a bad ID number is refused; a valid card is bound and listed. */
	@Test
	public void bindABankCard() {
		Store.User u = logIn(user("123456"));
		PayApi.addCard(backend.store(), u, "6225880212345678", "308");
		BankCardsManageActivity cards = start(BankCardsManageActivity.class, new Intent());
		assertEquals(1, rows(cards, R.id.swipe_list));
		click(cards, R.id.bank_cards_manage_to_add);
		BandCardActivity band = next(cards, BandCardActivity.class);

		click(band, R.id.band_card_txt_bank_address);
		assertEquals("请选择银行", dialogText());
		fillCardForm(band, "6222020200112233445", "510107199003071534");
		click(band, R.id.band_bank_card_btn_submit);
		assertEquals("请填写正确的身份证号", dialogText());

		type(band, R.id.band_card_edt_user_IDcard, "510107199003071535");
		click(band, R.id.band_bank_card_btn_submit);
		waitUntil(band::isFinishing);
		assertEquals("绑定成功", toast());
		returnTo(cards, band);
		assertEquals(2, rows(cards, R.id.swipe_list));
		assertEquals("中国工商银行", rowText(cards, R.id.swipe_list, 1, R.id.bank_card_item_txt_backname));
		assertEquals("**** **** **** 3445", rowText(cards, R.id.swipe_list, 1, R.id.bank_card_item_txt_cardnumber));
	}

	/** The first card asks for a pay password twice; unequal ones start again. */
	@Test
	public void setThePayPasswordWithTheFirstCard() {
		Store.User u = logIn(user(null));
		BankCardsManageActivity cards = start(BankCardsManageActivity.class, new Intent());
		assertEquals(0, rows(cards, R.id.swipe_list));
		click(cards, R.id.bank_cards_manage_to_add);
		BandCardActivity band = next(cards, BandCardActivity.class);
		fillCardForm(band, "6222020200112233445", "510107199003071535");

		click(band, R.id.band_bank_card_btn_submit);
		assertEquals("请设置支付密码", dialogText());
		enterInDialog("123456");
		assertEquals("请再次设置支付密码", dialogText());
		enterInDialog("654321");
		assertEquals("两次输入密码不一致！请重新设置支付密码", dialogText());
		enterInDialog("246810");
		assertEquals("请再次设置支付密码", dialogText());
		enterInDialog("246810");
		waitUntil(band::isFinishing);
		assertEquals("绑定成功", toast());
		assertEquals(DefaultConfigs.md5("246810"), u.payPass);
		returnTo(cards, band);
		assertEquals(1, rows(cards, R.id.swipe_list));
	}

	/** A card's detail unbinds it after the warning; the list reloads without it. */
	@Test
	public void unbindABankCard() {
		Store.User u = logIn(user("123456"));
		PayApi.addCard(backend.store(), u, "6222020200112233445", "104");
		BankCardsManageActivity cards = start(BankCardsManageActivity.class, new Intent());
		assertEquals(1, rows(cards, R.id.swipe_list));
		clickRow(cards, R.id.swipe_list, 0);
		BankCardDetailActivity detail = next(cards, BankCardDetailActivity.class);
		assertEquals("中国银行", text(detail, R.id.bank_card_item_txt_backname));
		assertEquals("**** **** **** 3445", text(detail, R.id.bank_card_item_txt_cardnumber));

		click(detail, R.id.bank_card_detail_to_relieve);
		assertEquals("解除绑定后不能恢复，是否确定？", dialogText());
		answer(true);
		waitUntil(detail::isFinishing);
		assertEquals("解除绑定成功", toast());
		returnTo(cards, detail);
		assertEquals(0, rows(cards, R.id.swipe_list));
		assertTrue(PayApi.cards(backend.store(), u).isEmpty());
	}

	/** Gets the SMS code on the first page and types it on the second. */
	private static void passCaptcha(PayPasswordUpdateActivity update, Store.User u) {
		click(update, R.id.pay_password_forgot_btn_get_captcha);
		waitForRequests();
		assertEquals(View.VISIBLE, update.findViewById(R.id.pay_password_forgot_layout_b).getVisibility());
		type(update, R.id.pay_password_forgot_edt_captcha, backend.store().code(u.userCode));
		click(update, R.id.pay_password_forgot_btn_next);
	}

	/** 设置 -> 支付密码管理 -> 修改: code, a wrong old pay password is refused, then the new one. */
	@Test
	public void changeThePayPassword() {
		Store.User u = logIn(user("123456"));
		MainActivity main = startOnTab(R.id.main_rb_my);
		click(main, R.id.personal_linear_set);
		SetActivity set = next(main, SetActivity.class);
		click(set, R.id.set_txt_pay_password_manage);
		PayPasswordManageActivity manage = next(set, PayPasswordManageActivity.class);
		click(manage, R.id.pay_password_txt_update);
		PayPasswordUpdateActivity update = next(manage, PayPasswordUpdateActivity.class);

		passCaptcha(update, u);
		assertEquals(View.VISIBLE, update.findViewById(R.id.pay_password_update_layout_c).getVisibility());
		type(update, R.id.pay_password_update_edt_old_password, "111111");
		click(update, R.id.pay_password_update_btn_next);
		waitForDialog("原密码错误");
		type(update, R.id.pay_password_update_edt_old_password, "123456");
		click(update, R.id.pay_password_update_btn_next);
		waitForRequests();
		assertEquals(View.VISIBLE, update.findViewById(R.id.pay_password_update_layout_d).getVisibility());
		type(update, R.id.pay_password_update_edt_new_password, "654321");
		type(update, R.id.pay_password_update_edt_repassword, "654321");
		click(update, R.id.pay_password_update_btn_confirm);
		waitUntil(update::isFinishing);
		assertEquals("修改成功", toast());
		assertEquals(DefaultConfigs.md5("654321"), u.payPass);
	}

	/** 忘记: code (a re-sent one is not filled in), then straight to the new password; unequal ones and a wrong code are refused. */
	@Test
	public void resetAForgottenPayPassword() {
		Store.User u = logIn(user("123456"));
		PayApi.addCard(backend.store(), u, "6222020200112233445", "102");
		PayPasswordManageActivity manage = start(PayPasswordManageActivity.class, new Intent());
		click(manage, R.id.pay_password_txt_forget);
		PayPasswordUpdateActivity update = next(manage, PayPasswordUpdateActivity.class);

		click(update, R.id.pay_password_forgot_btn_get_captcha);
		waitForRequests();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		click(update, R.id.pay_password_forgot_btn_reget_captcha);
		waitForRequests();
		assertEquals("", text(update, R.id.pay_password_forgot_edt_captcha));
		type(update, R.id.pay_password_forgot_edt_captcha, "000000x");
		click(update, R.id.pay_password_forgot_btn_next);
		assertEquals(View.VISIBLE, update.findViewById(R.id.pay_password_update_layout_d).getVisibility());
		type(update, R.id.pay_password_update_edt_new_password, "777777");
		type(update, R.id.pay_password_update_edt_repassword, "888888");
		click(update, R.id.pay_password_update_btn_confirm);
		assertEquals("两次输入密码不一致！请重新设置支付密码", dialogText());
		type(update, R.id.pay_password_update_edt_new_password, "777777");
		type(update, R.id.pay_password_update_edt_repassword, "777777");
		click(update, R.id.pay_password_update_btn_confirm);
		// The server checks the code: a wrong one changes nothing; back to the code, the right one does.
		waitForDialog("验证码错误");
		assertEquals(DefaultConfigs.md5("123456"), u.payPass);
		click(update, R.id.btn_return);
		type(update, R.id.pay_password_forgot_edt_captcha, backend.store().code(u.userCode));
		click(update, R.id.pay_password_forgot_btn_next);
		click(update, R.id.pay_password_update_btn_confirm);
		waitUntil(update::isFinishing);
		assertEquals("修改成功", toast());
		assertEquals(DefaultConfigs.md5("777777"), u.payPass);
	}

	/** 付款 in the bought list -> a card -> a short password is refused; the right one pays and the list shows it. */
	@Test
	public void payAnOrder() {
		Store.User buyer = logIn(user("123456"));
		PayApi.addCard(backend.store(), buyer, "6222020200112233445", "102");
		order(buyer);
		HaveToBuyAndSoldActivity bought = start(HaveToBuyAndSoldActivity.class, new Intent().putExtra("buy", true));
		assertEquals(1, rows(bought, R.id.swipe_list));
		Button pay = (Button) row((ListView) bought.findViewById(R.id.swipe_list), 0).findViewById(R.id.have_to_buy_item_btn_cancel_transaction);
		assertEquals("付款", pay.getText().toString());
		pay.performClick();
		BankCardsManageActivity cards = next(bought, BankCardsManageActivity.class);

		assertEquals(1, rows(cards, R.id.swipe_list));
		chooseCard(cards, 0);
		enterInDialog("12345");
		assertEquals("为了您的银行卡安全，密码至少为6位", dialogText());
		enterInDialog("123456");
		waitUntil(cards::isFinishing);
		assertEquals("支付完成", toast());
		HaveToBuyAndSoldActivity paid = next(cards, HaveToBuyAndSoldActivity.class);
		assertEquals(1, rows(paid, R.id.swipe_list));
		assertEquals("订单状态：等待卖家发货", rowText(paid, R.id.swipe_list, 0, R.id.have_to_buy_item_order_sate));
	}

	/** Refused: a wrong password leaves the order unpaid, and a later refresh of the cards is no payment either and ticks none. */
	@Test
	public void aRefusedPaymentIsNotReportedPaid() throws Exception {
		Store.User buyer = logIn(user("123456"));
		PayApi.addCard(backend.store(), buyer, "6222020200112233445", "102");
		OrderApi.Order order = order(buyer);
		BankCardsManageActivity cards = start(BankCardsManageActivity.class, new Intent().putExtra("orderId", order.uuid));
		assertEquals(1, rows(cards, R.id.swipe_list));
		chooseCard(cards, 0);
		enterInDialog("654321");
		assertEquals("00", order.orderStatus);

		pull(cards, R.id.swipe_refresh_layout);
		assertEquals(1, rows(cards, R.id.swipe_list));
		assertFalse(spinning(cards));
		assertFalse(cards.isFinishing());
		assertFalse("支付完成".equals(toast()));
		// the reloaded card shows unticked, so 确定 asks for no password until a card is ticked again
		click(row((ListView) cards.findViewById(R.id.swipe_list), 1), R.id.bank_cards_manage_confirm);
		assertFalse("请输入支付密码".equals(dialogText()));
	}
}
