/*
 * Walks the user through changing the pay password in up to four pages: request an SMS code, enter
 * it, verify the old password, then set a new one. With the isForgot extra, the old-password page
 * is skipped. Each step posts a form through MyAsyncTask, and onPostExecute reads the shared
 * nowPage field to decide which step just succeeded, so nowPage must still match the request in
 * flight. A Handler ticks a countdown that keeps the resend button disabled after a code is sent.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayPasswordUpdateActivity extends Activity {
	/**
	 * The four step layouts, one per page. changeLayout shows exactly one of them for pages 1 to
	 * 4.
	 */
	private LinearLayout layout_a, layout_b, layout_c, layout_d;

	private BlockDialog bldia;
	private TishiDialogButton tsdia;

	private String phoneNumber;

	// 界面 验证是否该用户

	private boolean isVerification = true;

	/**
	 * Current step, 1 to 4, matching layout_a to layout_d. Both back navigation and server reply
	 * handling read it.
	 */
	private int nowPage = 1;
	/**
	 * When true, page 3 (old password) is skipped both going forward and going back.
	 */
	private boolean isForgot = false;

	private TextView txtUserPhone, txtCaptchaPhone;

	private Button btnGetCaptcha, btnCaptchaNext, btnRegetCaptcha, btnNext,
			btnConfirm;

	private EditText edtCaptcha, edtOldPassword, edtNewPassword, edtRePassword;

	// 验证码
	private String captchaCode;

	/**
	 * Seconds left before the resend button is re-enabled. getCaptcha resets it to 60 and mHandler
	 * decrements it once a second.
	 */
	private int seconds = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_password_update);
		// Defaults to false, so without the extra the user must verify the old password.
		isForgot = getIntent().getBooleanExtra("isForgot", false);
		initValue();

	}

	private void initValue() {

		layout_a = (LinearLayout) findViewById(R.id.pay_password_forgot_layout_a);
		layout_b = (LinearLayout) findViewById(R.id.pay_password_forgot_layout_b);
		layout_c = (LinearLayout) findViewById(R.id.pay_password_update_layout_c);
		layout_d = (LinearLayout) findViewById(R.id.pay_password_update_layout_d);

		phoneNumber = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_PHONE_NUMBER, null);

		// Masks the middle digits: 12345678901 becomes 123****8901. The stored phone number must
		// be present and at least seven characters long.
		String phoneStr = phoneNumber.substring(0, 3) + "****"
				+ phoneNumber.substring(7);
		// 短信验证码界面
		txtUserPhone = (TextView) findViewById(R.id.pay_password_forgot_txt_phone_number);
		txtUserPhone.setText("绑定手机号：" + phoneStr);
		// 获取验证码按钮
		btnGetCaptcha = (Button) findViewById(R.id.pay_password_forgot_btn_get_captcha);

		btnGetCaptcha.setText("获取手机验证码");
		btnGetCaptcha.setOnClickListener(mOnclickListener);

		// 重新获取和填写验证码界面
		txtCaptchaPhone = (TextView) findViewById(R.id.pay_password_forgot_txt_captcha_phone_number);
		txtCaptchaPhone.setText("验证码已发送到：" + phoneStr);
		edtCaptcha = (EditText) findViewById(R.id.pay_password_forgot_edt_captcha);
		btnRegetCaptcha = (Button) findViewById(R.id.pay_password_forgot_btn_reget_captcha);

		// Starts the resend button enabled and blue; the countdown later greys it out and then
		// restores this same look.
		btnRegetCaptcha.setTextColor(getResources().getColor(R.color.white));
		btnRegetCaptcha.setText("重新获取验证码");
		btnRegetCaptcha
				.setBackgroundResource(R.color.button_background_clicked_blue);
		btnRegetCaptcha.setClickable(true);
		btnRegetCaptcha.setEnabled(true);

		btnRegetCaptcha.setOnClickListener(mOnclickListener);
		btnCaptchaNext = (Button) findViewById(R.id.pay_password_forgot_btn_next);
		btnCaptchaNext.setText("下一步");
		btnCaptchaNext.setOnClickListener(mOnclickListener);

		// 修改密码界面
		edtOldPassword = (EditText) findViewById(R.id.pay_password_update_edt_old_password);
		edtNewPassword = (EditText) findViewById(R.id.pay_password_update_edt_new_password);
		edtRePassword = (EditText) findViewById(R.id.pay_password_update_edt_repassword);
		btnNext = (Button) findViewById(R.id.pay_password_update_btn_next);
		btnNext.setText("下一步");
		btnNext.setOnClickListener(mOnclickListener);
		btnConfirm = (Button) findViewById(R.id.pay_password_update_btn_confirm);
		btnConfirm.setText("确定");
		btnConfirm.setOnClickListener(mOnclickListener);

	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:

			// Steps back one page, and closes the activity from the first page. In the forgot
			// flow, landing on page 3 steps back once more, so page 4 goes straight to 2.
			if (nowPage <= 1) {
				finish();
			} else {
				nowPage--;
				if (nowPage == 3 && isForgot) {
					nowPage--;
				}
				changeLayout(nowPage);
			}

			break;
		}
	}

	/**
	 * 
	 * 按钮监听
	 */
	private OnClickListener mOnclickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.pay_password_update_btn_next:
				verificationPassword();
				break;
			case R.id.pay_password_update_btn_confirm:
				confirmUpdate();
				break;
			case R.id.pay_password_forgot_btn_get_captcha:
				getCaptcha();

				break;
			case R.id.pay_password_forgot_btn_reget_captcha:
				getCaptcha();
				break;
			case R.id.pay_password_forgot_btn_next:
				String captcha = edtCaptcha.getText().toString();

				// Only emptiness is checked here; the code is kept and sent with the new password
				// in confirmUpdate. The normal flow moves from page 2 to 3, the forgot flow from 2
				// to 4. The countdown is stopped and the resend button hidden because the code
				// page is left.
				if (!Utils.isEmpty(captcha)) {
					captchaCode = captcha;// 服务器在修改支付密码时核对
					nowPage++;
					if (isForgot) {
						nowPage++;
					}
					changeLayout(nowPage);
					mHandler.removeMessages(1);
					btnRegetCaptcha.setVisibility(View.GONE);

				} else {

					tsdia = new TishiDialogButton(PayPasswordUpdateActivity.this,
							"验证码错误");
					tsdia.show();

				}

				break;
			}

		}

	};

	/**
	 * 获取验证码
	 */
	private void getCaptcha() {
		// Resets the countdown and drops any pending tick, so a repeat request does not leave a
		// second tick chain running. The countdown itself starts again only when the server
		// confirms the send.
		seconds = 60;
		mHandler.removeMessages(1);
		String currentTime = System.currentTimeMillis() +"";
		Map<String, String> map = new HashMap<String, String>();
		map.put("userCode", phoneNumber);
		map.put("isPayPass", "1");
		map.put("timeStamps", currentTime);// as Long
		MyAsyncTask mTask = new MyAsyncTask("pc/authcode.html");
		mTask.execute(map);

	}

	/**
	 * 验证原支付密码
	 */
	private void verificationPassword() {

		String password = edtOldPassword.getText().toString();
		// An empty field sends nothing and shows no message. The password is hashed with
		// DefaultConfigs.md5 and posted along with the login token.
		if (!Utils.isEmpty(password)) {
			String token = SharedPreferencesUtil.getString(this,
					DefaultConfigs.USER_TOKEN, null);

			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("payPass", DefaultConfigs.md5(password));

			MyAsyncTask mTask = new MyAsyncTask("set/verifyPayPass.html");
			mTask.execute(map);
		}

	}

	/**
	 * 修改密码界面确定按钮
	 */
	private void confirmUpdate() {

		String password = edtNewPassword.getText().toString();
		String rePassword = edtRePassword.getText().toString();
		if (!Utils.isEmpty(password) && !Utils.isEmpty(rePassword)) {
			// On a mismatch both fields are cleared so the user re-enters both. On a match, the
			// hash, the token and the stored SMS code are posted.
			if (!password.equals(rePassword)) {
				edtNewPassword.setText("");
				edtRePassword.setText("");
				tsdia = new TishiDialogButton(PayPasswordUpdateActivity.this,
						"两次输入密码不一致！请重新设置支付密码");
				tsdia.show();
			} else {
				String token = SharedPreferencesUtil.getString(this,
						DefaultConfigs.USER_TOKEN, null);
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", token);
				map.put("payPass", DefaultConfigs.md5(password));
				map.put("securityCode", captchaCode);
				MyAsyncTask mTask = new MyAsyncTask("set/setUserPayPass.html");
				mTask.execute(map);
			}

		} else {
			tsdia = new TishiDialogButton(PayPasswordUpdateActivity.this, "请输入完整");
			tsdia.show();
		}

	}

	/**
	 * Posts one form to ServiceAddress plus the given action path, blocking the screen with a
	 * dialog meanwhile. Replies are interpreted by the current nowPage, not by which action was
	 * sent.
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String,
			String> {
		private String actionUrl;

		public MyAsyncTask(String action) {
			this.actionUrl = action;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The block dialog is created once and reused across requests; onPostExecute dismisses
			// it.
			if (bldia == null) {
				bldia = new BlockDialog(PayPasswordUpdateActivity.this);
			}
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				String url = DefaultConfigs.ServiceAddress + actionUrl;
				Map<String,String> map = params[0];
				// The plain fields pass through DefaultConfigs.get before being posted.
				Map<String,String> sendMap = DefaultConfigs.get(map);
				
				result = HttpUtil.sendPostMapData(url, sendMap);

			} catch (Exception e) {
				// Any failure leaves result null, which onPostExecute reports as a server
				// connection failure.
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(PayPasswordUpdateActivity.this,
						"无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					// Code 1 is success. Codes 2 to 5 show an error or open login, and any other
					// code is ignored with no message.
					int code = json.getInt("code");

					if (code == 1) {

						String steuser = json.getString("key")
								+ json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
						Log.i("tfb", "修改密码：result received");

						// Pages 1 and 2 mean an SMS code was sent: page 1 advances to the code
						// entry page, and both pages disable the resend button and start the
						// countdown. Page 3 means the old password matched, and page 4 means the
						// new password was saved.
						switch (nowPage) {
						case 1:// 获取手机验证码
						case 2:// 重新获取验证码，验证码只以短信发到手机
							if (nowPage == 1) {
								nowPage++;
								changeLayout(nowPage);
							}
							btnRegetCaptcha.setTextColor(getResources()
									.getColor(R.color.black_txt));
							btnRegetCaptcha
									.setBackgroundResource(R.color.rectangle_border);
							btnRegetCaptcha.setClickable(false);
							btnRegetCaptcha.setEnabled(false);
							mHandler.sendEmptyMessage(1);// 启动倒计时

							break;
						case 3:// 验证成功

							nowPage++;
							changeLayout(nowPage);
							break;
						case 4:
							Toast.makeText(PayPasswordUpdateActivity.this, "修改成功", Toast.LENGTH_LONG).show();
							finish();
							break;
						}

					} else if (code == 2) {
						// 系统异常
						tsdia = new TishiDialogButton(
								PayPasswordUpdateActivity.this, "系统处理异常");
						tsdia.show();
					} else if (code == 3) {
						// 未登入
						// 重新登入
						Intent intent = new Intent(
								PayPasswordUpdateActivity.this,
								LoginActivity.class);
						// Login opens on top of this activity without finishing it.
						startActivity(intent);
					} else if (4 == code) {
						//原密码错误
						tsdia = new TishiDialogButton(PayPasswordUpdateActivity.this, "原密码错误");
						tsdia.show();
					} else if (5 == code) {
						tsdia = new TishiDialogButton(PayPasswordUpdateActivity.this, "验证码错误");
						tsdia.show();
					}

				} catch (Exception e) {
					// A malformed reply, a missing field or bad Base64 lands here and shows the
					// exception message.
					tsdia = new TishiDialogButton(
							PayPasswordUpdateActivity.this, "异常:" + e.getMessage());
					tsdia.show();

					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Hides all four layouts first, so a page outside 1 to 4 leaves none of them visible.
	 */
	private void changeLayout(int page) {
		layout_a.setVisibility(View.GONE);
		layout_b.setVisibility(View.GONE);
		layout_c.setVisibility(View.GONE);
		layout_d.setVisibility(View.GONE);

		switch (page) {
		case 1:
			layout_a.setVisibility(View.VISIBLE);
			break;
		case 2:
			layout_b.setVisibility(View.VISIBLE);
			break;
		case 3:
			layout_c.setVisibility(View.VISIBLE);
			break;
		case 4:
			layout_d.setVisibility(View.VISIBLE);
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Pending ticks are removed so the handler stops updating the button once the activity is
		// gone.
		mHandler.removeMessages(1);// 停止倒计时
		super.onDestroy();
	}

	/**
	 * Runs the resend countdown on the main thread with message 1.
	 */
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// Each tick decrements the counter and reschedules itself 1000 ms later. Starting
				// from 60, the first message shows 59, and one second after the label reaches 0
				// the button is re-enabled, about 60 seconds after the first message.
				if (seconds <= 0) {
					removeMessages(1);
					btnRegetCaptcha
							.setTextColor(getResources().getColor(R.color.white));
					btnRegetCaptcha.setText("重新获取验证码");
					btnRegetCaptcha
							.setBackgroundResource(R.color.button_background_clicked_blue);
					btnRegetCaptcha.setClickable(true);
					btnRegetCaptcha.setEnabled(true);
				} else {
					seconds--;
						btnRegetCaptcha.setText(" （" + seconds + "）秒后"
								+ "           重新获取验证码");

					sendEmptyMessageDelayed(1, 1000);
				}

			}
		}
	};
}
