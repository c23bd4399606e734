/*
 * Lets a signed-in user change their password. The submit button reads three fields, checks them
 * on the device, then posts the stored token with MD5 digests of the old and new password to the
 * modifyPwd endpoint on a background task. The task shows the blocking dialog before the request
 * and dismisses it afterwards, then branches on the JSON "code": 1 clears the stored login and
 * opens the login screen, 2 and 4 show a message, and 3 opens the login screen.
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

public class UpdatePasswordActivity extends Activity {

	private EditText edtOldPwd;
	private EditText edtNewPwd;
	private EditText edtRePwd;
	private BlockDialog bldia;
	/**
	 * Replaced with a new dialog for each message, so it only ever refers to the most recent one.
	 */
	private TishiDialogButton tsdia;
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			updateSubmit();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_password);
		bldia=new BlockDialog(this);
		initValue();
	}
	private void initValue() {
		edtOldPwd=(EditText)findViewById(R.id.update_pwd_edt_old_password);
		edtNewPwd=(EditText)findViewById(R.id.update_pwd_edt_new_password);
		edtRePwd=(EditText)findViewById(R.id.update_pwd_edt_re_password);
		Button btnSubmit=(Button)findViewById(R.id.update_pwd_btn_submit);
		btnSubmit.setText("确定");
		btnSubmit.setOnClickListener(mOnClickListener);
	}

	/**
	 * Emptiness is checked before the match, so old "a" with new and confirm both empty shows the
	 * fill-in message, not the mismatch one. Only new and confirm are compared; old and new may be
	 * equal.
	 */
	private void updateSubmit() {
		String oldPwd=edtOldPwd.getText().toString();
		String newPwd=edtNewPwd.getText().toString();
		String rePwd=edtRePwd.getText().toString();
		if(Utils.isEmpty(oldPwd)||Utils.isEmpty(newPwd)||Utils.isEmpty(rePwd)){
			tsdia=new TishiDialogButton(this,"请填写完整");
			tsdia.show();
		}else if(!newPwd.equals(rePwd)){
			tsdia=new TishiDialogButton(this,"密码和确认密码必须一致");
			tsdia.show();
		}else{
			// Defaults to null when no token is stored, and the value goes into the request as
			// read.
			String token=SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
			Map<String, String> map=new HashMap<String, String>();
			map.put("token", token);
			// Only the md5 digests go into the request map, never the typed text.
			map.put("pwd", DefaultConfigs.md5(oldPwd));
			map.put("newPwd", DefaultConfigs.md5(newPwd));
			new MyAsyncTask().execute(map);
		}
	}
	
	/**
	 * Only the title-bar return button is handled, and it closes the screen; any other id does
	 * nothing.
	 */
	public void onAction(View v) {
		switch (v.getId()) {
		// 标题栏，返回按钮
		case R.id.btn_return:
			finish();
			break;
		}
	}

	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}
		@Override
		protected String doInBackground(Map<String, String>... params) {
			// Stays null when the request throws, which onPostExecute reports as being unable to
			// reach the server.
			String result = null;
			try {
				// params[0] is the single map passed to execute; it goes through
				// DefaultConfigs.get before being posted.
				result = HttpUtil.sendPostMapData(
						DefaultConfigs.ServiceAddress
								+ "pc/modifyPwd.html",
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
				tsdia=new TishiDialogButton(UpdatePasswordActivity.this,"无法连接服务器");
				tsdia.show();
			}else{
				try{
				JSONObject json = new JSONObject(result);
				// getInt throws if "code" is absent or not a number, which lands in the catch
				// below and shows the exception message.
				int code = json.getInt("code");
				if (code == 1) {
					// The response body is split across "key" and "cipherText"; they are joined in
					// that order before Base64 decoding, and the decoded text is only logged here.
					String steuser=json.getString("key")+json.getString("cipherText");
					String decstr=new String(Base64.decode(steuser.getBytes(),Base64.DEFAULT));
					Log.i("tfb", "修改密码：result:"+decstr);
					Toast.makeText(UpdatePasswordActivity.this, "修改成功，请重新登录！", 3000).show();
					// Clearing token and user id makes the user sign in again; the login screen is
					// then opened and this screen finished.
					SharedPreferencesUtil.putString(UpdatePasswordActivity.this, DefaultConfigs.USER_TOKEN,null);
					SharedPreferencesUtil.putString(UpdatePasswordActivity.this, DefaultConfigs.USER_ID,null);
					Intent intent=new Intent(UpdatePasswordActivity.this,LoginActivity.class);
					startActivity(intent);
					finish();
				} else if (code == 2) {//系统处理异常
					tsdia = new TishiDialogButton(UpdatePasswordActivity.this,"系统处理异常");
					tsdia.show();
				} else if (code == 3) {
					// Opens login but leaves this screen in place underneath.
					Intent intent = new Intent(UpdatePasswordActivity.this, LoginActivity.class);
					startActivity(intent);
				} else if (4 == code) {//原密码错误
					// Any code other than 1 to 4 leaves the screen as it is with no message.
					tsdia = new TishiDialogButton(UpdatePasswordActivity.this,"原密码错误");
					tsdia.show();
				}
			}catch (Exception e){
				tsdia = new TishiDialogButton(UpdatePasswordActivity.this,"异常:"+e.getMessage());
				tsdia.show();
			}
		}
	}
}
}
