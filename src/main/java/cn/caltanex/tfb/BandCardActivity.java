/*
 * Collects a bank card's details (bank, branch, holder name, ID number and phone) and posts them
 * to the server to bind the card. The bank arrives from a ChoiseBank popup and the payment
 * password from DialogInput popups, both through sendmsg. The branch arrives from
 * BankAddressActivity through onActivityResult. When the launching intent's "size" extra is 0, the
 * submit button first collects the payment password twice and posts it, and only a success reply
 * to that request goes on to submit the card. Both requests go through MyAsyncTask, which
 * Base64-wraps the JSON body and unwraps the reply.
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
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiseBank;
import cn.torvozo.dialog.DialogInput;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.JsonUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 添加银行卡
 */
public class BandCardActivity extends Activity implements MessageSerober {

	private View mContentView;

	private TextView txtBankName;
	private TextView txtBankAdress; // 开户行
	private TextView txtType; // 银行卡类型

	private EditText edtUserName; // 姓名、身份证、手机号
	private EditText edtCardNumber, edtIDcard, edtPhone;
	// 仅在提交支付密码时置为 true，用于区分服务器返回的是设置密码还是绑卡的结果
	private boolean isSetPassword = false;

	private BlockDialog bldia;
	private TishiDialogButton tsdia; // 单按钮提示框
	private ChoiseBank popChoiseBank;
	/**
	 * Null until a bank is picked in sendmsg. The branch click refuses to open the branch list
	 * while it is null, and submit treats it as an empty field.
	 */
	private String bankNo; // 银行行号
	/**
	 * Set from the branch screen's "bank_code" and cleared whenever a different bank is picked, so
	 * a branch of the old bank cannot be submitted.
	 */
	private String bankAddress; // 开户行编号
	/**
	 * Both stay null until each DialogInput reply arrives. setPayPassword uses which one is still
	 * null to decide the next prompt, and it clears both on a mismatch.
	 */
	private String password, rePassword; // 支付密码
	private String type;
	/**
	 * True only when the "size" extra is exactly 0; a missing extra defaults to -1 and leaves it
	 * false. It is reset to false once the password is accepted, so later presses go straight to
	 * submit.
	 */
	private boolean isFirst; // 是否为第一次绑定银行卡

