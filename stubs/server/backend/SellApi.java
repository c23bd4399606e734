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
		if (!complete(r)) {
			return Reply.fail(0, "请将信息填写完整");
		}
		List<byte[]> images = new ArrayList<byte[]>();
		for (String name : r.trimmed("img").split(",")) {
			byte[] image = r.file(name.trim());
			if (image != null) {
				images.add(image);
			}
		}
		if (images.isEmpty()) {
			return Reply.fail(0, "至少有一张图片");
		}
		Data.Product p = new Data.Product();
		p.userId = u.uuid;
		fill(p, r);
		for (byte[] image : images) {
			p.images.add(r.store.keepFile("product", image));
		}
		Data.of(r.store).products.add(p);
		return Reply.ok(Json.obj("uuid", p.uuid));
	}

	/** Owner only. */
	static Reply update(Request r) {
		Store.User u = r.user();
		Data.Product p = Data.of(r.store).product(r.str("uuid"));
		if (p == null || !p.userId.equals(u.uuid)) {
			return Reply.fail(4, "没有这个商品");
		}
		if (!complete(r)) {
			return Reply.fail(0, "请将信息填写完整");
		}
		fill(p, r);
		return Reply.ok(Json.obj("uuid", p.uuid));
	}

	/** The app sends no token here; a product with an order not yet received or cancelled stays on sale (code 4). */
	static Reply descend(Request r) {
		Data.Product p = Data.of(r.store).product(r.str("uuid"));
		if (p == null) {
			return Reply.fail(0, "无数据");
		}
		for (OrderApi.Order o : OrderApi.of(r.store).orders) {
			if (o.productId.equals(p.uuid) && !o.in("04", "05", "06", "09")) {
				return Reply.fail(4, "下架失败,商品被锁定！");
			}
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
			found.add(new Object[] { km, Json.obj("uuid", u.uuid, "name", u.shownName(), "phoneNumber", u.userCode,
					"area", u.area != null || newest == null ? u.area : newest.area, "distance", Data.distance(km)) });
		}
		Collections.sort(found, (a, b) -> Double.compare((Double) a[0], (Double) b[0]));
		List<Object> rows = new ArrayList<Object>();
		for (Object[] f : found) {
			rows.add(f[1]);
		}
		return Reply.page(r, rows, "pageNo", "pageSize", null);
	}

	/** My products on sale, newest first, as a bare array. */
	static Reply release(Request r) {
		Store.User u = r.user();
		List<Object> rows = new ArrayList<Object>();
		for (Data.Product p : Data.of(r.store).products) {
			if (p.onSale && p.userId.equals(u.uuid)) {
				rows.add(0, row(p));
			}
		}
		return Reply.page(r, rows, "pageNo", "pageSize", null);
	}

	/** The token user's collected products (proOrBuy 1) or buy requests (2), newest first, under "list". */
	static Reply collections(Request r) {
		Store.User u = r.user();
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
					rows.add(0, BuyApi.row(b, r));
				}
			} else {
				Data.Product p = data.product(c.targetId);
				if (p != null && p.onSale) {
					rows.add(0, row(p));
				}
			}
		}
		return Reply.page(r, rows, "firstResult", "maxResult", "list");
	}

	/** The fields the screens require. */
	private static boolean complete(Request r) {
		return r.has("name") && r.doubleOr("salePrice", -1) >= 0 && r.intOr("amount", -1) >= 0;
	}

	/**
	 * The form into p: the address is kept as sent (the screens may leave it empty), other fields sent
	 * empty keep their values (a new product's unit is 吨), a point is kept only when sent, and the
	 * stock still unsold follows the new amount.
	 */
	private static void fill(Data.Product p, Request r) {
		int sold = p.amount - p.surplus;
		p.name = r.str("name");
		p.price = r.doubleOr("salePrice", -1);
		p.amount = r.intOr("amount", -1);
		p.surplus = Math.max(0, p.amount - sold);
		p.unit = keep(r.str("unit"), p.unit != null ? p.unit : "吨");
		p.description = keep(r.str("description"), p.description);
		p.area = keep(r.str("area"), p.area);
		p.address = keep(r.str("address"), "");
		p.type = keep(r.str("type"), p.type);
		p.contact = keep(r.str("contact"), p.contact);
		p.phone = keep(r.str("phoneNumber"), p.phone);
		if (r.doubleOr("longitude", 0) != 0 || r.doubleOr("latitude", 0) != 0) {
			p.longitude = r.doubleOr("longitude", 0);
			p.latitude = r.doubleOr("latitude", 0);
		}
	}

	private static String keep(String sent, String old) {
		return sent != null ? sent : old;
	}

	/** A product row of the lists (the keys ProductInfo reads). */
	static Map<String, Object> row(Data.Product p) {
		return Json.obj("uuid", p.uuid, "name", p.name, "salePrice", Data.number(p.price), "amount", p.amount,
				"unit", p.unit, "area", p.area, "releaseTime", p.releaseTime, "img", p.img());
	}
}
