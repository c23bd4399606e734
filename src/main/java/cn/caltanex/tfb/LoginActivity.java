/*
 * Signs a user in from the form, or from a phone number and password returned by the registration
 * screen, by posting them to the server's login endpoint on a background task. On success it
 * decodes the returned user record, stores its fields in shared preferences, registers a push
 * alias and closes with result 12. The block dialog is shown and dismissed around each request.
 * The back key and the return button set MainActivity.nownumber to 1 and close with result 100.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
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

public class LoginActivity extends Activity{
	
	/**
	 * Holds the most recently shown prompt dialog; each new message replaces it with a fresh
	 * instance.
	 */
	private TishiDialogButton tsdia;
	/**
	 * Busy dialog created once in onCreate; the login task shows and dismisses it, so it must
	 * exist before any request runs.
	 */
	private BlockDialog bldia;
	private EditText edtUserName;
	private EditText edtPassword;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("tfb", " loginActivity -- onCreate --");
		setContentView(R.layout.login);
		bldia = new BlockDialog(this);
		// Must run after setContentView, because initValue looks up its views in the login layout.
		initValue();
	}
	
	private void initValue()
	{  
		Button btnLogin=(Button) findViewById(R.id.login_btn_login);
		btnLogin.setText("登录");
		btnLogin.setOnClickListener(myOnClickListener);
		TextView txtToRegister=(TextView) findViewById(R.id.login_to_register);
		txtToRegister.setOnClickListener(myOnClickListener);
		TextView txtForgot=(TextView) findViewById(R.id.login_txt_forgot_password);
		txtForgot.setOnClickListener(myOnClickListener);
		edtUserName=(EditText) findViewById(R.id.login_edt_username);
        // Prefills the user name with the phone number stored by an earlier successful login; the
        // field stays empty when nothing was stored.
        String phone=SharedPreferencesUtil.getString(this, DefaultConfigs.USER_PHONE_NUMBER, null);
        if(phone!=null){
        	edtUserName.setText(phone);
        }
        edtPassword=(EditText) findViewById(R.id.login_edt_password);
	}
	/**
	 * One listener serves the login button, the register link and the forgot-password link, and
	 * picks the action by view id.
	 */
	private View.OnClickListener myOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.login_btn_login: //登陆
				login();
				
				break;
			case R.id.login_to_register: //跳转到注册页面
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				// Request code 11 is matched in onActivityResult so that a completed registration
				// can log in straight away.
				startActivityForResult(intent,11);
				
				break;
			case R.id.login_txt_forgot_password://忘记密码
				Intent intent1=new Intent(LoginActivity.this,ForgotPasswordActivity.class);
				startActivity(intent1);
				break;
			default:
				break;
			} 
		}
	}; 
	
	/**
	 * Handles the return button the same way as the back key: sets MainActivity.nownumber to 1 and
	 * finishes with result code 100.
	 */
	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			MainActivity.nownumber = 1;
			setResult(100);
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back key event is consumed here and closes the activity with result 100 before the
		// default key handling sees it.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 处理事件
			MainActivity.nownumber = 1;
			setResult(100);
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("tfb", " loginActivity -- onDestroy --");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a registration that returned result 1 triggers a login; the intent carries the
		// phone number under USER_PHONE_NUMBER and the password under "password".
		if (requestCode == 11 && resultCode == 1) {
			String phone = data.getStringExtra(DefaultConfigs.USER_PHONE_NUMBER);
			String pwd = data.getStringExtra("password");
			Map<String, String> map = new HashMap<String, String>();
			map.put("userCode", phone);
			// The password goes through DefaultConfigs.md5 before sending, the same as in the form
			// login in login().
			map.put("pwd", DefaultConfigs.md5(pwd));
			new LoginAsyncTask().execute(map);
		}
	}

	private void login() {
		
		String userName = edtUserName.getText().toString();
        String password = edtPassword.getText().toString();
		
		// Both fields must be non-empty according to Utils.isEmpty; otherwise a prompt asks for
		// user name and password and no request is sent.
		if (!Utils.isEmpty(userName)&&!Utils.isEmpty(password)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userCode", userName);
			map.put("pwd", DefaultConfigs.md5(password));
			new LoginAsyncTask().execute(map);
		}else{
			tsdia=new TishiDialogButton(LoginActivity.this, "请输入用户名和密码");
			tsdia.show();
		}
	}
	//获取表单验证结果
    private class LoginAsyncTask extends AsyncTask<Map<String, String>, String, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "pc/login.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The busy dialog is dismissed before any branch, so it is closed whatever the
			// response.
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(LoginActivity.this, "无法连接服务器");
				tsdia.show();
			}else {
				try {
					JSONObject json = new JSONObject(result);
					// Code 1 is handled as success, 0 as wrong phone or password and 2 as a server
					// error; any other code shows nothing.
					int code = json.getInt("code");
					Log.i("tfb", " 用户登录：code:"+code);
					if (code == 1) {
						// 用户数据由 key 与 cipherText 拼接后做 Base64 解码得到
						String steuser=json.getString("key")+json.getString("cipherText");
						String decstr=new String(Base64.decode(steuser.getBytes(), Base64.DEFAULT));
						JSONObject obj=new JSONObject(decstr);
						UserInfo user = new UserInfo();
						user.formatAttr(obj);
						// The token with every hyphen removed becomes the push alias, e.g. a token
						// a-b-c gives the alias abc.
						setAlias(user.getToken().replaceAll("-", ""));
						SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_TOKEN, user.getToken());
						SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_ID, user.getUserId());
						SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_NAME, user.getUserName());
						// The numeric type is stored as a string by appending an empty string.
						SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_TYPE, user.getType() + "");
						SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_PHONE_NUMBER, user.getPhoneNum());
						// Both branches write the key, so a head image left by an earlier user is
						// replaced by null when the new record has none.
						if (user.getHeadImg() != null) {
							SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_HEAD_IMG, user.getHeadImg());
						}else {
							SharedPreferencesUtil.putString(LoginActivity.this, DefaultConfigs.USER_HEAD_IMG, null);
						}
						// Result 12 tells the caller the login succeeded; it is set before finish
						// so that it is delivered.
						setResult(12);
						finish();
					}else if (code == 0) {
						tsdia = new TishiDialogButton(LoginActivity.this, "手机号或密码错误");
						tsdia.show();
					}else if (code == 2) {
						tsdia = new TishiDialogButton(LoginActivity.this, "系统处理异常");
						tsdia.show();
					}
				} catch (Exception e) {
					// Parse or decode failures show the exception message; appending an empty
					// string turns a null message into the text "null".
					tsdia = new TishiDialogButton(LoginActivity.this, e.getMessage()+"");
					tsdia.show();
					e.printStackTrace();
				}
			}
		}
		
    }

    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Calls super first, then returns true for every key, so no key event is passed further.
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing MainActivity in the
			// task before it is brought forward.
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
		return true;
	}
	
	// 极光推送
	private void setAlias(String alias) {
		// An empty alias, or one rejected by Utils.isValidTagAndAlias, returns without registering
		// anything with JPush.
		if (TextUtils.isEmpty(alias)) {
			return;
		}
		
		if (!Utils.isValidTagAndAlias(alias)) {
			return;
		}

		// 调用JPush API设置Alias
		JPushInterface.setAliasAndTags(getApplicationContext(), alias, null);
	}
}