	private View.OnClickListener mOnclickListener = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.band_card_txt_bank_name: // 选择银行
				popChoiseBank = new ChoiseBank(BandCardActivity.this);
				popChoiseBank.show(mContentView);
				break;
			case R.id.band_card_txt_bank_address: // 选择银行卡开户行
				if (bankNo == null) {
					tsdia = new TishiDialogButton(BandCardActivity.this, "请选择银行");
					tsdia.show();
				} else {
					Intent intent = new Intent(BandCardActivity.this,
							BankAddressActivity.class);
					intent.putExtra("bank_no", bankNo);
					// The request code is not checked in onActivityResult, which only requires
					// non-null data.
					startActivityForResult(intent, 22);
				}
				break;
			case R.id.band_bank_card_btn_submit:
				if (isFirst)
					setPayPassword();
				else
					submit();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The inflated root is kept because ChoiseBank.show is given it when the bank field is
		// tapped.
		mContentView = LayoutInflater.from(this).inflate(
				R.layout.band_bank_card, null);
		setContentView(mContentView);
		// Registers this activity with Singleton as a MessageSerober; popup results are handled in
		// sendmsg.
		Singleton.getInstance().setMessage(this);
		int size = getIntent().getIntExtra("size", -1);
		if(size == 0)
			this.isFirst = true;
		initValue();
	}

	private void initValue() {
		edtCardNumber = (EditText) findViewById(R.id.band_card_edt_number);
		txtType = (TextView) findViewById(R.id.band_card_txt_type);
		txtType.setOnClickListener(mOnclickListener);
		txtBankName = (TextView) findViewById(R.id.band_card_txt_bank_name);
		txtBankName.setOnClickListener(mOnclickListener);
		txtBankAdress = (TextView) findViewById(R.id.band_card_txt_bank_address);
		txtBankAdress.setOnClickListener(mOnclickListener);

		edtUserName = (EditText) findViewById(R.id.band_card_edt_user_name);
		edtIDcard = (EditText) findViewById(R.id.band_card_edt_user_IDcard);
		edtPhone = (EditText) findViewById(R.id.band_card_edt_user_phone);
		Button btnSubmit = (Button) findViewById(R.id.band_bank_card_btn_submit);
		btnSubmit.setText("确定");
		btnSubmit.setOnClickListener(mOnclickListener);

	}

	public void onAction(View v) {
		switch (v.getId()) {
		// Only the return button is handled; any other view id does nothing.
		case R.id.btn_return:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Leaving the branch screen without tapping a row returns no intent, so the previous
		// branch stays selected.
		if (data != null) {
			bankAddress = data.getStringExtra("bank_code");
			String address = data.getStringExtra("bank_address");
			txtBankAdress.setText(address);
		}
	}

	/**
	 * 设置支付密码
	 */
	private void setPayPassword() {
		// Each call shows one prompt or sends one request. sendmsg stores each entry and calls
		// this again, which gives the order: first prompt, second prompt, then compare.
		if (password == null) {
			DialogInput dialog = new DialogInput(BandCardActivity.this, "请设置支付密码");
			dialog.show();
		} else if (rePassword == null) {
			DialogInput dialog = new DialogInput(BandCardActivity.this, "请再次设置支付密码");
			dialog.show();
		} else if (password != null && password.equals(rePassword)) {
			isSetPassword = true;
			String token = SharedPreferencesUtil.getString(
					BandCardActivity.this, DefaultConfigs.USER_TOKEN, null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			// Only the MD5 of the password is sent, with the stored token (null if none was
			// saved).
			map.put("payPass", DefaultConfigs.md5(password));
			new MyAsyncTask("set/setUserPayPass.html").execute(map);
		} else {
			// On a mismatch both entries are cleared, so the next round starts again at the first
			// prompt.
			password = null;
			rePassword = null;
			DialogInput dialog = new DialogInput(BandCardActivity.this,
					"两次输入密码不一致！请重新设置支付密码");
			dialog.show();
		}
	}

	private void submit() {
		String cardNumber = edtCardNumber.getText().toString();
		String userName = edtUserName.getText().toString();
		String IDcard = edtIDcard.getText().toString();
		String phone = edtPhone.getText().toString();
		// Checks run in a fixed order and only the first failure is shown. Emptiness of all six
		// values, including bank and branch, is checked before any format check.
		if (Utils.isEmpty(cardNumber) || Utils.isEmpty(userName)
				|| Utils.isEmpty(IDcard) || Utils.isEmpty(phone)
				|| Utils.isEmpty(bankNo) || Utils.isEmpty(bankAddress)) {
			tsdia = new TishiDialogButton(BandCardActivity.this, "请填写完整");
			tsdia.show();
		} else if (!Utils.isBankCardNum(cardNumber)) {
			tsdia = new TishiDialogButton(BandCardActivity.this, "请填写正确的银行卡号");
			tsdia.show();
		} else if (!Utils.isChineseName(userName)) {
			tsdia = new TishiDialogButton(BandCardActivity.this, "请填写正确姓名");
			tsdia.show();
		} else if (!Utils.isIDcard(IDcard)) {
			tsdia = new TishiDialogButton(BandCardActivity.this, "请填写正确的身份证号");
			tsdia.show();
		} else if (!Utils.isMobile(phone)) {
			tsdia = new TishiDialogButton(BandCardActivity.this, "请填写正确的手机号");
			tsdia.show();
		} else {
			// The card fields form a one-element list, which JsonUtil.jsonList serialises into
			// "listData" next to the token.
			List<Map<String, String>> maps = new ArrayList<Map<String, String>>();
			String token = SharedPreferencesUtil.getString(
					BandCardActivity.this, DefaultConfigs.USER_TOKEN, null);

			Map<String, String> map = new HashMap<String, String>();
			map.put("payAcct", cardNumber);
			map.put("payAcctName", userName);
			map.put("bankNo", bankNo);
			map.put("rignBank", bankAddress);
			map.put("signMobile", phone);
			map.put("acctFalg", "0"); // 默认为0
			map.put("cardType", "1");
			map.put("cardId", IDcard);
			maps.add(map);
			String json = JsonUtil.jsonList(maps);
			Map<String, String> jsonMap = new HashMap<String, String>();
			jsonMap.put("token", token);
			jsonMap.put("listData", json);
			new MyAsyncTask("buy/userBankAuth.html").execute(jsonMap);
		}
	}

	/**
	 * 接收弹窗回传的数据并赋值
	 */
	@Override
	public void sendmsg(String... tex) {
		// For "7", tex[1] is the bank name and tex[2] its number. Choosing the same number again
		// leaves the branch untouched.
		if ("7".equals(tex[0])) { // 选择银行
			String no = tex[2];
			if (!no.equals(this.bankNo)) {
				bankNo = no;
				txtBankName.setText(tex[1]);
				bankAddress = null;
				txtBankAdress.setText("");
			}
		}else if ("21".equals(tex[0])) { // 设置支付密码
			// For "21", only tex[1] equal to "1" is accepted. tex[2] fills password first, then
			// rePassword, and each fill calls setPayPassword again to move on. Once both are set,
			// further replies are ignored.
			if("1".equals(tex[1])){
				if (password == null) {
					password = tex[2];
					setPayPassword();
				} else if (rePassword == null) {
					rePassword = tex[2];
					setPayPassword();
				}
			}
		}
	}

	/**
	 * Used for both the password and the binding request; actionUrl is appended to ServiceAddress.
	 * onPostExecute relies on isSetPassword to know which request it is answering.
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {

		private String actionUrl;

		public MyAsyncTask(String action) {
			this.actionUrl = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Created once and reused by later requests.
			if (bldia == null)
				bldia = new BlockDialog(BandCardActivity.this);
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			Map<String, String> usermap = params[0];
			// The map is turned into JSON, then Base64. The first Base64 character is sent as
			// "key" and the rest as "cipherText", with a fixed "id". For example, an encoding
			// starting "eyJh" sends key "e" and cipherText starting "yJh".
			final String str = JsonUtil.jsonmap(usermap);
			final String encoded = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
			final String key = encoded.substring(0, 1);
			final String cipherText = encoded.substring(1);
			Map<String, String> upload = new HashMap<String, String>();
			upload.put("key", key);
			upload.put("cipherText", cipherText);
			upload.put("id", "A");
			String result = null;
			try {
				result = HttpUtil
						.sendPostMapData(DefaultConfigs.ServiceAddress
								+ actionUrl, upload);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(BandCardActivity.this, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// The reply is rebuilt as key followed by cipherText and Base64-decoded. This
					// happens before the code is checked, so a reply missing either field ends in
					// the catch whatever its code.
					String steuser = new StringBuilder(json.getString("key"))
							.append(json.getString("cipherText")).toString();
					byte[] mybyte = Base64.decode(steuser, Base64.DEFAULT);
					String decstr = new String(mybyte);
					Log.i("tfb", " 绑定银行卡：result:" + decstr);
					if (code == 1) {
						// After the password succeeds, the flags are cleared and the card is
						// submitted at once from the current form, so one press can finish both
						// steps.
						if (isSetPassword) {
							isSetPassword = false;
							isFirst = false;
							submit();
						} else {
							JSONObject exchange = new JSONObject(decstr);
							String msg = exchange.getString("msg");
							Toast.makeText(BandCardActivity.this, msg, Toast.LENGTH_LONG).show();
							// Tells the launching activity that a card was bound.
							setResult(21);
							finish();
						}
					} else if (code == 2) {
						JSONObject err = new JSONObject(decstr);
						String error = err.getString("msg");
						tsdia = new TishiDialogButton(BandCardActivity.this,
								error);
						tsdia.show();
					} else if (code == 3) {
						// Opens the login screen without finishing this one.
						Intent mIntent = new Intent(BandCardActivity.this,
								LoginActivity.class);
						startActivity(mIntent);
					} else {
						// Any other code is shown as a raw number.
						tsdia = new TishiDialogButton(BandCardActivity.this,
								"code:" + code);
						tsdia.show();
					}

				} catch (Exception e) {
					tsdia = new TishiDialogButton(BandCardActivity.this, "异常:"
							+ e.getMessage());
					tsdia.show();
				}
			}
		}

	}
}
