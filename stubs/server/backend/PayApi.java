// Backend stand-in (the app's server can't be had): bank cards, bank branches, the pay password and paying an order.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Cards per user (each bound card is usable: status "1"); the pay password is Store.User.payPass. */
public final class PayApi {
	public static class Card {
		public String userId, payAcct, payAcctName, bankNo, rignBank;

		Card(Store.User u, String payAcct, String bankNo) {
			this.userId = u.uuid;
			this.payAcct = payAcct;
			this.bankNo = bankNo;
		}
	}

	/**
	 * The banks of the app's city.db (code, name) and the places each has a branch in (area code, branch);
	 * a branch's code, sent back as rignBank, is bank code + area code + its number.
	 */
	private static final String[][] BANKS = { { "102", "中国工商银行" }, { "103", "中国农业银行" }, { "104", "中国银行" },
			{ "105", "中国建设银行" }, { "301", "交通银行" }, { "302", "中信银行" }, { "303", "中国光大银行" },
			{ "304", "华夏银行" }, { "305", "中国民生银行" }, { "306", "广发银行" }, { "307", "平安银行" },
			{ "308", "招商银行" }, { "309", "兴业银行" }, { "310", "上海浦东发展银行" }, { "403", "中国邮政储蓄银行" } };
	private static final String[][] PLACES = { { "1000", "北京分行营业部" }, { "2900", "上海分行营业部" },
			{ "5810", "深圳高新园支行" }, { "6510", "成都高新支行" }, { "6510", "成都春熙路支行" }, { "6530", "重庆解放碑支行" },
			{ "7910", "西安高新路支行" } };

	final List<Card> cards = new ArrayList<Card>();

	static PayApi of(Store store) {
		return store.part(PayApi.class, PayApi::new);
	}

	static void register(Backend b) {
		b.register("pc/findAccts.html", PayApi::findAccts);
		b.register("buy/userBankAuth.html", PayApi::userBankAuth);
		b.register("buy/bankNoQuery.html", PayApi::bankNoQuery);
		b.register("buy/relieveAcct.html", PayApi::relieveAcct);
		b.register("buy/doPay.html", PayApi::doPay);
		b.register("set/setUserPayPass.html", PayApi::setUserPayPass);
		b.register("set/verifyPayPass.html", PayApi::verifyPayPass);
	}

	/** Binds a usable card for the user, as buy/userBankAuth.html does. */
	public static Card addCard(Store store, Store.User u, String payAcct, String bankNo) {
		synchronized (store) {
			Card c = new Card(u, payAcct, bankNo);
			of(store).cards.add(c);
			return c;
		}
	}

	/** The user's cards in binding order. */
	public static List<Card> cards(Store store, Store.User u) {
		synchronized (store) {
			List<Card> list = new ArrayList<Card>();
			for (Card c : of(store).cards) {
				if (c.userId.equals(u.uuid)) {
					list.add(c);
				}
			}
			return list;
		}
	}

	private Card card(String userId, String payAcct) {
		for (Card c : cards) {
			if (c.userId.equals(userId) && c.payAcct.equals(payAcct)) {
				return c;
			}
		}
		return null;
	}

	static Reply findAccts(Request r) {
		Store.User u = r.user();
		List<Object> accts = new ArrayList<Object>();
		for (Card c : cards(r.store, u)) {
			accts.add(Json.obj("payAcct", c.payAcct, "payAcctName", c.payAcctName, "bankNo", c.bankNo,
					"rignBank", c.rignBank, "status", "1"));
		}
		return Reply.ok(Json.obj("accts", accts));
	}

