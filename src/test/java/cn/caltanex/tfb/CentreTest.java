package cn.caltanex.tfb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import backend.CenterApi;
import backend.Data;
import backend.OrderApi;
import backend.Store;
import cn.torvozo.services.CheckServices;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.RoundedDrawable;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.torvozo.utlis.SharedPreferencesUtil;

/** Personal centre (tab 4) and what hangs off it: settings, account changes, messages, bills, update, push. */
public class CentreTest extends AppTest {
	/** Logs the user in, starts MainActivity on tab 4 and waits for the header with the user's name. */
	private static MainActivity loggedInTab4(Store.User u) {
		logIn(u);
		MainActivity a = startOnTab(R.id.main_rb_my);
		waitUntil(() -> u.info().get("username").equals(text(a, R.id.personal_txt_user_phone)));
		return a;
	}

	/** The screen a tab-4 entry opens (SetFm entries are fragment starts recorded on MainActivity). */
	private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		click(from, id);
		return next(from, cls);
	}

	// ---- main paths ----

	/** The header shows the name and the rounded head image; logging out forgets the login and opens login (backing out: StartTest). */
	@Test
	public void personalCentreHeaderAndLogOut() {
		Store.User u = newUser("pw1234", "2", "鑫达回收");
		u.headPortrait = backend.store().keepFile("head", jpeg());
		MainActivity a = loggedInTab4(u);
		waitUntil(() -> ((ImageView) a.findViewById(R.id.personal_img_userimage)).getDrawable() instanceof RoundedDrawable);

		open(a, R.id.personal_btn_login_out, LoginActivity.class);
		assertNull(pref(DefaultConfigs.USER_TOKEN));
		assertNull(pref(DefaultConfigs.USER_ID));
	}

	/** The head image opens the user's own information. */
	@Test
	public void personalInformation() {
		Store.User u = newUser("pw1234", "2", "顺丰废品站");
		PersonInfoActivity info = open(loggedInTab4(u), R.id.personal_img_userimage, PersonInfoActivity.class);
		assertEquals("用户名：顺丰废品站", text(info, R.id.person_info_txt_name));
		assertEquals("手机号：" + u.userCode, text(info, R.id.person_info_txt_phone));
		assertEquals("用户类型：企业", text(info, R.id.person_info_txt_type));
	}

	/** 个人信息 opens its screen (the other rows: their own tests); About us shows the version and closes. */
	@Test
	public void settingsMenuAndAboutUs() {
		Store.User u = newUser("pw1234", "1", null);
		SetActivity set = open(loggedInTab4(u), R.id.personal_linear_set, SetActivity.class);
		open(set, R.id.set_txt_personal_formation, PersonInfoActivity.class);
		AboutUsActivity about = open(set, R.id.set_txt_about, AboutUsActivity.class);
		assertEquals(about.getString(R.string.app_name) + " 1.0", text(about, R.id.about_us_txt_version));
		click(about, R.id.btn_return);
		assertTrue(about.isFinishing());
	}

	/** A wrong old password is refused; the right one changes it and asks for a new login. */
	@Test
	public void changeLoginPassword() {
		Store.User u = newUser("old123", "1", null);
		SetActivity set = open(loggedInTab4(u), R.id.personal_linear_set, SetActivity.class);
		UpdatePasswordActivity p = open(set, R.id.set_txt_update_password, UpdatePasswordActivity.class);
		type(p, R.id.update_pwd_edt_old_password, "wrong1");
		type(p, R.id.update_pwd_edt_new_password, "new456");
		type(p, R.id.update_pwd_edt_re_password, "new456");
		click(p, R.id.update_pwd_btn_submit);
		waitForDialog("原密码错误");

		type(p, R.id.update_pwd_edt_old_password, "old123");
		click(p, R.id.update_pwd_btn_submit);
		waitUntil(p::isFinishing);
		assertEquals("修改成功，请重新登录！", toast());
		assertEquals(LoginActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertNull(pref(DefaultConfigs.USER_TOKEN));
		assertNull("details would still count as logged in", pref(DefaultConfigs.USER_ID));
		assertEquals(DefaultConfigs.md5("new456"), u.pwd);
	}

	/** A taken number is refused; a later code request is not taken for success; a wrong code is refused; a free number is changed. */
	@Test
	public void changePhoneNumber() {
		Store.User u = newUser("pw1234", "1", null), other = newUser("pw9999", "1", null);
		String oldPhone = u.userCode, newPhone = "15900000007";
		SetActivity set = open(loggedInTab4(u), R.id.personal_linear_set, SetActivity.class);
		UpdatePhoneActivity p = open(set, R.id.set_txt_update_mobile_num, UpdatePhoneActivity.class);
		type(p, R.id.update_phone_edt_old_phone, oldPhone);
		type(p, R.id.update_phone_edt_old_password, "pw1234");
		click(p, R.id.update_phone_btn_next);
		waitUntil(() -> p.findViewById(R.id.update_phone_layout_b).getVisibility() == View.VISIBLE);

		type(p, R.id.update_phone_edt_new_phone, other.userCode);
		click(p, R.id.update_phone_btn_get_captcha);
		waitForRequests();
		type(p, R.id.update_phone_edt_captcha, backend.store().code(other.userCode));
		click(p, R.id.update_phone_btn_confirm);
		waitForDialog("手机号已存在");

		type(p, R.id.update_phone_edt_new_phone, newPhone);
		type(p, R.id.update_phone_edt_captcha, "");
		click(p, R.id.update_phone_btn_get_captcha);
		waitForRequests();
		assertFalse(p.isFinishing());
		assertEquals(oldPhone, u.userCode);
		// The code goes only to the new phone, and the server checks what the user types.
		assertEquals("", text(p, R.id.update_phone_edt_captcha));
		type(p, R.id.update_phone_edt_captcha, "000000x");
		click(p, R.id.update_phone_btn_confirm);
		waitForDialog("验证码错误");
		assertEquals(oldPhone, u.userCode);
		type(p, R.id.update_phone_edt_captcha, backend.store().code(newPhone));
		click(p, R.id.update_phone_btn_confirm);
		waitUntil(p::isFinishing);
		assertEquals("修改成功，请重新登录！", toast());
		assertEquals(newPhone, u.userCode);
		assertNull(pref(DefaultConfigs.USER_TOKEN));
		assertNull(pref(DefaultConfigs.USER_ID));
	}

	/** A company registers with name, area, the checkbox and a licence photo from the camera (a gallery that gives no file is passed over); then it is logged in. */
	@Test
	public void registerCompany() throws Exception {
		LoginActivity login = start(LoginActivity.class, new Intent());
		click(login, R.id.login_to_register);
		Intent asked = shadowOf(login).getNextStartedActivity();
		RegisterActivity r = start(RegisterActivity.class, asked);
		String phone = "15800000003";
		click(r, R.id.register_txt_radio_company);
		type(r, R.id.register_edt_phone_number, phone);
		click(r, R.id.register_btn_get_captcha);
		waitUntil(() -> r.findViewById(R.id.register_layout_b).getVisibility() == View.VISIBLE);
		type(r, R.id.register_edt_captcha, backend.store().code(phone));
		click(r, R.id.register_btn_next);
		assertEquals(View.VISIBLE, r.findViewById(R.id.register_layout_company_info).getVisibility());

		type(r, R.id.register_edt_password, "abc123");
		type(r, R.id.register_edt_re_password, "abc123");
		type(r, R.id.register_edt_company_name, "宏达再生资源");
		click(r, R.id.register_txt_area);
		click(popup(), R.id.qd);
		String area = text(r, R.id.register_txt_area);
		assertTrue(area, area.startsWith("重庆 "));
		click(r, R.id.register_ck_isShiHuangjiang);

		click(r, R.id.register_txt_business_license_upload);
		click(popup(), R.id.xcxz);
		Intent album = shadowOf(r).getNextStartedActivity();
		shadowOf(r).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
		assertFalse(r.isFinishing());
		click(r, R.id.register_txt_business_license_upload);
		click(popup(), R.id.zjcarame);
		Intent camera = shadowOf(r).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		byte[] photo = jpeg();
		Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), photo);
		shadowOf(r).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(((ImageView) r.findViewById(R.id.register_img_business_license)).getDrawable() != null);

		click(r, R.id.register_btn_submit);
		waitUntil(r::isFinishing);
		assertEquals("注册成功", toast());
		Store.User u = backend.store().user(phone);
		assertEquals("2", u.type);
		assertEquals("宏达再生资源", u.name);
		assertEquals(area, u.area);
		assertEquals("1", u.coco);
		assertTrue(Arrays.equals(photo, backend.store().file(u.licence)));

		shadowOf(login).receiveResult(asked, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		waitUntil(login::isFinishing);
		assertEquals(u.uuid, pref(DefaultConfigs.USER_ID));
		assertEquals("company", pref(DefaultConfigs.USER_TYPE));
	}

	/** A contact is needed; the feedback is sent and kept. */
	@Test
	public void sendFeedback() {
		Store.User u = newUser("pw1234", "1", null);
		SetActivity set = open(loggedInTab4(u), R.id.personal_linear_set, SetActivity.class);
		UserFeedbackActivity f = open(set, R.id.set_txt_user_feedback, UserFeedbackActivity.class);
		type(f, R.id.feedback_edt_content, "希望增加废纸分类");
		click(f, R.id.feedback_btn_submit);
		assertEquals("请留下您的联系方式", dialogText());
		type(f, R.id.feedback_edt_contact, "qq 12345");
		click(f, R.id.feedback_btn_submit);
		waitUntil(f::isFinishing);
		assertEquals("已成功提交", toast());
		boolean kept = false;
		for (java.util.Map<String, Object> m : CenterApi.feedback(backend.store())) {
			kept |= u.uuid.equals(m.get("userId")) && "希望增加废纸分类".equals(m.get("content")) && "qq 12345".equals(m.get("contact"));
		}
		assertTrue(kept);
	}

	/** The order messages are listed newest first; tapping one marks it read and opens the bought list. */
	@Test
	public void readMessages() {
		Store.User u = newUser("pw1234", "1", null);
		Data data = Data.of(backend.store());
		synchronized (backend.store()) {
			data.message(u.uuid, "您卖出的商品已被购买", "1");
			data.message(u.uuid, "卖家已发货", "0");
		}
		MessageCenterActivity m = open(loggedInTab4(u), R.id.personal_btn_message, MessageCenterActivity.class);
		ListView list = (ListView) m.findViewById(R.id.swipe_list);
		waitUntil(() -> rowCount(list) == 2);
		assertEquals("卖家已发货", text(row(list, 0), R.id.message_txt_content));
		assertEquals("您卖出的商品已被购买", text(row(list, 1), R.id.message_txt_content));
		pull(m, R.id.swipe_refresh_layout);
		assertEquals(0, list.getCount());
		waitForRequests();
		assertEquals(2, rowCount(list));
		assertFalse(spinning(m));

		row(list, 0).performClick();
		Intent bought = shadowOf(m).getNextStartedActivity();
		assertEquals(HaveToBuyAndSoldActivity.class.getName(), bought.getComponent().getClassName());
		assertTrue(bought.getBooleanExtra("buy", false));
		assertTrue(m.isFinishing());
		Data.Message read = data.messages.get(data.messages.size() - 1);
		waitUntil(() -> read.looked);
	}

	/** This month's bills by default; an earlier start picked in the calendar and 入账 narrow the list; a pull reloads. */
	@Test
	public void transactionHistory() {
		Store.User u = newUser("pw1234", "1", null);
		Data data = Data.of(backend.store());
		synchronized (backend.store()) {
			data.bill(u.uuid, 50, "0");
			data.bills.get(data.bills.size() - 1).time = "2015-01-10 09:30:00";
			data.bill(u.uuid, 100, "0");
			data.bill(u.uuid, 30.5, "1");
		}
		TransactionDetailsActivity t = open(loggedInTab4(u), R.id.personal_linear_transaction_details,
				TransactionDetailsActivity.class);
		ListView list = (ListView) t.findViewById(R.id.swipe_list);
		waitUntil(() -> rowCount(list) == 2);
		assertEquals("出账", text(row(list, 0), R.id.transaction_item_txt_summary));
		assertEquals("30.5 元", text(row(list, 0), R.id.transaction_item_txt_money));

		// pulled down over a range without bills: it says so, the old rows go and the spinner stops
		String end = text(t, R.id.transaction_end_date);
		type(t, R.id.transaction_start_date, "2029-01-01");
		type(t, R.id.transaction_end_date, "2029-12-31");
		pull(t, R.id.swipe_refresh_layout);
		waitForDialog("无数据");
		assertEquals("the old rows stay under it", list.getFooterViewsCount(), list.getCount());
		assertFalse(spinning(t));
		type(t, R.id.transaction_end_date, end);

		click(t, R.id.transaction_start_date);
		View cal = popup();
		((ScrollerNumberPicker) cal.findViewById(R.id.year)).setDefault(3);
		((ScrollerNumberPicker) cal.findViewById(R.id.month)).setDefault(0);
		((ScrollerNumberPicker) cal.findViewById(R.id.day)).setDefault(0);
		cal.findViewById(R.id.qd).performClick();
		assertEquals("2015-1-1", toast());
		assertEquals("2015-01-01", text(t, R.id.transaction_start_date));
		click(t, R.id.transaction_type);
		click(popup(), R.id.transaction_details_flag_in);
		assertEquals("入账", text(t, R.id.transaction_type));
		click(t, R.id.transaction_btn_search);
		waitUntil(() -> rowCount(list) == 2 && "50 元".equals(text(row(list, 1), R.id.transaction_item_txt_money)));
		assertEquals("100 元", text(row(list, 0), R.id.transaction_item_txt_money));
		assertEquals("入账", text(row(list, 0), R.id.transaction_item_txt_summary));
		assertEquals("2015-01-10 09:30:00", text(row(list, 1), R.id.transaction_item_txt_date));

		// A range without bills says so.
		type(t, R.id.transaction_start_date, "2029-01-01");
		type(t, R.id.transaction_end_date, "2029-12-31");
		click(t, R.id.transaction_btn_search);
		waitForDialog("无数据");
		assertEquals("the old rows stay under it", list.getFooterViewsCount(), list.getCount());
	}

	/** A product of mine that a buyer received and evaluated shows with its stars and the review. */
	@Test
	public void evaluationCentre() {
		Store.User seller = newUser("pw1234", "2", "华宇物资"), buyer = newUser("pw1234", "1", null);
		Data.Product p = product(seller, "废旧钢材", 12, 10);
		// What the buyer's earlier steps leave: an order received and evaluated with 4 stars.
		Data.Evaluation ev = new Data.Evaluation();
		ev.orderId = OrderApi.place(backend.store(), buyer, p, 2, false).uuid;
		ev.productId = p.uuid;
		ev.sellerId = seller.uuid;
		ev.buyerName = buyer.userCode;
		ev.star = 4;
		ev.content = "货真价实";
		synchronized (backend.store()) {
			Data.of(backend.store()).evaluations.add(ev);
		}

		EvaluationCenterActivity e = open(loggedInTab4(seller), R.id.personal_linear_evaluate, EvaluationCenterActivity.class);
		ListView list = (ListView) e.findViewById(R.id.swipe_list);
		waitUntil(() -> rowCount(list) == 1);
		View row = row(list, 0);
		assertEquals("废旧钢材 12 元 货真价实 " + buyer.userCode, text(row, R.id.evaluation_item_txt_product_name) + " "
				+ text(row, R.id.evaluation_item_txt_product_price) + " " + text(row, R.id.evaluation_center_item_txt_evaluation_content)
				+ " " + text(row, R.id.evaluation_center_item_txt_buyer_phone));
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.evaluation_rating_bar)).getRating(), 0.01);

		// pull down: the list the ListView shows is emptied with the data, then the page comes back
		pull(e, R.id.swipe_refresh_layout);
		assertEquals(list.getFooterViewsCount(), list.getCount());
		waitUntil(() -> rowCount(list) == 1 && list.getCount() == 1 + list.getFooterViewsCount());
		assertFalse(spinning(e));
	}

	/** The app's CheckServices finds a newer version and opens the notice, its text readable; 下载新版 fetches the file, 以后再说 closes. */
	@Test
	public void updateTheApp() throws Exception {
		backend.store().setVersion("2.1", "修复支付问题|新增评价中心");
		try {
			Intent update = checkForUpdate();
			assertEquals("2.1", update.getStringExtra("vi"));
			UpdateActivity later = start(UpdateActivity.class, update);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("2.1", ((TextView) d.findViewById(R.id.versionName)).getText().toString());
			ListView notes = (ListView) d.findViewById(R.id.listView);
			TextView note = (TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.updatetxt);
			assertEquals("1.修复支付问题", note.getText().toString());
			// light text on the dark alert dialog
			assertEquals(Color.WHITE, note.getCurrentTextColor());
			assertEquals(Color.WHITE, ((TextView) d.findViewById(R.id.versionName)).getCurrentTextColor());
			assertEquals("2.新增评价中心", ((TextView) notes.getAdapter().getView(1, null, notes).findViewById(R.id.updatetxt)).getText().toString());
			press(d, DialogInterface.BUTTON_POSITIVE);
			assertTrue(later.isFinishing());

			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			final UpdateActivity now = start(UpdateActivity.class, update);
			press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
			waitUntil(now::isFinishing);
			Intent install = shadowOf(now).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			byte[] apk = backend.store().file("app/tfb.apk");
			assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		} finally {
			backend.store().setVersion("1.0", "");
		}
	}

	/** From 设置: 检查更新 runs the same check, and a newer version opens the notice. */
	@Test
	public void checkForUpdateInSettings() {
		backend.store().setVersion("2.1", "修复支付问题");
		try {
			SetActivity set = open(loggedInTab4(newUser("pw1234", "1", null)), R.id.personal_linear_set, SetActivity.class);
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
				// the check the app's start asked for
			}
			click(set, R.id.set_txt_checke_update);
			assertEquals("2.1", runUpdateCheck().getStringExtra("vi"));
		} finally {
			backend.store().setVersion("1.0", "");
		}
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Starts the app and runs the CheckServices it asks for until it stops; the UpdateActivity intent it started, or null. */
	private static Intent checkForUpdate() {
		start(MainActivity.class, null);
		waitForRequests();
		return runUpdateCheck();
	}

	/** Runs the first service asked for, a CheckServices, until it stops; the UpdateActivity intent it started, or null. */
	private static Intent runUpdateCheck() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		Intent asked = shadowOf(app).getNextStartedService();
		assertEquals(CheckServices.class.getName(), asked.getComponent().getClassName());
		while (shadowOf(app).getNextStartedActivity() != null) {
			// only what the service starts counts
		}
		CheckServices service = Robolectric.buildService(CheckServices.class, asked).create().startCommand(0, 1).get();
		waitUntil(() -> shadowOf(service).isStoppedBySelf());
		return shadowOf(app).getNextStartedActivity();
	}

	// ---- rules and error paths ----

	/** Refused: a stale token sends tab 4 to login; no messages say "无数据"; an equal version offers no update; an unreachable server is said so. */
	@Test
	public void refusals() {
		Store.User u = newUser("pw1234", "1", null);
		SharedPreferencesUtil.putString(RuntimeEnvironment.getApplication(), DefaultConfigs.USER_TOKEN, "stale-token");
		MainActivity main = startOnTab(R.id.main_rb_my);
		waitUntil(() -> {
			Intent i = shadowOf(main).peekNextStartedActivity();
			return i != null && LoginActivity.class.getName().equals(i.getComponent().getClassName());
		});

		logIn(u);
		start(MessageCenterActivity.class, new Intent());
		waitForDialog("无数据");

		assertNull(checkForUpdate());

		String address = DefaultConfigs.ServiceAddress;
		DefaultConfigs.ServiceAddress = "http://127.0.0.1:1/";
		try {
			start(EvaluationCenterActivity.class, new Intent());
			waitForDialog("无法连接服务器");
		} finally {
			DefaultConfigs.ServiceAddress = address;
		}
	}
}
