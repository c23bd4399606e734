/*
 * Lets the user ship an order by typing a tracking number and picking a courier company in a
 * popup, then posting both with the stored token and the order id from the launching intent. The
 * chosen company arrives through sendmsg. onCreate passes this activity to Singleton as a
 * MessageSerober. submit checks both values, and MyAsyncTask sends the request off the main thread
 * behind a blocking dialog. onPostExecute then reads the reply code and either closes the screen,
 * opens the login screen or shows a message.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiseKD;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.OrderInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShipActivity extends Activity implements MessageSerober {
	private View mView;
	private OrderInfo mOrderInfo;
	private Button btnExpress;
	private EditText edtNumber;
	/**
	 * Stays null until sendmsg receives a company, so submit refuses to send before a choice is
	 * made.
	 */
	private String express;
	/**
	 * Created on the first request and reused for later submits.
	 */
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	private ChoiseKD chooseKDPop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(this).inflate(R.layout.shipping, null);
		setContentView(mView);
		// Done before any popup can be opened, so a courier choice has a receiver.
		Singleton.getInstance().setMessage(this);
		initValue();
	}

	private void initValue() {
		edtNumber = (EditText) findViewById(R.id.ship_edt_number);
		btnExpress = (Button) findViewById(R.id.ship_btn_choose_express);
		btnExpress.setOnClickListener(mOnClickListener);

		Button btnSubmit = (Button) findViewById(R.id.ship_btn_submit);
		btnSubmit.setText("发货");
		btnSubmit.setOnClickListener(mOnClickListener);
		// Read from the intent extra "orderInfo"; its id becomes payOrderId in the request.
		mOrderInfo = (OrderInfo) getIntent().getSerializableExtra("orderInfo");
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ship_btn_choose_express:
				// A new popup is built on each click and anchored on the root view.
				chooseKDPop = new ChoiseKD(ShipActivity.this);
				chooseKDPop.show(mView);
				break;
			case R.id.ship_btn_submit:
				submit();
				break;
			}
		}

	};

	private void submit() {
		String number = edtNumber.getText().toString();
		// The number and the courier company must both be given before the request is sent.
		if (Utils.isEmpty(number) || Utils.isEmpty(express)) {
			tsdia = new TishiDialogButton(this, "请填写完整");
			tsdia.show();
		} else {
			// Falls back to null when no token is stored, and that null is put into the map as is.
			String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("payOrderId", mOrderInfo.getOrderId());
			map.put("courierId", number);
			map.put("courierCompany", express);
			new MyAsyncTask().execute(map);
		}
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			ShipActivity.this.finish();
			break;
		}
	}

	@Override
	public void sendmsg(String... tex) {
		if ("3".equals(tex[0])) {
			express = tex[1];
			btnExpress.setText(tex[1]);
		}
	}

	@SuppressWarnings("deprecation")
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null) {
				bldia = new BlockDialog(ShipActivity.this);
			}
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;

			try {
				// Any exception is caught and leaves result null, which onPostExecute reports as
				// being unable to reach the server.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "buy/courierInfo.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissed before every outcome, so the blocking dialog never stays up.
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(ShipActivity.this, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);

					int code = json.getInt("code");
					// Code 1 is success, 2 a server processing error, and 3 opens login without
					// finishing this screen. Any other code is shown with its value.
					if (code == 1) {
						// The key and cipherText fields are joined and Base64-decoded only so the
						// result can be logged.
						String steuser = json.getString("key") + json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
						Log.i("tfb", "发货信息：result:" + decstr);
						Toast.makeText(ShipActivity.this, "已成功发货", Toast.LENGTH_LONG).show();
						ShipActivity.this.finish();
					} else if (code == 2) {
						tsdia = new TishiDialogButton(ShipActivity.this, "系统处理异常");
						tsdia.show();
					} else if (code == 3) {
						Intent intent = new Intent(ShipActivity.this, LoginActivity.class);
						startActivity(intent);
					} else {
						tsdia = new TishiDialogButton(ShipActivity.this, "失败:" + code);
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(ShipActivity.this, "异常:" + e.getMessage());
					tsdia.show();
				}
			}
		}
	}
}
