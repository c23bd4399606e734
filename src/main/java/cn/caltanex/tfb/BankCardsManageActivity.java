/*
 * Lists the user's bank cards and, when started with an "orderId" extra, lets the user pick an
 * active card and pay for that order. getData and paySubmit both post through MyAsyncTask, and the
 * shared isPay flag tells onPostExecute whether the decoded reply is a card list to show or a
 * payment result. Clicking a card either opens BankCardDetailActivity or moves the single check
 * mark tracked by oldCheckedPosition. The confirm button registers mSerober with Singleton and
 * asks for a pay password, and that reply triggers paySubmit. Coming back from the detail or
 * add-card screen with result code 21 reloads the list.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.choisecity.CityDB;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.DialogInput;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.BankInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的银行卡
 *
 */
public class BankCardsManageActivity extends Activity {
	private TishiDialogButton tsdia;
	private SwipeRefreshLayout mSwipeRefresh;
	/**
	 * Index in bankInfos of the checked card, or -1 when no card is checked. It is reset to -1
	 * each time a new list arrives, so it never points into a list that has been replaced.
	 */
	private int oldCheckedPosition = -1;
	private ListView mListView;
	private BlockDialog bldia;
	/**
	 * Null means plain management mode: clicks open card details and the confirm button is hidden.
	 * Non-null means pay-for-order mode.
	 */
	private String orderId;
	/**
	 * getData sets this to false and paySubmit sets it to true just before each request. Because
	 * one flag serves every request, the request started most recently decides how each reply is
	 * parsed.
	 */
	private boolean isPay = false;
	/**
	 * Null until the first list reply arrives. paySubmit indexes it with oldCheckedPosition.
	 */
	private List<BankInfo> bankInfos;