	/** listData: the cards to bind, a JSON array (or its text) of {payAcct, payAcctName, bankNo, rignBank, ...}. */
	static Reply userBankAuth(Request r) {
		Store.User u = r.user();
		Object data = r.has("listData") ? Json.parse(r.str("listData")) : null;
		if (!(data instanceof List) || ((List<?>) data).isEmpty()) {
			return Reply.fail(2, "请填写银行卡信息");
		}
		PayApi pay = of(r.store);
		List<Card> bound = new ArrayList<Card>();
		for (Object o : (List<?>) data) {
			Map<?, ?> m = o instanceof Map ? (Map<?, ?>) o : null;
			String payAcct = m == null ? null : text(m.get("payAcct")), bankNo = m == null ? null : text(m.get("bankNo"));
			if (payAcct == null || bankNo == null) {
				return Reply.fail(2, "请填写银行卡信息");
			}
			if (pay.card(u.uuid, payAcct) != null) {
				return Reply.fail(2, "该银行卡已绑定");
			}
			Card c = new Card(u, payAcct, bankNo);
			c.payAcctName = text(m.get("payAcctName"));
			c.rignBank = text(m.get("rignBank"));
			bound.add(c);
		}
		pay.cards.addAll(bound);
		return Reply.ok(Json.obj("msg", "绑定成功"));
	}

	private static String text(Object v) {
		return v == null || v.toString().isEmpty() ? null : v.toString();
	}

	/** No token needed: the branches of bank bankNo whose name holds keyword (all of them for an empty one). */
	static Reply bankNoQuery(Request r) {
		String bankNo = r.str("bankNo"), keyword = r.trimmed("keyword");
		if (bankNo == null) {
			return Reply.fail(0, "请选择银行");
		}
		List<Object> list = new ArrayList<Object>();
		for (String[] bank : BANKS) {
			for (int i = 0; i < PLACES.length; i++) {
				String name = bank[1] + PLACES[i][1];
				if (bank[0].equals(bankNo) && name.contains(keyword)) {
					list.add(Json.obj("bankNo", bankNo, "bankCode", bankNo + PLACES[i][0] + String.format("%05d", i + 1),
							"bankName", name));
				}
			}
		}
		return Reply.ok(Json.obj("bankList", list));
	}

	static Reply relieveAcct(Request r) {
		Store.User u = r.user();
		PayApi pay = of(r.store);
		Card c = pay.card(u.uuid, r.str("account"));
		if (c == null) {
			return Reply.fail(0, "没有该银行卡");
		}
		pay.cards.remove(c);
		return Reply.ok(Json.obj("msg", "解除绑定成功"));
	}

	/**
	 * Sets or replaces the pay password. Once the user has a card it takes the SMS code of his phone
	 * (securityCode; 5 when wrong or expired); the first card's password (BandCardActivity) comes before any card.
	 */
	static Reply setUserPayPass(Request r) {
		Store.User u = r.user();
		if (!r.has("payPass")) {
			return Reply.fail(0, "支付密码不能为空");
		}
		if (!cards(r.store, u).isEmpty() && r.store.checkCode(u.userCode, r.str("securityCode")) != 1) {
			return Reply.fail(5, "验证码错误");
		}
		u.payPass = r.str("payPass");
		return Reply.ok(Json.obj("msg", "设置成功"));
	}

	static Reply verifyPayPass(Request r) {
		Store.User u = r.user();
		if (u.payPass == null || !u.payPass.equals(r.str("payPass"))) {
			return Reply.fail(4, "原密码错误");
		}
		return Reply.ok(Json.obj("msg", "验证成功"));
	}

	/** The buyer pays an order waiting for payment (00, or 30/90 after a failed one) with a card of his. */
	static Reply doPay(Request r) {
		Store.User u = r.user();
		if (u.payPass == null || !u.payPass.equals(r.str("payPwd"))) {
			return Reply.fail(4, "支付密码错误");
		}
		Card c = of(r.store).card(u.uuid, r.str("account"));
		if (c == null) {
			return Reply.fail(0, "银行卡不可用");
		}
		OrderApi.Order o = OrderApi.order(r.store, r.str("orderId"));
		if (o == null || !u.uuid.equals(o.buyerId)) {
			return Reply.fail(0, "订单不存在");
		}
		if (!o.in("00", "30", "90")) {
			return Reply.fail(0, "订单不能付款");
		}
		o.orderStatus = "02";
		Data data = Data.of(r.store);
		data.bill(u.uuid, o.payment, "1");
		data.message(o.sellerId, "订单“" + o.productName + "”买家已付款，请尽快发货", "1");
		return Reply.ok(Json.obj("msg", "支付成功"));
	}
}
