package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Store;
import cn.torvozo.utlis.DefaultConfigs;

/** Log in (and the push alias), register a personal account, reset a forgotten password. */
public class AccountTest extends AppTest {

	/** Tab 4 logged out opens login; empty and wrong passwords are refused; the right one registers the push alias, closes it and tab 4 shows the user. */
	@Test
	public void logIn() {
		Store.User user = backend.store().addUser("13800000001", DefaultConfigs.md5("secret1"), "1", "张三");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		click(main.get(), R.id.main_rb_my);
		LoginActivity login = next(main.get(), LoginActivity.class);
		main.pause().stop();
		click(login, R.id.login_btn_login);
		assertEquals("请输入用户名和密码", dialogText());

		type(login, R.id.login_edt_username, "13800000001");
		type(login, R.id.login_edt_password, "wrong");
		click(login, R.id.login_btn_login);
		waitForDialog("手机号或密码错误");
		assertNull(pref(DefaultConfigs.USER_TOKEN));

		type(login, R.id.login_edt_password, "secret1");
		click(login, R.id.login_btn_login);
		waitUntil(login::isFinishing);
		assertEquals(12, shadowOf(login).getResultCode());
		assertEquals(user.uuid, pref(DefaultConfigs.USER_ID));
		assertEquals("13800000001", pref(DefaultConfigs.USER_PHONE_NUMBER));
		String token = pref(DefaultConfigs.USER_TOKEN);
		assertEquals(user, backend.store().userByToken(token));
		assertTrue(token.contains("-"));
		assertEquals(token.replace("-", ""), login.getSharedPreferences("jpush", 0).getString("alias", null));
		main.restart().resume();
		waitUntil(() -> "张三".equals(text(main.get(), R.id.personal_txt_user_phone)));
	}

	/** A bad phone, no code and a wrong code are refused; a new phone gets a code; unequal passwords are refused; then registered and logged in. */
	@Test
	public void registerPersonalAccount() {
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_to_register);
		RegisterActivity reg = next(login, RegisterActivity.class);

		type(reg, R.id.register_edt_phone_number, "123");
		click(reg, R.id.register_btn_get_captcha);
		assertEquals("请输入手机号码", dialogText());
		type(reg, R.id.register_edt_phone_number, "13800000002");
		click(reg, R.id.register_btn_get_captcha);
		waitUntil(() -> reg.findViewById(R.id.register_layout_b).getVisibility() == View.VISIBLE);

		click(reg, R.id.register_btn_next);
		assertEquals("验证码错误", dialogText());
		type(reg, R.id.register_edt_captcha, "000000x");
		click(reg, R.id.register_btn_next);
		assertTrue(reg.findViewById(R.id.register_layout_c).getVisibility() == View.VISIBLE);

		type(reg, R.id.register_edt_password, "a1");
		type(reg, R.id.register_edt_re_password, "a2");
		click(reg, R.id.register_btn_submit);
		assertEquals("确认密码必须和密码一致", dialogText());
		type(reg, R.id.register_edt_re_password, "a1");
		click(reg, R.id.register_btn_submit);
		// The server checks the code: a wrong one registers nobody; back to the code, the right one does.
		waitForDialog("验证码错误");
		assertNull(backend.store().user("13800000002"));
		click(reg, R.id.btn_return);
		type(reg, R.id.register_edt_captcha, backend.store().code("13800000002"));
		click(reg, R.id.register_btn_next);
		click(reg, R.id.register_btn_submit);
		waitUntil(reg::isFinishing);
		assertEquals("注册成功", toast());

		// LoginActivity logs the new user in with what the register screen hands back.
		returnTo(login, reg);
		waitUntil(login::isFinishing);
		Store.User user = backend.store().user("13800000002");
		assertEquals(DefaultConfigs.md5("a1"), user.pwd);
		assertEquals(user, backend.store().userByToken(pref(DefaultConfigs.USER_TOKEN)));
		assertEquals(user.uuid, pref(DefaultConfigs.USER_ID));
	}

	/** Refused: a registered phone gets no code. */
	@Test
	public void aRegisteredPhoneGetsNoCode() {
		backend.store().addUser("13800000003", DefaultConfigs.md5("x"), "1", null);
		RegisterActivity reg = start(RegisterActivity.class, null);
		type(reg, R.id.register_edt_phone_number, "13800000003");
		click(reg, R.id.register_btn_get_captcha);
		waitForDialog("手机号已注册，请登录");
	}

	/** A wrong code and unequal passwords are refused; equal ones reset it and the new one logs in. */
	@Test
	public void resetForgottenPassword() {
		backend.store().addUser("13800000004", DefaultConfigs.md5("old"), "1", null);
		LoginActivity login = start(LoginActivity.class, null);
		click(login, R.id.login_txt_forgot_password);
		ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);

		type(forgot, R.id.forgot_password_edt_phone_number, "13800000004");
		click(forgot, R.id.forgot_password_btn_get_captcha);
		waitUntil(() -> forgot.findViewById(R.id.forgot_password_layout_b).getVisibility() == View.VISIBLE);
		type(forgot, R.id.forgot_password_edt_captcha, "000000x");
		click(forgot, R.id.forgot_password_btn_next);
		type(forgot, R.id.forgot_password_edt_new_password, "new1");
		type(forgot, R.id.forgot_password_edt_repassword, "new1");
		click(forgot, R.id.forgot_password_btn_confirm);
		// The server checks the code: a wrong one changes nothing and the code page comes back.
		waitForDialog("验证码错误");
		assertEquals(View.VISIBLE, forgot.findViewById(R.id.forgot_password_layout_b).getVisibility());
		assertEquals(DefaultConfigs.md5("old"), backend.store().user("13800000004").pwd);
		type(forgot, R.id.forgot_password_edt_captcha, backend.store().code("13800000004"));
		click(forgot, R.id.forgot_password_btn_next);
		type(forgot, R.id.forgot_password_edt_new_password, "x1");
		type(forgot, R.id.forgot_password_edt_repassword, "x2");
		click(forgot, R.id.forgot_password_btn_confirm);
		assertEquals("两次输入密码不一致！请重新设置支付密码", dialogText());
		type(forgot, R.id.forgot_password_edt_new_password, "new1");
		type(forgot, R.id.forgot_password_edt_repassword, "new1");
		click(forgot, R.id.forgot_password_btn_confirm);
		waitUntil(forgot::isFinishing);
		assertEquals("修改成功", toast());

		type(login, R.id.login_edt_username, "13800000004");
		type(login, R.id.login_edt_password, "new1");
		click(login, R.id.login_btn_login);
		waitUntil(login::isFinishing);
		assertNotNull(pref(DefaultConfigs.USER_TOKEN));
	}
}
