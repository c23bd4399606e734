/*
 * Shows one bank card passed in by the caller and lets the user unbind it after confirming. The
 * unbind link opens a confirmation dialog, and the activity registers itself with Singleton as the
 * MessageSerober so that sendmsg can start relieve. relieve posts the token and card number
 * through MyAsyncTask, which shows a blocking dialog while the request runs. On success the
 * activity sets result code 21 and closes; otherwise it shows an error dialog or opens the login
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
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.DialogButton;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.BankInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BankCardDetailActivity extends Activity implements MessageSerober {

	/**
	 * The card is read from the "bankInfo" extra and used straight away in onCreate, so this
	 * screen must always be started with that extra set. relieve later sends its card number to
	 * the server.
	 */
	private BankInfo mBank;
	private TextView txtBankName;
	private TextView txtCardNum;
	private TextView txtStatus;
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_cards_detail);
		mBank = (BankInfo) getIntent().getSerializableExtra("bankInfo");
		txtBankName = (TextView) findViewById(R.id.bank_card_item_txt_backname);
		txtCardNum = (TextView) findViewById(R.id.bank_card_item_txt_cardnumber);
		txtStatus = (TextView) findViewById(R.id.bank_card_item_txt_status);
		txtBankName.setText(mBank.getBankName());
		txtCardNum.setText(mBank.getCardNumberStr());
		txtStatus.setText(mBank.getStatusStr());
		TextView txtRelieve = (TextView) findViewById(R.id.bank_card_detail_to_relieve);
		//设置点击的监听器
		txtRelieve.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogButton dialog = 
						new DialogButton(BankCardDetailActivity.this, 
								"解除绑定后不能恢复，是否确定？");
				dialog.show();
			}
		});
		// Registers this activity with Singleton so that messages sent through it arrive in
		// sendmsg below.
		Singleton.getInstance().setMessage(this);
	}
	
	/**
	 * The unbind request starts only when the first and second strings are both "1". When the
	 * first string is "1", the caller must pass at least two strings, because text[1] is read
	 * without a length check.
	 */
	@Override
	public void sendmsg(String... text) {
		//第一个参数="1" 代表确定的响应
		if("1".equals(text[0])) {
			//第二个参数代表dialog
			if("1".equals(text[1])) {
				relieve();
			}
		}
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * 解绑银行帐号
	 */
	private void relieve() {
		// The token is sent as stored, and it is null if none was saved.
		String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("account", mBank.getCardNumber());
		new MyAsyncTask().execute(map);
	}
	/**
	 * Runs the unbind POST on a background thread while the blocking dialog is shown. bldia is
	 * created on the first run and reused after that.
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null)
				bldia = new BlockDialog(BankCardDetailActivity.this);
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				// Any failure here is only printed, which leaves result null; onPostExecute then
				// reports that the server could not be reached.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
						+ "buy/relieveAcct.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(BankCardDetailActivity.this, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// On code 1 the reply's "key" and "cipherText" strings are joined in that
					// order and Base64-decoded as one string, and the "msg" field of the decoded
					// JSON is shown in a toast. Result code 21 makes BankCardsManageActivity
					// reload its card list after this screen closes.
					if (code == 1) {
						StringBuffer sb = new StringBuffer();
						sb.append(json.getString("key"));
						sb.append(json.getString("cipherText"));
						String steuser = sb.toString();
						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						Log.i("tfb", " 解绑银行卡：" + "result:" + decstr);
						String msg = new JSONObject(decstr).getString("msg");
						Toast.makeText(BankCardDetailActivity.this, msg, Toast.LENGTH_LONG).show();
						setResult(21);
						finish();
					} else if (code == 2) {// 系统异常！
						tsdia = new TishiDialogButton(BankCardDetailActivity.this,
								"系统处理异常");
						tsdia.show();
					} else if (code == 3) {// 未登录或需要重新登录
						Intent intent = new Intent(BankCardDetailActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						tsdia = new TishiDialogButton(BankCardDetailActivity.this,"code:"
								+ code);
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(BankCardDetailActivity.this,
							"异常:" + e.getMessage());
					tsdia.show();
					e.printStackTrace();
				}
			}
		}
	}


}
