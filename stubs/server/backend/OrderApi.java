// Backend stand-in (the app's server can't be had): orders, their states, evaluations and mailing addresses.
package backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Order states: online 00 (unpaid) -> 02 (paid, buy/doPay.html) -> 03 (shipped) -> 05 (received) -> 06
 * (evaluated); offline orders start at 03. Cancelling (00, 02, 30, 90, and 03 when offline) gives 04 and
 * puts the stock back.
 */
public final class OrderApi {
	public static class Order {
		public String uuid = UUID.randomUUID().toString();
		public String buyerId, sellerId, productId;
		public String productName, unit, img;			// product as bought
		public double price, payment;					// unit price, total
		public int amount;								// quantity
		public String payFlag, receivingWay;			// receivingWay "1" offline, "2" online
		public String receiver, receiverPhone, receiverAdd;
		public String orderStatus;
		public String createTime = Data.now();
		public String logistics, logisticssinglenumber;
		public String cancelTime, cancelUser, cancelReason;

		/** Whether the order is in one of these states. */
		boolean in(String... states) {
			return Arrays.asList(states).contains(orderStatus);
		}
	}

	public static class Address {
		public String uuid = UUID.randomUUID().toString();
		public String userId, name, phoneNum, area, address, postalcode;
	}

	final List<Order> orders = new ArrayList<Order>();
	final List<Address> addresses = new ArrayList<Address>();

	static OrderApi of(Store store) {
		return store.part(OrderApi.class, OrderApi::new);
	}

	/** The order of that uuid, or null. */
	static Order order(Store store, String uuid) {
		for (Order o : of(store).orders) {
			if (o.uuid.equals(uuid)) {
				return o;
			}
		}
		return null;
	}

	/** A new order of amount of p for the buyer, taking the stock: online it waits for payment (00), offline it starts at 03. */
	public static Order place(Store store, Store.User buyer, Data.Product p, int amount, boolean online) {
		synchronized (store) {
			p.surplus -= amount;
			Order o = new Order();
			o.buyerId = buyer.uuid;
			o.sellerId = p.userId;
			o.productId = p.uuid;
			o.productName = p.name;
			o.unit = p.unit;
			o.img = p.img();
			o.price = p.price;
			o.amount = amount;
			o.payment = p.price * amount;
			o.payFlag = online ? "2" : "3";
			o.receivingWay = online ? "2" : "1";
			o.orderStatus = online ? "00" : "03";
			of(store).orders.add(o);
			Data.of(store).message(o.sellerId, "您的商品“" + o.productName + "”有新订单，数量" + amount, "1");
			return o;
		}
	}

	static void register(Backend b) {
		b.register("buy/buyitnow.html", OrderApi::buyitnow);
		b.register("buy/cancelorder.html", OrderApi::cancelorder);
		b.register("buy/courierInfo.html", OrderApi::courierInfo);
		b.register("pc/harvest.html", OrderApi::harvest);
		b.register("pc/findmyordersaspayer.html", r -> list(r, true));
		b.register("pc/findmyordersasseller.html", r -> list(r, false));
		b.register("pc/findmyordersbyuuid.html", OrderApi::findmyordersbyuuid);
		b.register("pc/assessProduct.html", OrderApi::assessProduct);
		b.register("pc/assessProductList.html", OrderApi::assessProductList);
		b.register("set/mailingAddressList.html", OrderApi::mailingAddressList);
		b.register("set/setMailingAddress.html", OrderApi::setMailingAddress);
	}

