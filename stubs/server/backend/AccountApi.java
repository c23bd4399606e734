// Backend stand-in (the app's server can't be had): accounts - SMS code, registration, login, password reset.
package backend;

import java.util.Map;

final class AccountApi {
	static void register(Backend b) {
		b.register("pc/authcode.html", AccountApi::authcode);
		b.register("pc/register.html", AccountApi::registerUser);
		b.register("pc/login.html", AccountApi::login);
		b.register("pc/lossPass.html", AccountApi::lossPass);
	}

	/**
	 * No SMS gateway: the code is kept in the store (Store.code is the SMS a person would read) and never
	 * sent back; the requests that need it carry what the user typed as securityCode and are checked here.
	 * isPayPass "1" serves forgot-password, pay-password and the new phone of a phone change alike,
	 * so it is issued for any phone; lossPass and modifyPhone check the phone.
	 */
	static Reply authcode(Request r) {
		String phone = r.str("userCode");
		if (phone == null) {
			return Reply.fail(0, "请输入手机号码");
		}
		if ("0".equals(r.str("isPayPass")) && r.store.user(phone) != null) {
			return Reply.fail(4, "手机号已注册，请登录");
		}
		r.store.issueCode(phone);
		return Reply.ok(Json.obj("msg", "验证码已发送"));
	}

	/** Company users also send name, area, coco and the licence photo in the part named by img (the phone). */
	static Reply registerUser(Request r) {
		Store s = r.store;
		String phone = r.str("userCode"), pwd = r.str("pwd");
		if (phone == null || pwd == null) {
			return Reply.fail(0, "手机号和密码不能为空");
		}
		if (s.user(phone) != null) {
			return Reply.fail(4, "手机号已注册");
		}
		if (s.checkCode(phone, r.str("securityCode")) != 1) {
			return Reply.fail(5, "验证码错误或超过有效时间");
		}
		Store.User u = s.addUser(phone, pwd, r.str("type"), r.str("name"));
		if ("2".equals(u.type)) {
			u.area = r.str("area");
			u.coco = r.str("coco");
			byte[] licence = r.file(r.has("img") ? r.str("img") : phone);
			if (licence != null) {
				u.licence = s.keepFile("licence", licence);
			}
		}
		u.longitude = r.doubleOr("longitude", 0);
		u.latitude = r.doubleOr("latitude", 0);
		return Reply.ok(Json.obj("uuid", u.uuid));
	}

	static Reply login(Request r) {
		Store.User u = r.store.user(r.str("userCode"));
		if (u == null || !u.pwd.equals(r.str("pwd"))) {
			return Reply.fail(0, "手机号或密码错误");
		}
		Map<String, Object> info = u.info();
		info.put("token", r.store.login(u));
		return Reply.ok(info);
	}

	static Reply lossPass(Request r) {
		String phone = r.str("userCode"), pwd = r.str("pwd");
		Store.User u = r.store.user(phone);
		if (u == null || pwd == null) {
			return Reply.fail(0, "手机号未注册");
		}
		Reply refused = checkCode(r, phone);
		if (refused != null) {
			return refused;
		}
		u.pwd = pwd;
		return Reply.ok(Json.obj("msg", "修改成功"));
	}

	/** Checks the securityCode sent for the phone: null when right, else code 4 (expired) or 5 (wrong). */
	static Reply checkCode(Request r, String phone) {
		int check = r.store.checkCode(phone, r.str("securityCode"));
		return check == 1 ? null : Reply.fail(check, check == 4 ? "超过有效时间" : "验证码错误");
	}
}