	private BankCardsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_cards_manage);
		orderId = getIntent().getStringExtra("orderId");
		initValue();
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

	private void initValue() {
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala,
				R.color.xiala, R.color.xiala);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				getData();
			}
		});
		mListView = (ListView) findViewById(R.id.swipe_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BankInfo bank = (BankInfo) parent.getItemAtPosition(position);
				// 选择卡支付和我的银行卡的详情
				if (orderId == null) {
					Intent intent = new Intent(BankCardsManageActivity.this,
							BankCardDetailActivity.class);
					intent.putExtra("bankInfo", bank);
					startActivityForResult(intent, 21);
				} else {
					// Only cards with status "1" can be checked for payment. For example, clicking
					// row 2 while row 0 is checked clears row 0's flag, checks row 2, sets
					// oldCheckedPosition to 2 and redraws the list.
					if ("1".equals(bank.getStatus())) {
						if (oldCheckedPosition >= 0) {
							BankInfo bankInfo = (BankInfo) parent
									.getItemAtPosition(oldCheckedPosition);
							bankInfo.setChecked(false);
						}
						bank.setChecked(true);
						oldCheckedPosition = position;
						mAdapter.notifyDataSetChanged();
					}
				}

			}
		});

		View footer = LayoutInflater.from(this).inflate(
				R.layout.bank_cards_manage_footer, null);
		Button btnConfirm = (Button) footer
				.findViewById(R.id.bank_cards_manage_confirm);
		btnConfirm.setText("确定");
		if (orderId == null) {
			btnConfirm.setVisibility(View.GONE);
		} else {

			btnConfirm.setOnClickListener(mOnClickListener);
		}
		// The footer is added as not selectable, so clicks on it never reach the item listener.
		// Item positions also still match bankInfos indices, because the footer comes after the
		// data rows.
		mListView.addFooterView(footer, null, false);
		TextView toAdd = (TextView) findViewById(R.id.bank_cards_manage_to_add);
		toAdd.setOnClickListener(mOnClickListener);

		// Starts with an empty adapter so the list can be drawn before any reply arrives;
		// onPostExecute swaps in a new adapter on each reload.
		mAdapter = new BankCardsAdapter(null);
		mListView.setAdapter(mAdapter);
		
		getData();
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.bank_cards_manage_to_add:
				// 跳转到添加银行卡
				Intent intent = new Intent(BankCardsManageActivity.this,
						BandCardActivity.class);
				// Passes the current card count, which is 0 before any list has loaded.
				intent.putExtra("size", bankInfos != null ? bankInfos.size() : 0);
				startActivityForResult(intent, 21);
				break;
			// Without a checked card this click does nothing. With one, mSerober becomes
			// Singleton's receiver before the password dialog opens.
			case R.id.bank_cards_manage_confirm:
				// 支付提交
				if (oldCheckedPosition >= 0) {
					//设置监听
					Singleton.getInstance().setMessage(mSerober);
					DialogInput dialog = new DialogInput(BankCardsManageActivity.this, "请输入支付密码");
					dialog.show();
				}

				break;
			default:
				break;
			}
		}
	};
	/**
	 * Acts only when the first string is "21" and the second is "1", and then takes the entered
	 * password from the third string, so all three strings must be present in that case.
	 */
	private MessageSerober mSerober = new MessageSerober() {
		//回传消息
		@Override
		public void sendmsg(String... tex) {
			//"21" == "支付密码提交"， "1" == "确认"
			if("21".equals(tex[0]) && "1".equals(tex[1])) {
				String password = tex[2];
				paySubmit(password);
			}
		}
	};
	/**
	 * 支付提交
	 * 点击自己点击的银行卡
	 * 输入支付密码后提交
	 */
	private void paySubmit(String password) {
		// Marks the next reply as a payment result. The password is passed through
		// DefaultConfigs.md5 and sent with the order id and the checked card's number to
		// buy/doPay.html.
		isPay = true;
		String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN,
				null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("payPwd", DefaultConfigs.md5(password));
		map.put("orderId", orderId);
		String account = bankInfos.get(oldCheckedPosition).getCardNumber();
		map.put("account", account);
		new MyAsyncTask("buy/doPay.html").execute(map);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is ignored. Only result code 21, which BankCardDetailActivity sets
		// after a successful unbind, triggers a reload.
		if (resultCode == 21) {
			getData();
		}
	}

	private void getData() {
		// Also called by pull-to-refresh. Clearing isPay makes the reply be read as the "accts"
		// list.
		isPay = false;
		String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN,
				null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		new MyAsyncTask("pc/findAccts.html").execute(map);
	}

	private class BankCardsAdapter extends BaseAdapter {

		private List<BankInfo> list;

		public BankCardsAdapter(List<BankInfo> data) {
			list = data;
		}

		@Override
		public int getCount() {
			// A null list, as passed at startup, shows zero rows.
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoder hoder = null;
			if (convertView == null) {
				hoder = new ViewHoder();
				convertView = LayoutInflater.from(
						BankCardsManageActivity.this).inflate(
						R.layout.bank_cards_manage_item, null);

				hoder.bankName = (TextView) convertView
						.findViewById(R.id.bank_card_item_txt_backname);
				hoder.cardNumber = (TextView) convertView
						.findViewById(R.id.bank_card_item_txt_cardnumber);
				hoder.state = (TextView) convertView
						.findViewById(R.id.bank_card_item_txt_status);
				hoder.checked = (ImageView) convertView
						.findViewById(R.id.bank_card_item_img_checked);
				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}
			BankInfo bank = list.get(position);
			//用于获得所有的银行卡名字
			String path = "/data" + Environment.getDataDirectory().getAbsolutePath()
						+ File.separator + "cn.caltanex.tfb" + File.separator + "city.db";
			// A CityDB is opened and its bank map is read for every row drawn. The resolved name
			// is also stored on the BankInfo, so the card later passed to BankCardDetailActivity
			// carries it. The name is null when the bank id is not in the map.
			Map<String, String> banksMap = new CityDB(BankCardsManageActivity.this,path).getallmapbank();
			String bankName = banksMap.get(bank.getBankId());
			bank.setBankName(bankName);

			hoder.bankName.setText(bankName);
			hoder.cardNumber.setText(bank.getCardNumberStr());
			hoder.state.setText(bank.getStatusStr());
			// Status "1" is drawn in the normal text color; any other status is drawn in red.
			if ("1".equals(bank.getStatus())) {
				hoder.state.setTextColor(getResources().getColor(
						R.color.black_txt));
			} else {
				hoder.state.setTextColor(getResources().getColor(
						R.color.price_red));
			}
			// A checked card shows the check mark in place of its status text.
			if (bank.isChecked()) {
				hoder.checked.setVisibility(View.VISIBLE);
				hoder.state.setVisibility(View.GONE);
			} else {
				hoder.checked.setVisibility(View.GONE);
				hoder.state.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

		private class ViewHoder {
			TextView bankName;
			TextView cardNumber;
			TextView state;
			ImageView checked;
		}
	}
	
	private class MyAsyncTask extends
			AsyncTask<Map<String, String>, String, String> {
		/**
		 * Path relative to DefaultConfigs.ServiceAddress that this run posts to.
		 */
		private String actionUrl;

		public MyAsyncTask(String action) {
			this.actionUrl = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null)
				bldia = new BlockDialog(BankCardsManageActivity.this);
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				// Any failure is only printed and leaves result null, which is then reported as no
				// server connection.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + actionUrl,
						DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;

		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			// Stops the pull-to-refresh spinner whatever the outcome and whichever kind of request
			// it was.
			mSwipeRefresh.setRefreshing(false);
			if (result == null) {
				tsdia = new TishiDialogButton(BankCardsManageActivity.this, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					// Codes other than 1, 2 and 3 change nothing beyond dismissing the blocking
					// dialog.
					int code = json.getInt("code");
					if (code == 1) {
						StringBuffer sb = new StringBuffer();
						sb.append(json.getString("key"));
						sb.append(json.getString("cipherText"));
						String steuser = sb.toString();
						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						// The decoded string is parsed differently depending on isPay: as JSON
						// holding an "accts" array for a list reload, or ignored for a payment.
						if (!isPay) {
							JSONArray array = new JSONObject(decstr).getJSONArray("accts");
							// A fresh list replaces the old one and the selection is cleared, so
							// every row starts unchecked.
							bankInfos = new ArrayList<BankInfo>();
							oldCheckedPosition = -1;
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								BankInfo bank = new BankInfo();
								bank.formatAttr(obj);
								bankInfos.add(bank);
							}
							mAdapter = new BankCardsAdapter(bankInfos);
							mListView.setAdapter(mAdapter);
						} else {
							// After payment succeeds, the purchases screen opens with "buy" set to
							// true and this screen finishes, so back navigation does not return to
							// card selection.
							Toast.makeText(BankCardsManageActivity.this,
									"支付完成", Toast.LENGTH_LONG).show();
							Intent intent = new Intent(
									BankCardsManageActivity.this,
									HaveToBuyAndSoldActivity.class);
							intent.putExtra("buy", true);
							startActivity(intent);
							BankCardsManageActivity.this.finish();
						}

					} else if (code == 2) {// 系统异常！
						tsdia = new TishiDialogButton(BankCardsManageActivity.this,
								"系统处理异常");
						tsdia.show();
					} else if (code == 3) {// 未登录或需要重新登录
						Intent intent = new Intent(BankCardsManageActivity.this,
								LoginActivity.class);
						startActivity(intent);
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(BankCardsManageActivity.this,
							"异常:" + e.getMessage());
					tsdia.show();
				}
			}
		}
	}
}
