// Backend stand-in (the app's server can't be had): the reply envelope {code, key, cipherText} of a Base64 JSON payload.
package backend;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Reply {
	public final int code;
	public final Object payload;

	public Reply(int code, Object payload) {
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

	/** Code 3: missing or unknown token; the screens open the login page. */
	public static Reply noLogin() {
		return fail(3, "请先登录");
	}

	/** The HTTP body: payload Base64 split into its first char (key) and the rest (cipherText). */
	String body() {
		String b64 = Base64.getEncoder().encodeToString(
				Json.write(payload == null ? Json.obj() : payload).getBytes(StandardCharsets.UTF_8));
		return Json.write(Json.obj("code", code, "key", b64.substring(0, 1), "cipherText", b64.substring(1)));
	}
}
