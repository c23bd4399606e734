package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Store;
import cn.torvozo.utlis.DefaultConfigs;

/** Jobs 1, 2 and 4: log in, register a personal account, reset a forgotten password. */
public class AccountTest extends AppTest {

	private static Callable<Boolean> finished(final android.app.Activity a) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		};
	}

	private static Callable<Boolean> shown(final android.app.Activity a, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	@Test
	public void logIn() {
		Store.User user = backend.store().addUser("13800000001", DefaultConfigs.md5("secret1"), "1", null);
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_btn_login);
		assertEquals("请输入用户名和密码", dialogText());

		type(login, R.id.login_edt_username, "13800000001");
		type(login, R.id.login_edt_password, "wrong");
		click(login, R.id.login_btn_login);
		waitForDialog("手机号或密码错误");
		assertNull(pref(DefaultConfigs.USER_TOKEN));

		type(login, R.id.login_edt_password, "secret1");
		click(login, R.id.login_btn_login);
		waitUntil(finished(login));
		assertEquals(12, shadowOf(login).getResultCode());
		assertEquals(user.uuid, pref(DefaultConfigs.USER_ID));
		assertEquals("13800000001", pref(DefaultConfigs.USER_PHONE_NUMBER));
		assertEquals(user, backend.store().userByToken(pref(DefaultConfigs.USER_TOKEN)));
	}

	@Test
	public void registerPersonalAccount() {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_to_register);
		Intent request = shadowOf(login).peekNextStartedActivity();
		RegisterActivity reg = next(login, RegisterActivity.class);

		type(reg, R.id.register_edt_phone_number, "123");
		click(reg, R.id.register_btn_get_captcha);
		assertEquals("请输入手机号码", dialogText());
		type(reg, R.id.register_edt_phone_number, "13800000002");
		click(reg, R.id.register_btn_get_captcha);
		waitUntil(shown(reg, R.id.register_layout_b));

		type(reg, R.id.register_edt_captcha, "000000x");
		click(reg, R.id.register_btn_next);
		assertEquals("验证码错误", dialogText());
		type(reg, R.id.register_edt_captcha, backend.store().code("13800000002"));
		click(reg, R.id.register_btn_next);
		assertTrue(reg.findViewById(R.id.register_layout_c).getVisibility() == View.VISIBLE);

		type(reg, R.id.register_edt_password, "a1");
		type(reg, R.id.register_edt_re_password, "a2");
		click(reg, R.id.register_btn_submit);
		assertEquals("确认密码必须和密码一致", dialogText());
		type(reg, R.id.register_edt_re_password, "a1");
		click(reg, R.id.register_btn_submit);
		waitUntil(finished(reg));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());

		// LoginActivity logs the new user in with what the register screen hands back.
		shadowOf(login).receiveResult(request, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
		waitUntil(finished(login));
		Store.User user = backend.store().user("13800000002");
		assertEquals(DefaultConfigs.md5("a1"), user.pwd);
		assertEquals(user, backend.store().userByToken(pref(DefaultConfigs.USER_TOKEN)));
		assertEquals(user.uuid, pref(DefaultConfigs.USER_ID));
	}

	@Test
	public void aRegisteredPhoneGetsNoCode() {
		backend.store().addUser("13800000003", DefaultConfigs.md5("x"), "1", null);
		RegisterActivity reg = start(RegisterActivity.class, null);
		type(reg, R.id.register_edt_phone_number, "13800000003");
		click(reg, R.id.register_btn_get_captcha);
		waitForDialog("手机号已注册，请登录");
		assertNull(backend.store().code("13800000003"));
	}

	@Test
	public void resetForgottenPassword() {
		backend.store().addUser("13800000004", DefaultConfigs.md5("old"), "1", null);
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_txt_forgot_password);
		ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);

		type(forgot, R.id.forgot_password_edt_phone_number, "13800000004");
		click(forgot, R.id.forgot_password_btn_get_captcha);
		waitUntil(shown(forgot, R.id.forgot_password_layout_b));
		type(forgot, R.id.forgot_password_edt_captcha, backend.store().code("13800000004"));
		click(forgot, R.id.forgot_password_btn_next);
		type(forgot, R.id.forgot_password_edt_new_password, "x1");
		type(forgot, R.id.forgot_password_edt_repassword, "x2");
		click(forgot, R.id.forgot_password_btn_confirm);
		assertEquals("两次输入密码不一致！请重新设置支付密码", dialogText());
		type(forgot, R.id.forgot_password_edt_new_password, "new1");
		type(forgot, R.id.forgot_password_edt_repassword, "new1");
		click(forgot, R.id.forgot_password_btn_confirm);
		waitUntil(finished(forgot));
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

		type(login, R.id.login_edt_username, "13800000004");
		type(login, R.id.login_edt_password, "new1");
		click(login, R.id.login_btn_login);
		waitUntil(finished(login));
		assertNotNull(pref(DefaultConfigs.USER_TOKEN));
	}
}
