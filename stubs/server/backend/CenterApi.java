// Backend stand-in (the app's server can't be had): personal centre - profile, password and phone change, feedback, messages, bills.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CenterApi {
	/** Feedback as sent: {userId (or null), content, contact, time}. */
	static final class Feedback {
		final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	}

	static void register(Backend b) {
		b.register("pc/personalCenter.html", CenterApi::personalCenter);
		b.register("pc/modifyPwd.html", CenterApi::modifyPwd);
		b.register("pc/modifyPhone.html", CenterApi::modifyPhone);
		b.register("set/userFeedback.html", CenterApi::userFeedback);
		b.register("tfw/centerMsg.html", CenterApi::centerMsg);
		b.register("tfw/lookMessage.html", CenterApi::lookMessage);
		b.register("pc/userBill.html", CenterApi::userBill);
	}

	/** The feedback kept so far (tests read it through here). */
	public static List<Map<String, Object>> feedback(Store store) {
		synchronized (store) {
			return new ArrayList<Map<String, Object>>(store.part(Feedback.class, Feedback::new).items);
		}
	}

	static Reply personalCenter(Request r) {
		return Reply.ok(r.user().info());
	}

	/** 4 = wrong old password; success ends every session of the user. */
	static Reply modifyPwd(Request r) {
		Store.User u = r.user();
		String newPwd = r.str("newPwd");
		if (!u.pwd.equals(r.str("pwd"))) {
			return Reply.fail(4, "原密码错误");
		}
		if (newPwd == null) {
			return Reply.fail(2, "新密码不能为空");
		}
		u.pwd = newPwd;
		r.store.dropTokens(u);
		return Reply.ok(Json.obj("msg", "修改成功"));
	}

	/** 4 = the number is taken (or its code expired), 5 = wrong code for the new number. */
	static Reply modifyPhone(Request r) {
		Store.User u = r.user();
		String phone = r.str("userCode");
		if (phone == null) {
			return Reply.fail(0, "请输入手机号码");
		}
		Store.User other = r.store.user(phone);
		if (other != null && other != u) {
			return Reply.fail(4, "手机号已存在");
		}
		Reply refused = AccountApi.checkCode(r, phone);
		if (refused != null) {
			return refused;
		}
		u.userCode = phone;
		r.store.dropTokens(u);
		return Reply.ok(Json.obj("msg", "修改成功"));
	}

	/** A token is not needed, but one that names nobody is refused. */
	static Reply userFeedback(Request r) {
		Store.User u = r.has("token") ? r.user() : null;
		r.store.part(Feedback.class, Feedback::new).items.add(Json.obj("userId", u == null ? null : u.uuid,
				"content", r.str("content"), "contact", r.str("contact"), "time", Data.now()));
		return Reply.ok(Json.obj("msg", "已成功提交"));
	}

	/** The user's messages, newest first; 0 when there are none. */
	static Reply centerMsg(Request r) {
		Store.User u = r.user();
		List<Object> rows = new ArrayList<Object>();
		for (Data.Message m : Data.of(r.store).messages) {
			if (u.uuid.equals(m.userId)) {
				rows.add(Json.obj("messageid", m.uuid, "messagetex", m.content, "messagetype", m.type,
						"messagetime", m.time, "messageislook", m.looked ? "1" : "0", "buyOrSell", m.buyOrSell));
			}
		}
		Collections.reverse(rows);
		return Reply.rows(rows);
	}

	static Reply lookMessage(Request r) {
		Store.User u = r.user();
		for (Data.Message m : Data.of(r.store).messages) {
			if (m.uuid.equals(r.str("uuid")) && u.uuid.equals(m.userId)) {
				m.looked = true;
				return Reply.ok(Json.obj("msg", "已读"));
			}
		}
		return Reply.fail(0, "无数据");
	}

	/** Bills between the dates (inclusive) of flag 0 in, 1 out or 2 all, newest first, one page. */
	static Reply userBill(Request r) {
		Store.User u = r.user();
		String start = day(r.str("startTime")), end = day(r.str("endTime")), flag = r.str("flag");
		List<Object> rows = new ArrayList<Object>();
		for (Data.Bill b : Data.of(r.store).bills) {
			String d = b.time.substring(0, 10);
			if (u.uuid.equals(b.userId) && (start == null || d.compareTo(start) >= 0)
					&& (end == null || d.compareTo(end) <= 0)
					&& (flag == null || "2".equals(flag) || flag.equals(b.flag))) {
				rows.add(Json.obj("flag", b.flag, "billAmount", Data.number(b.amount), "billTime", b.time));
			}
		}
		Collections.reverse(rows);
		return Reply.rows(r.page(rows, "pageNo", "pageSize"));
	}

	/** "2015-1-5" or "2015-01-05" as "2015-01-05"; null when it is no date. */
	private static String day(String s) {
		String[] p = s == null ? new String[0] : s.trim().split("-");
		try {
			return p.length == 3 ? String.format("%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]),
					Integer.parseInt(p[2])) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
