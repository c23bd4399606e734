// Backend stand-in (the app's server can't be had): the records that several endpoint groups share.
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Products, buy requests, collections, evaluations, messages and bills; kept in the store, under its lock. */
public class Data {
	public static class Product {
		public String uuid = UUID.randomUUID().toString();
		public String userId, name, description, area, address, type, unit, contact, phone;
		public double longitude, latitude, price;
		public int amount, surplus;
		public List<String> images = new ArrayList<String>();	// paths under upload/
		public String releaseTime = now();
		public boolean onSale = true;

		/** The first picture, the one lists show, or null. */
		String img() {
			return images.isEmpty() ? null : images.get(0);
		}
	}

	public static class BuyRequest {
		public String uuid = UUID.randomUUID().toString();
		public String userId, name, address, remark, contact, phone, area;
		public double longitude, latitude;
		public String releaseTime = now();
		public boolean onSale = true;
	}

	/** proOrBuy "1" a product, "2" a buy request. */
	public static class Collection {
		public String userId, targetId, proOrBuy;
	}

	public static class Evaluation {
		public String orderId, productId, sellerId, buyerId, buyerName, content;
		public int star;
		public String time = now();
	}

	/** type "1" an order message; buyOrSell "0" for the buyer, "1" for the seller. */
	public static class Message {
		public String uuid = UUID.randomUUID().toString();
		public String userId, content, type, buyOrSell;
		public String time = now();
		public boolean looked;
	}

	/** flag "0" money in, "1" money out. */
	public static class Bill {
		public String userId, flag;
		public double amount;
		public String time = now();
	}

	public final List<Product> products = new ArrayList<Product>();
	public final List<BuyRequest> buyRequests = new ArrayList<BuyRequest>();
	public final List<Collection> collections = new ArrayList<Collection>();
	public final List<Evaluation> evaluations = new ArrayList<Evaluation>();
	public final List<Message> messages = new ArrayList<Message>();
	public final List<Bill> bills = new ArrayList<Bill>();

	public static Data of(Store store) {
		return store.part(Data.class, Data::new);
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public Product product(String uuid) {
		for (Product p : products) {
			if (p.uuid.equals(uuid)) {
				return p;
			}
		}
		return null;
	}

	public BuyRequest buyRequest(String uuid) {
		for (BuyRequest b : buyRequests) {
			if (b.uuid.equals(uuid)) {
				return b;
			}
		}
		return null;
	}

	public boolean collected(String userId, String targetId) {
		for (Collection c : collections) {
			if (c.userId.equals(userId) && c.targetId.equals(targetId)) {
				return true;
			}
		}
		return false;
	}

	public void message(String userId, String content, String buyOrSell) {
		Message m = new Message();
		m.userId = userId;
		m.content = content;
		m.type = "1";
		m.buyOrSell = buyOrSell;
		messages.add(m);
	}

	public void bill(String userId, double amount, String flag) {
		Bill b = new Bill();
		b.userId = userId;
		b.amount = amount;
		b.flag = flag;
		bills.add(b);
	}

	/** The mean star of the seller's evaluations to one decimal, or null when there are none. */
	public String stars(String sellerId) {
		int stars = 0, n = 0;
		for (Evaluation e : evaluations) {
			if (sellerId.equals(e.sellerId)) {
				stars += e.star;
				n++;
			}
		}
		return n == 0 ? null : String.valueOf(Math.round(stars * 10.0 / n) / 10.0);
	}

	/** Whether text holds part. */
	static boolean has(String text, String part) {
		return text != null && text.contains(part);
	}

	/** An amount as the screens show it: 12 for 12.0. */
	static String number(double d) {
		return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
	}

	/** A distance in km as the lists show it, two decimals. */
	static String distance(double km) {
		return String.format(Locale.US, "%.2f", km);
	}

	/** Kilometres between two points (haversine). */
	public static double km(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
