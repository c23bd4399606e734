/*
 * Sends user feedback: the typed content and contact, with the stored login token, are posted on a
 * background task. The server's code then closes the screen with a toast on 1 or shows a dialog on
 * 2 or 3. Any other code only dismisses the blocking dialog.
 */
package cn.caltanex.tfb;

import android.app.Activity;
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

public class UserFeedbackActivity extends Activity {
	/**
	 * Most recent message dialog; each message replaces the reference.
	 */
	private TishiDialogButton tsdia;
	/**
	 * Created by the first submit and reused by later ones.
	 */
	private BlockDialog bldia;
	private EditText edtContent;
	private EditText edtContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_feedback);
		initValue();
	}
	
	/**
	 * Binds the two fields and routes the submit button to submit().
	 */
	private void initValue() {
		 edtContent = (EditText)findViewById(R.id.feedback_edt_content);
		 edtContact = (EditText)findViewById(R.id.feedback_edt_contact);
		Button btnSubmit = (Button)findViewById(R.id.feedback_btn_submit);
		btnSubmit.setText("提交");
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}
	
	/**
	 * Finishes on the return button; other ids are ignored.
	 */
	public void onAction(View v){
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Only the contact is required; empty content is still posted.
	 */
	private void submit() {
		String content = edtContent.getText().toString();
		String contact = edtContact.getText().toString();
		if (Utils.isEmpty(contact)) {
			tsdia = new TishiDialogButton(UserFeedbackActivity.this,
					"请留下您的联系方式");
			tsdia.show();
		} else {
			// A missing stored token gives null.
			String token = SharedPreferencesUtil.getString(
					UserFeedbackActivity.this, DefaultConfigs.USER_TOKEN,
					null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("content", content);
			map.put("contact", contact);
			// A new task per submit, since an AsyncTask runs once.
			new MyAsyncTask().execute(map);
		}
	}
	
	/**
	 * 类：异步加载
	 * 
	 *
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		/**
		 * Shows the blocking dialog on the UI thread before the request starts.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null == bldia) {
				bldia = new BlockDialog(UserFeedbackActivity.this);
			}
			bldia.show();
		}
		/**
		 * Exceptions become a null result, reported as no server connection.
		 */
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
						+ "set/userFeedback.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (null == result) {
				tsdia = new TishiDialogButton(UserFeedbackActivity.this,
						"无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if (code == 1) {
						// The decoded text is only logged, and a Base64 failure falls into the
						// catch below.
						String steuser = json.getString("key")
								+ json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						Log.i("tfb", " 用户反馈：result:"+decstr);
						Toast.makeText(UserFeedbackActivity.this, "已成功提交", Toast.LENGTH_LONG).show();
						finish();
					} else if (code == 2) {
						tsdia = new TishiDialogButton(UserFeedbackActivity.this,
								"系统处理异常");
						tsdia.show();
					} else if(3 == code){
						tsdia = new TishiDialogButton(UserFeedbackActivity.this,
								"登录失效，请重新登录");
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(UserFeedbackActivity.this,
							"异常:" + e.getMessage());
					tsdia.show();
				}
			}
		}
	}

}
