// Backend stand-in (the app's server can't be had): publishing, editing and taking products off sale; recommended businesses; my releases and collections.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class SellApi {
	static void register(Backend b) {
		b.register("sell/publishproduct.html", SellApi::publish);
		b.register("sell/updateproduct.html", SellApi::update);
		b.register("sell/descendShelf.html", SellApi::descend);
		b.register("buy/recommendSj.html", SellApi::recommend);
		b.register("buy/release.html", SellApi::release);
		b.register("tfw/getProductByUserid.html", SellApi::collections);
	}

	/** The image parts are named in "img" ("img0,img1,..."); each is kept under upload/product/. */
	static Reply publish(Request r) {
		Store.User u = r.user();
		if (u == null) {
			return Reply.noLogin();
		}
		Data.Product p = new Data.Product();
		p.userId = u.uuid;
		String refused = fill(p, r);
		if (refused != null) {
			return Reply.fail(0, refused);
		}
		p.description = r.str("description");
		p.area = r.str("area");
		p.address = r.str("address");
		p.type = r.str("type");
		p.contact = r.str("contact");
		p.phone = r.str("phoneNumber");
		p.longitude = r.doubleOr("longitude", 0);
		p.latitude = r.doubleOr("latitude", 0);
		List<byte[]> images = new ArrayList<byte[]>();
		for (String name : r.has("img") ? r.str("img").split(",") : new String[0]) {
			Request.Part part = r.file(name.trim());
			if (part != null) {
				images.add(part.bytes);
			}
		}
		if (images.isEmpty()) {
			return Reply.fail(0, "至少有一张图片");
		}
		for (byte[] image : images) {
			p.images.add(r.store.keepFile("product", image));
		}
		p.surplus = p.amount;
		Data.of(r.store).products.add(p);
		return Reply.ok(Json.obj("uuid", p.uuid));
	}

	/** Owner only; fields sent empty keep their old values, and the stock still unsold follows the new amount. */
	static Reply update(Request r) {
		Store.User u = r.user();
		if (u == null) {
			return Reply.noLogin();
		}
		Data.Product p = Data.of(r.store).product(r.str("uuid"));
		if (p == null || !p.userId.equals(u.uuid)) {
			return Reply.fail(4, "没有这个商品");
		}
		Data.Product edited = new Data.Product();
		edited.unit = p.unit;
		String refused = fill(edited, r);
		if (refused != null) {
			return Reply.fail(0, refused);
		}
		int sold = p.amount - p.surplus;
		p.name = edited.name;
		p.price = edited.price;
		p.surplus = Math.max(0, edited.amount - sold);
		p.amount = edited.amount;
		p.unit = edited.unit;
		p.description = keep(r.str("description"), p.description);
		p.area = keep(r.str("area"), p.area);
		p.address = keep(r.str("address"), p.address);
		p.type = keep(r.str("type"), p.type);
		p.contact = keep(r.str("contact"), p.contact);
		p.phone = keep(r.str("phoneNumber"), p.phone);
		if (r.doubleOr("longitude", 0) != 0 || r.doubleOr("latitude", 0) != 0) {
			p.longitude = r.doubleOr("longitude", 0);
			p.latitude = r.doubleOr("latitude", 0);
		}
		return Reply.ok(Json.obj("uuid", p.uuid));
	}

	/** The app sends no token here; a product locked, or with an order not yet received or cancelled, stays on sale (code 4). */
	static Reply descend(Request r) {
		Data.Product p = Data.of(r.store).product(r.str("uuid"));
		if (p == null) {
			return Reply.fail(0, "无数据");
		}
		boolean locked = p.locked;
		for (OrderApi.Order o : OrderApi.of(r.store).orders) {
			locked |= o.productId.equals(p.uuid) && !"04 05 06 09".contains(String.valueOf(o.orderStatus));
		}
		if (locked) {
			return Reply.fail(4, "下架失败,商品被锁定！");
		}
		p.onSale = false;
		return Reply.ok(Json.obj("uuid", p.uuid));
	}

	/**
	 * Company users and users with products on sale, nearest the sent point first. A user without
	 * own coordinates stands where the newest of their products on sale does.
	 */
	static Reply recommend(Request r) {
		Data data = Data.of(r.store);
		double lng = r.doubleOr("longitude", 0), lat = r.doubleOr("latitude", 0);
		List<Object[]> found = new ArrayList<Object[]>();	// {km, row}
		for (Store.User u : r.store.users()) {
			Data.Product newest = null;
			for (Data.Product p : data.products) {
				if (p.onSale && p.userId.equals(u.uuid)) {
					newest = p;
				}
			}
			if (!"2".equals(u.type) && newest == null) {
				continue;
			}
			boolean own = u.longitude != 0 || u.latitude != 0 || newest == null;
			double km = Data.km(lng, lat, own ? u.longitude : newest.longitude, own ? u.latitude : newest.latitude);
			found.add(new Object[] { km, Json.obj("uuid", u.uuid, "name", u.name != null ? u.name : u.userCode,
					"phoneNumber", u.userCode, "area", u.area != null || newest == null ? u.area : newest.area,
					"distance", Math.round(km * 100) / 100.0) });
		}
		Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		List<Object> rows = new ArrayList<Object>();
		for (Object[] f : found) {
			rows.add(f[1]);
		}
		return page(rows, r.intOr("pageNo", 0), r.intOr("pageSize", 10), false);
	}

	/** My products on sale, newest first, as a bare array. */
	static Reply release(Request r) {
		Store.User u = r.user();
		if (u == null) {
			return Reply.noLogin();
		}
		List<Object> rows = new ArrayList<Object>();
		for (Data.Product p : Data.of(r.store).products) {
			if (p.onSale && p.userId.equals(u.uuid)) {
				rows.add(0, row(p));
			}
		}
		return page(rows, r.intOr("pageNo", 0), r.intOr("pageSize", 10), false);
	}

	/** The token user's collected products (proOrBuy 1) or buy requests (2), newest first, under "list". */
	static Reply collections(Request r) {
		Store.User u = r.user();
		if (u == null) {
			return Reply.noLogin();
		}
		Data data = Data.of(r.store);
		boolean buy = "2".equals(r.str("proOrBuy"));
		List<Object> rows = new ArrayList<Object>();
		for (Data.Collection c : data.collections) {
			if (!c.userId.equals(u.uuid) || !(buy ? "2" : "1").equals(c.proOrBuy)) {
				continue;
			}
			if (buy) {
				Data.BuyRequest b = data.buyRequest(c.targetId);
				if (b != null && b.onSale) {
					rows.add(0, Json.obj("uuid", b.uuid, "name", b.name, "area", b.area, "releaseTime", b.releaseTime,
							"distance", Math.round(Data.km(r.doubleOr("longitude", 0), r.doubleOr("latitude", 0),
									b.longitude, b.latitude) * 100) / 100.0));
				}
			} else {
				Data.Product p = data.product(c.targetId);
				if (p != null && p.onSale) {
					rows.add(0, row(p));
				}
			}
		}
		return page(rows, r.intOr("firstResult", 0), r.intOr("maxResult", 10), true);
	}

	/** Reads the required name, salePrice and amount, and the unit, into p; returns why it is refused, or null. */
	private static String fill(Data.Product p, Request r) {
		p.name = r.str("name");
		p.price = r.doubleOr("salePrice", -1);
		p.amount = r.intOr("amount", -1);
		p.unit = keep(r.str("unit"), p.unit != null ? p.unit : "吨");
		return p.name == null || p.price < 0 || p.amount < 0 ? "请将信息填写完整" : null;
	}

	private static String keep(String sent, String old) {
		return sent != null ? sent : old;
	}

	/** A product row of the lists (the keys ProductInfo reads). */
	static Map<String, Object> row(Data.Product p) {
		return Json.obj("uuid", p.uuid, "name", p.name, "salePrice", number(p.price), "amount", p.amount,
				"unit", p.unit, "area", p.area, "releaseTime", p.releaseTime, "img", p.images.isEmpty() ? null : p.images.get(0));
	}

	private static String number(double d) {
		return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
	}

	/** Page pageNo (0-based); an empty first page is code 0, later empty pages an empty list. */
	private static Reply page(List<Object> rows, int pageNo, int pageSize, boolean wrap) {
		int from = Math.max(0, pageNo) * Math.max(1, pageSize);
		if (rows.isEmpty() && from == 0) {
			return Reply.fail(0, "无数据");
		}
		List<Object> part = new ArrayList<Object>(rows.subList(Math.min(from, rows.size()), Math.min(from + Math.max(1, pageSize), rows.size())));
		return Reply.ok(wrap ? Json.obj("list", part) : part);
	}
}