	/** seller is the JSON text of {productId, amount, ...} (or one such object in an array). */
	@SuppressWarnings("unchecked")
	static Reply buyitnow(Request r) {
		Store.User u = r.user();
		Object seller = r.has("seller") ? Json.parse(r.str("seller")) : null;
		if (seller instanceof List && !((List<Object>) seller).isEmpty()) {
			seller = ((List<Object>) seller).get(0);
		}
		if (!(seller instanceof Map)) {
			return Reply.fail(0, "没有商品");
		}
		Map<String, Object> item = (Map<String, Object>) seller;
		Data.Product p = Data.of(r.store).product(String.valueOf(item.get("productId")));
		int amount;
		try {
			amount = (int) Double.parseDouble(String.valueOf(item.get("amount")));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (p == null || !p.onSale || amount < 1 || amount > p.surplus) {
			return Reply.fail(9, "没有库存");
		}
		Order o = place(r.store, u, p, amount, "2".equals(r.str("receivingWay")));
		o.payFlag = r.has("payflag") ? r.str("payflag") : o.payFlag;
		o.receiver = r.str("receiver");
		o.receiverPhone = r.str("receiverPhone");
		o.receiverAdd = r.str("receiverAdd");
		return Reply.ok(Json.obj("orderid", o.uuid));
	}

	/** Either party; refused (0) once shipped online or received, 4 when already cancelled. */
	static Reply cancelorder(Request r) {
		Store.User u = r.user();
		Order o = order(r.store, r.str("orderid"));
		if (o == null || !(u.uuid.equals(o.buyerId) || u.uuid.equals(o.sellerId))) {
			return Reply.fail(0, "订单不存在");
		}
		if (o.in("04", "09")) {
			return Reply.fail(4, "订单已取消");
		}
		boolean paid = o.in("02", "20");
		if (!(paid || o.in("00", "30", "90") || o.in("03") && "1".equals(o.receivingWay))) {
			return Reply.fail(0, "已收货无法取消");
		}
		o.orderStatus = "04";
		o.cancelTime = Data.now();
		o.cancelUser = u.uuid;
		o.cancelReason = r.str("reason");
		Data data = Data.of(r.store);
		Data.Product p = data.product(o.productId);
		if (p != null) {
			p.surplus += o.amount;
		}
		if (paid) {
			data.bill(o.buyerId, o.payment, "0");
		}
		boolean byBuyer = u.uuid.equals(o.buyerId);
		data.message(byBuyer ? o.sellerId : o.buyerId, "订单“" + o.productName + "”已被" + (byBuyer ? "买家" : "卖家")
				+ "取消" + (paid ? "，货款已退回" : ""), byBuyer ? "1" : "0");
		return Reply.ok(Json.obj("msg", "已取消"));
	}

	/** The seller ships a paid order. */
	static Reply courierInfo(Request r) {
		Store.User u = r.user();
		Order o = order(r.store, r.str("payOrderId"));
		if (o == null || !u.uuid.equals(o.sellerId) || !r.has("courierId") || !o.in("02", "20")) {
			return Reply.fail(0, "不能发货");
		}
		o.orderStatus = "03";
		o.logistics = r.str("courierCompany");
		o.logisticssinglenumber = r.str("courierId");
		Data.of(r.store).message(o.buyerId, "订单“" + o.productName + "”已发货，" + (o.logistics == null ? "" : o.logistics)
				+ "单号" + o.logisticssinglenumber, "0");
		return Reply.ok(Json.obj("msg", "已发货"));
	}

	/** The buyer confirms receipt; the seller is paid for an online order. */
	static Reply harvest(Request r) {
		Store.User u = r.user();
		Order o = order(r.store, r.str("payOderId"));
		if (o != null && u.uuid.equals(o.buyerId) && o.in("04", "09")) {
			return Reply.fail(4, "订单已取消，不能确认收货");
		}
		if (o == null || !u.uuid.equals(o.buyerId) || !o.in("03")) {
			return Reply.fail(0, "操作失败");
		}
		o.orderStatus = "05";
		Data data = Data.of(r.store);
		if ("2".equals(o.receivingWay)) {
			data.bill(o.sellerId, o.payment, "0");
		}
		data.message(o.sellerId, "订单“" + o.productName + "”买家已确认收货", "1");
		return Reply.ok(Json.obj("msg", "已收货"));
	}

	static Reply list(Request r, boolean asBuyer) {
		Store.User u = r.user();
		List<Object> rows = new ArrayList<Object>();
		List<Order> all = of(r.store).orders;
		for (int i = all.size() - 1; i >= 0; i--) {
			Order o = all.get(i);
			if (u.uuid.equals(asBuyer ? o.buyerId : o.sellerId)) {
				rows.add(json(r.store, o, !asBuyer));
			}
		}
		return Reply.page(r, rows, "pageNo", "pageSize", null);
	}

	static Reply findmyordersbyuuid(Request r) {
		Store.User u = r.user();
		Order o = order(r.store, r.str("uuid"));
		if (o == null || !(u.uuid.equals(o.buyerId) || u.uuid.equals(o.sellerId))) {
			return Reply.fail(0, "无数据");
		}
		return Reply.ok(json(r.store, o, true));
	}

	/** The buyer evaluates a received order; the product's comments and the seller's stars come from it. */
	static Reply assessProduct(Request r) {
		Store.User u = r.user();
		Order o = order(r.store, r.str("payOrderId"));
		if (o == null || !u.uuid.equals(o.buyerId) || !o.in("05") || !r.has("content")) {
			return Reply.fail(0, "无数据");
		}
		o.orderStatus = "06";
		Data.Evaluation e = new Data.Evaluation();
		e.orderId = o.uuid;
		e.productId = o.productId;
		e.sellerId = o.sellerId;
		e.buyerId = u.uuid;
		e.buyerName = u.shownName();
		e.star = Math.max(0, Math.min(5, r.intOr("star", 0)));
		e.content = r.str("content");
		Data data = Data.of(r.store);
		data.evaluations.add(e);
		data.message(o.sellerId, "订单“" + o.productName + "”买家已评价：" + e.star + "星", "1");
		return Reply.ok(Json.obj("msg", "评价成功"));
	}

	/** The user's products that buyers evaluated, each with its average stars and its evaluations, newest first. */
	static Reply assessProductList(Request r) {
		Store.User u = r.user();
		Data data = Data.of(r.store);
		List<Object> rows = new ArrayList<Object>();
		List<String> seen = new ArrayList<String>();
		for (int i = data.evaluations.size() - 1; i >= 0; i--) {
			Data.Evaluation first = data.evaluations.get(i);
			if (!u.uuid.equals(first.sellerId) || seen.contains(first.productId)) {
				continue;
			}
			seen.add(first.productId);
			Order bought = order(r.store, first.orderId);
			List<Object> evaluations = new ArrayList<Object>();
			int stars = 0;
			for (int j = data.evaluations.size() - 1; j >= 0; j--) {
				Data.Evaluation e = data.evaluations.get(j);
				if (e.productId.equals(first.productId)) {
					evaluations.add(Json.obj("content", e.content, "userName", e.buyerName, "assessTime", e.time));
					stars += e.star;
				}
			}
			rows.add(Json.obj("uuid", first.productId, "name", bought.productName, "salePrice", Data.number(bought.price),
					"unit", bought.unit, "img", bought.img, "rating", Data.number((double) stars / evaluations.size()),
					"evaluations", evaluations));
		}
		return Reply.page(r, rows, "pageNo", "pageSize", null);
	}

	static Reply mailingAddressList(Request r) {
		Store.User u = r.user();
		List<Object> rows = new ArrayList<Object>();
		for (Address a : of(r.store).addresses) {
			if (a.userId.equals(u.uuid)) {
				rows.add(Json.obj("uuid", a.uuid, "name", a.name, "phoneNum", a.phoneNum, "area", a.area,
						"address", a.address, "postalcode", a.postalcode));
			}
		}
		return Reply.ok(rows);
	}

	static Reply setMailingAddress(Request r) {
		Store.User u = r.user();
		Address a = new Address();
		a.userId = u.uuid;
		a.name = r.str("name");
		a.phoneNum = r.str("phoneNum");
		a.area = r.str("area");
		a.address = r.str("address");
		a.postalcode = r.str("postalcode");
		if (a.name == null || a.phoneNum == null || a.area == null || a.address == null) {
			return Reply.fail(0, "请将地址填写完整");
		}
		of(r.store).addresses.add(a);
		return Reply.ok(Json.obj("uuid", a.uuid));
	}

	/**
	 * The keys OrderInfo.formatAttr reads, with the flat product keys. The buyer's list leaves out the
	 * receiver, so its rows show the seller's phone; the others always carry a receiver phone.
	 */
	private static Map<String, Object> json(Store store, Order o, boolean withReceiver) {
		Store.User seller = store.userById(o.sellerId), buyer = store.userById(o.buyerId);
		Map<String, Object> m = Json.obj("uuid", o.uuid, "sellerId", o.sellerId, "sellerName", seller == null ? null : seller.shownName(),
				"sellerPhone", seller == null ? null : seller.userCode, "payFlag", o.payFlag, "payment", Data.number(o.payment),
				"productName", o.productName, "productId", o.productId, "salePrice", Data.number(o.price), "img", o.img,
				"unit", o.unit, "createTime", o.createTime, "amount", String.valueOf(o.amount), "orderStatus", o.orderStatus,
				"cancelTime", o.cancelTime, "cancelReason", o.cancelReason, "cancelUser", o.cancelUser,
				"logistics", o.logistics, "logisticssinglenumber", o.logisticssinglenumber, "receivingWay", o.receivingWay);
		if (withReceiver) {
			m.put("receiver", o.receiver != null ? o.receiver : buyer == null ? null : buyer.shownName());
			m.put("receiverPhone", o.receiverPhone != null ? o.receiverPhone : buyer == null ? "" : buyer.userCode);
			m.put("receiverAdd", o.receiverAdd);
		}
		return m;
	}

}
