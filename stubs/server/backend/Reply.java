// Backend stand-in (the app's server can't be had): the reply envelope {code, key, cipherText} of a Base64 JSON payload.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public final class Reply {
	private final int code;
	private final Object payload;

	private Reply(int code, Object payload) {
		this.code = code;
		this.payload = payload;
	}

	public static Reply ok(Object payload) {
		return new Reply(1, payload);
	}

	/** A refusal or error with payload {"msg": msg}. */
	public static Reply fail(int code, String msg) {
		return new Reply(code, Json.obj("msg", msg));
	}

	/** The rows, or code 0 "无数据" when there are none. */
	static Reply rows(List<?> rows) {
		return rows.isEmpty() ? fail(0, "无数据") : ok(rows);
	}

	/**
	 * The page of all that the fields no and size pick, under key (bare when key is null); code 0
	 * "无数据" when all is empty and the first page is asked.
	 */
	static Reply page(Request r, List<?> all, String no, String size, String key) {
		List<?> page = r.page(all, no, size);
		return all.isEmpty() && r.intOr(no, 0) <= 0 ? fail(0, "无数据") : ok(key == null ? page : Json.obj(key, page));
	}

	/** The HTTP body: payload Base64 split into its first char (key) and the rest (cipherText). */
	String body() {
		String b64 = Base64.getEncoder().encodeToString(
				Json.write(payload).getBytes(StandardCharsets.UTF_8));
		return Json.write(Json.obj("code", code, "key", b64.substring(0, 1), "cipherText", b64.substring(1)));
	}
}
