// Backend stand-in (the app's server can't be had): buy requests - list by position, detail, post, edit, take down, mine.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class BuyApi {
	static void register(Backend b) {
		b.register("tfw/searchBuyInfoByjw.html", BuyApi::list);
		b.register("tfw/searchBuyInfoById.html", BuyApi::detail);
		b.register("tfw/addBuyInfo.html", BuyApi::add);
		b.register("tfw/updateBuyInfo.html", BuyApi::update);
		b.register("tfw/delBuyInfo.html", BuyApi::takeDown);
		b.register("tfw/searchBuyInfoByUserId.html", BuyApi::mine);
	}

	/**
	 * Requests on sale, nearest first from longitude/latitude, filtered by keyWord (title or description),
	 * area (city or district text, in the area or the address) and mindistance..maxdistance km;
	 * firstResult is a page index. Always {list}, possibly empty.
	 */
	static Reply list(Request r) {
		final double lng = r.doubleOr("longitude", 0), lat = r.doubleOr("latitude", 0);
		String key = r.trimmed("keyWord"), area = r.trimmed("area");
		double min = r.doubleOr("mindistance", 0), max = r.doubleOr("maxdistance", Double.MAX_VALUE);
		List<Data.BuyRequest> found = new ArrayList<Data.BuyRequest>();
		for (Data.BuyRequest b : Data.of(r.store).buyRequests) {
			double km = Data.km(lng, lat, b.longitude, b.latitude);
			if (b.onSale && (key.isEmpty() || Data.has(b.name, key) || Data.has(b.remark, key))
					&& (area.isEmpty() || Data.has(b.area, area) || Data.has(b.address, area)) && km >= min && km <= max) {
				found.add(b);
			}
		}
		Collections.sort(found, Comparator.comparingDouble(b -> Data.km(lng, lat, b.longitude, b.latitude)));
		List<Object> rows = new ArrayList<Object>();
		for (Data.BuyRequest b : r.page(found, "firstResult", "maxResults")) {
			rows.add(Json.obj("businessid", b.uuid, "businessbuyname", b.name, "area", text(b.area),
					"businessdistance", Data.distance(Data.km(lng, lat, b.longitude, b.latitude)), "releaseTime", b.releaseTime));
		}
		return Reply.ok(Json.obj("list", rows));
	}

	/** A request on sale with the viewer's collection state and the owner's mean evaluation star. */
	static Reply detail(Request r) {
		Data data = Data.of(r.store);
		Data.BuyRequest b = data.buyRequest(r.str("businessid"));
		if (b == null || !b.onSale) {
			return Reply.fail(0, "求购信息已下架！");
		}
		Store.User viewer = r.viewer();
		Map<String, Object> o = Json.obj("businessid", b.uuid, "businessbuyname", b.name, "businessaddr", text(b.address),
				"area", text(b.area), "description", b.remark, "contact", b.contact, "phone", b.phone,
				"isCollection", viewer != null && data.collected(viewer.uuid, b.uuid) ? "1" : "0", "userid", b.userId,
				"releaseTime", b.releaseTime);
		String stars = data.stars(b.userId);
		if (stars != null) {
			o.put("userAss", stars);
		}
		return Reply.ok(o);
	}

	static Reply add(Request r) {
		Store.User u = r.user();
		if (!complete(r)) {
			return Reply.fail(0, "请将信息填写完整");
		}
		Data.BuyRequest b = new Data.BuyRequest();
		b.userId = u.uuid;
		fill(r, b);
		b.longitude = r.doubleOr("longitude", 0);
		b.latitude = r.doubleOr("latitude", 0);
		Data.of(r.store).buyRequests.add(b);
		return Reply.ok(Json.obj("businessid", b.uuid));
	}

	/** The owner's edit: the fields sent replace the old ones, the area too. */
	static Reply update(Request r) {
		Data.BuyRequest b = own(r);
		if (b == null) {
			return Reply.fail(0, "无此求购信息");
		}
		if (!complete(r)) {
			return Reply.fail(0, "请将信息填写完整");
		}
		fill(r, b);
		return Reply.ok(Json.obj("businessid", b.uuid));
	}

	static Reply takeDown(Request r) {
		Data.BuyRequest b = own(r);
		if (b == null) {
			return Reply.fail(0, "无此求购信息");
		}
		b.onSale = false;
		return Reply.ok(Json.obj("msg", "已成功下架"));
	}

	/** The user's requests on sale, newest first, pageNo/pageSize; an empty later page is code 1. */
	static Reply mine(Request r) {
		Store.User u = r.user();
		List<Object> rows = new ArrayList<Object>();
		for (Data.BuyRequest b : Data.of(r.store).buyRequests) {
			if (b.onSale && b.userId.equals(u.uuid)) {
				rows.add(0, row(b, r));
			}
		}
		return Reply.page(r, rows, "pageNo", "pageSize", "list");
	}

	/** A row of my requests and my collected ones, the distance from the sent longitude/latitude. */
	static Map<String, Object> row(Data.BuyRequest b, Request r) {
		return Json.obj("uuid", b.uuid, "name", b.name, "area", text(b.area), "releaseTime", b.releaseTime, "distance",
				Data.distance(Data.km(r.doubleOr("longitude", 0), r.doubleOr("latitude", 0), b.longitude, b.latitude)));
	}

	/** The token user's request on sale named by businessid, or null. */
	private static Data.BuyRequest own(Request r) {
		Store.User u = r.user();
		Data.BuyRequest b = Data.of(r.store).buyRequest(r.str("businessid"));
		return b == null || !b.onSale || !b.userId.equals(u.uuid) ? null : b;
	}

	/** The fields the screen requires. */
	private static boolean complete(Request r) {
		return r.has("productname") && r.has("productcontact") && r.has("productphone");
	}

	private static void fill(Request r, Data.BuyRequest b) {
		b.name = r.str("productname");
		b.address = r.str("productaddr");
		b.remark = r.str("productremark");
		b.contact = r.str("productcontact");
		b.phone = r.str("productphone");
		b.area = r.str("area");
	}

	/** Text the screens show as is: none is "" (a null would read "null"). */
	private static String text(String s) {
		return s == null ? "" : s;
	}
}
