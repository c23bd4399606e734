// Backend stand-in (the app's server can't be had): the product list and search, a product's detail and comments, collecting.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ProductApi {
	static void register(Backend b) {
		b.register("buy/searchproduct.html", ProductApi::search);
		b.register("buy/searchproductbyuuid.html", ProductApi::detail);
		b.register("tfw/myCollection.html", ProductApi::collect);
		b.register("tfw/cancelCollection.html", ProductApi::cancelCollect);
		b.register("pc/assessDetails.html", ProductApi::comments);
	}

	/**
	 * Products on sale, newest first: in the city or district generalizeCityName (found in the area
	 * or address text), of the type or a child of it, with the keyword in the name or description,
	 * and from mindistance to maxdistance km of longitude/latitude. Always an array (the screens
	 * replace their rows only with an array), empty past the last page.
	 */
	static Reply search(Request r) {
		String place = r.trimmed("generalizeCityName");
		String type = r.str("type"), keyword = r.str("keyword");
		boolean band = r.has("maxdistance");
		List<Object> rows = new ArrayList<Object>();
		List<Data.Product> products = Data.of(r.store).products;
		for (int i = products.size() - 1; i >= 0; i--) {
			Data.Product p = products.get(i);
			if (!p.onSale || !(place.isEmpty() || Data.has(p.area, place) || Data.has(p.address, place))
					|| type != null && !CatalogApi.within(p.type, type)
					|| keyword != null && !Data.has(p.name, keyword) && !Data.has(p.description, keyword)) {
				continue;
			}
			double km = Data.km(r.doubleOr("longitude", 0), r.doubleOr("latitude", 0), p.longitude, p.latitude);
			if (band && (km < r.doubleOr("mindistance", 0) || km > r.doubleOr("maxdistance", 0))) {
				continue;
			}
			rows.add(SellApi.row(p));
		}
		return Reply.ok(r.page(rows, "pageNo", "pageSize"));
	}

	/** One product with its pictures (a path ending .mp4 as a video), the seller's average star and whether the token's user collected it. */
	static Reply detail(Request r) {
		Data data = Data.of(r.store);
		Data.Product p = data.product(r.str("uuid"));
		if (p == null) {
			return Reply.fail(0, "无数据");
		}
		Store.User viewer = r.viewer(), seller = r.store.userById(p.userId);
		String stars = data.stars(p.userId);
		List<Object> images = new ArrayList<Object>();
		for (String path : p.images) {
			images.add(Json.obj("content", path, "type", path.endsWith(".mp4") ? "video/mp4" : "image/jpeg"));
		}
		Map<String, Object> m = SellApi.row(p);
		m.put("img", images);
		m.put("isCollection", viewer != null && data.collected(viewer.uuid, p.uuid) ? 1 : 0);
		m.put("address", p.address);
		m.put("description", p.description);
		m.put("typeName", CatalogApi.name(p.type));
		m.put("phoneNumber", p.phone != null || seller == null ? p.phone : seller.userCode);
		m.put("contact", p.contact);
		m.put("surplus", p.onSale ? p.surplus : 0);
		m.put("userId", p.userId);
		m.put("userAss", stars != null ? stars : "0.0");
		return Reply.ok(m);
	}

	/** proOrBuy "1" a product, "2" a buy request; collecting twice keeps one row. */
	static Reply collect(Request r) {
		Store.User u = r.user();
		Data data = Data.of(r.store);
		String id = r.str("productid");
		boolean buy = "2".equals(r.str("proOrBuy"));
		if (id == null || (buy ? data.buyRequest(id) == null : data.product(id) == null)) {
			return Reply.fail(0, "无数据");
		}
		if (!data.collected(u.uuid, id)) {
			Data.Collection c = new Data.Collection();
			c.userId = u.uuid;
			c.targetId = id;
			c.proOrBuy = buy ? "2" : "1";
			data.collections.add(c);
		}
		return Reply.ok(Json.obj("msg", "收藏成功"));
	}

	/** Drops the user's collection of productid, of the kind proOrBuy names or (when not sent) of either kind. */
	static Reply cancelCollect(Request r) {
		Store.User u = r.user();
		String id = r.str("productid"), kind = r.str("proOrBuy");
		if (id == null) {
			return Reply.fail(0, "无数据");
		}
		Data.of(r.store).collections.removeIf(c -> c.userId.equals(u.uuid) && c.targetId.equals(id)
				&& (kind == null || kind.equals(c.proOrBuy)));
		return Reply.ok(Json.obj("msg", "已取消"));
	}

	/** The evaluations of productId, newest first, a page of them. */
	static Reply comments(Request r) {
		List<Object> rows = new ArrayList<Object>();
		List<Data.Evaluation> all = Data.of(r.store).evaluations;
		for (int i = all.size() - 1; i >= 0; i--) {
			Data.Evaluation e = all.get(i);
			if (e.productId != null && e.productId.equals(r.str("productId"))) {
				rows.add(Json.obj("content", e.content, "assessTime", e.time));
			}
		}
		return Reply.ok(r.page(rows, "pageNo", "pageSize"));
	}
}
