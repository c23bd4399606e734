/*
 * Changes the account's phone number in two pages. Page 1 signs in again with the old phone and
 * password through pc/login.html; on success the returned user data and token are stored and page
 * 2 is shown. Page 2 requests a captcha for the new number through pc/authcode.html, then sends
 * token, new number and captcha to pc/modifyPhone.html. One task class serves all three endpoints,
 * and its code-1 handling depends on nowLayout and on the isCaptcha and isSubmit flags, which the
 * callers set before execute. The back button steps from page 2 to page 1 before it closes the
 * screen.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.UserInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UpdatePhoneActivity extends Activity {

	private LinearLayout layout_a;
	private LinearLayout layout_b;
	/**
	 * Holds 1 or 2. It picks the visible layout and decides how a code-1 response is read; it only
	 * goes up after a successful login and only goes down through the back button.
	 */
	private int nowLayout = 1;   // 判断当前页
	private EditText edtOldPhoneNum;
	private EditText edtOldPassword;
	private EditText edtNewPhoneNum;
	private EditText edtCaptcha;
	private String oldPassword;
	private String newPhoneNumber;
	private String mCaptcha;
	/**
	 * Filled only from the login response on page 1; submitUpdate sends whatever it holds at that
	 * moment.
	 */
	private String token;
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	/**
	 * Set true by getCaptcha and never set back, so after any captcha request a code 4 reads as
	 * "number already exists" rather than "expired".
	 */
	private boolean isCaptcha=false;
	/**
	 * True only after submitUpdate and reset by getCaptcha, so on page 2 a code 1 is read as
	 * either a finished change or a captcha sent.
	 */
	private boolean isSubmit=false;
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.update_phone_btn_next:
				next();
				break;
			case R.id.update_phone_btn_get_captcha:
				getCaptcha();
				break;
			case R.id.update_phone_btn_confirm:
				confirm();
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_phone_number);
		bldia=new BlockDialog(this);
		initValue();
	}
	private void initValue() {
		layout_a=(LinearLayout)findViewById(R.id.update_phone_layout_a);
		layout_b=(LinearLayout)findViewById(R.id.update_phone_layout_b);
		edtOldPhoneNum=(EditText)findViewById(R.id.update_phone_edt_old_phone);
		edtOldPassword=(EditText)findViewById(R.id.update_phone_edt_old_password);
		edtNewPhoneNum=(EditText)findViewById(R.id.update_phone_edt_new_phone);
		edtCaptcha=(EditText)findViewById(R.id.update_phone_edt_captcha);
		Button btnNext=(Button)findViewById(R.id.update_phone_btn_next);
		btnNext.setText("下一步");
		btnNext.setOnClickListener(mOnClickListener);
		Button btnGetCaptcha=(Button)findViewById(R.id.update_phone_btn_get_captcha);
		btnGetCaptcha.setOnClickListener(mOnClickListener);
		Button btnConfirm=(Button)findViewById(R.id.update_phone_btn_confirm);
		btnConfirm.setText("确认修改");
		btnConfirm.setOnClickListener(mOnClickListener);
	}

	public void onAction(View v) {
		switch (v.getId()) {
		// 标题栏，返回按钮
		case R.id.btn_return:
			// Example: on page 2, nowLayout drops to 1 and changeLayout shows layout_a again; on
			// page 1 the screen closes.
			if(nowLayout>1){
				nowLayout--;
				changeLayout(nowLayout);
			}else{
				finish();
			}
			break;
		}
	}
	// 下一步
		private void next() {
			// Both fields must be non-empty. The phone goes as userCode and the password as its
			// md5 digest, and the page only changes when the response arrives.
			String oldPhone=edtOldPhoneNum.getText().toString();
			String oldPwd=edtOldPassword.getText().toString();
			if(Utils.isEmpty(oldPhone)||Utils.isEmpty(oldPwd)){
				tsdia=new TishiDialogButton(this,"请输入手机号和密码");
				tsdia.show();
			}else{
				Map<String, String> map=new HashMap<String, String>();
				map.put("userCode", oldPhone);
				map.put("pwd", DefaultConfigs.md5(oldPwd));
				new MyAsyncTask("pc/login.html").execute(map);
				oldPassword=oldPwd;
			}
		}
		private void getCaptcha() {
			String newPhone=edtNewPhoneNum.getText().toString();
			// Utils.isMobile is the only check here; a failure shows the enter-a-phone-number
			// message.
			if(!Utils.isMobile(newPhone)){
				tsdia=new TishiDialogButton(this,"请输入手机号码");
				tsdia.show();
			}else{
				isCaptcha=true;
				isSubmit=false;
				// Milliseconds since the epoch, sent as a decimal string.
				String currentTime=System.currentTimeMillis()+"";
				Map<String, String> map=new HashMap<String, String>();
				map.put("userCode", newPhone);
				map.put("isPayPass", "1");
				map.put("timeStamps", currentTime); 
				new MyAsyncTask("pc/authcode.html").execute(map);
				// Recorded only for a number that passed the check. If the field is edited after a
				// captcha request, submitUpdate still sends this earlier number.
				newPhoneNumber=newPhone;
			}
		}
		private void confirm() {
			String captcha=edtCaptcha.getText().toString();
			if(Utils.isEmpty(captcha)){
				tsdia=new TishiDialogButton(this,"请输入验证码");
				tsdia.show();
			}else{
				// Only emptiness is checked locally; the server matches the captcha.
				mCaptcha=captcha;  // 服务器核对验证码
				submitUpdate();
			}
		}
		private void submitUpdate() {
			// Set before execute so onPostExecute reads it as the final submit.
			isSubmit=true;
			Map<String, String> map=new HashMap<String, String>();
			map.put("token", token);
			map.put("userCode", newPhoneNumber);
			map.put("securityCode", mCaptcha);
			new MyAsyncTask("pc/modifyPhone.html").execute(map);
		}
		/**
		 * Both pages are hidden first, so a page number other than 1 or 2 leaves neither visible.
		 */
		private void changeLayout(int page) {
			layout_a.setVisibility(View.GONE);
			layout_b.setVisibility(View.GONE);
			switch (page) {
			case 1: // 第一页
				layout_a.setVisibility(View.VISIBLE);
				break;
			case 2: // 第二页
				layout_b.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String>{
			/**
			 * Relative path, appended to DefaultConfigs.ServiceAddress to form the request URL.
			 */
			String action;
			public MyAsyncTask(String action){
				this.action=action;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				bldia.show();
			}
			@Override
			protected String doInBackground(Map<String, String>... params) {
				// Stays null if the request throws, which is shown as unable to reach the server.
				String result = null;
				try {
					result = HttpUtil.sendPostMapData(
							DefaultConfigs.ServiceAddress
									+ action,
							DefaultConfigs.get(params[0]));
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				bldia.dismiss();
				if(result == null){
					tsdia=new TishiDialogButton(UpdatePhoneActivity.this,"无法连接服务器");
					tsdia.show();
				}else{
					try{
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					Log.i("tfb", " 修改手机号 code:"+code);
					if (code == 1) {
						String steuser=json.getString("key")+json.getString("cipherText");
						String decstr=new String(Base64.decode(steuser.getBytes(),Base64.DEFAULT));
						// Dispatch goes by page, not by action. On page 1 only login runs; on page
						// 2 the flags tell the captcha request and the final submit apart.
						switch (nowLayout) {
						case 1:  // 登陆成功
							// The decoded Base64 text is parsed as JSON into UserInfo; the token
							// is kept in the field for submitUpdate, and each profile value is
							// persisted.
							JSONObject jsonObj=new JSONObject(decstr);
							UserInfo user=new UserInfo();
							user.formatAttr(jsonObj);
							token=user.getToken();
							SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_TOKEN, token);
							SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_ID, user.getUserId());
							SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_NAME, user.getUserName());
							SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_TYPE, user.getType()+"");
							SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_PHONE_NUMBER, user.getPhoneNum());
							SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_HEAD_IMG, user.getHeadImg());
							// The only place the page moves forward, and only after a successful
							// login.
							nowLayout++;
							changeLayout(nowLayout);
							break;
						case 2:  // 修改成功或获取验证码
							if(isSubmit){
								Toast.makeText(UpdatePhoneActivity.this, "修改成功，请重新登录！", Toast.LENGTH_LONG).show();
								// Clearing the token and user id makes the user sign in again with
								// the new number.
								SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_TOKEN,null);
								SharedPreferencesUtil.putString(UpdatePhoneActivity.this, DefaultConfigs.USER_ID,null);
								Intent intent=new Intent(UpdatePhoneActivity.this,LoginActivity.class);
								startActivity(intent);
								finish();
							}else{  // 新验证码只以短信发到新手机，由用户填写
								// A successful captcha request empties the field so the user types
								// the code that arrives.
								edtCaptcha.setText("");
							}
							break;
						default:
							break;
						}
					} else if (code == 2) {//系统处理异常
						tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"系统处理异常");
						tsdia.show();
					} else if (code == 3) {
						// Opens login without finishing this screen.
						Intent intent = new Intent(UpdatePhoneActivity.this, LoginActivity.class);
						startActivity(intent);
					} else if (4 == code) {
						// With isCaptcha still false, code 4 can only come from login or submit,
						// so it is shown as expired.
						if(isCaptcha){
							tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"手机号已存在");
						}else{
							tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"超过有效时间");
						}
						tsdia.show();
					}else if(5 == code){
						tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"验证码错误");
						tsdia.show();
					} else if (code == 0) {
						tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"用户名或密码错误");
						tsdia.show();
					} else {//失败
						// Any code not handled above is shown with its number.
						tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"错误："+code);
						tsdia.show();
					}}catch (Exception e){
						// JSON that cannot be parsed or lacks a field ends here and shows the
						// exception message.
						tsdia = new TishiDialogButton(UpdatePhoneActivity.this,"异常:"+e.getMessage());
						tsdia.show();
						e.printStackTrace();
					}
				}
			}
		}
}
