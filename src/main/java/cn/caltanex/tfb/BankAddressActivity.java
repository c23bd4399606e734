/*
 * Lets the user search the branches of the bank given in the "bank_no" extra and returns the
 * tapped branch to the caller. A search posts the bank number and keyword through
 * DefaultConfigs.get, decodes the Base64 reply into BankInfo objects and lists their names.
 * Tapping a row returns its code and name as "bank_code" and "bank_address" and closes the screen.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.BankInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 银行的开户行
 */
public class BankAddressActivity extends Activity {

	private ListView mListView;
	private EditText edtKeywords; // 搜索关键字
	private String bankNo;
	private BankAddressAdapter mAdapter;
	/**
	 * Replaced with a new list on each successful search. A failed search keeps the previous list
	 * on screen.
	 */
	private List<BankInfo> bankInfos;
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	private AdapterView.OnItemClickListener mOnItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// getItemAtPosition goes through the adapter's getItem, so position indexes bankInfos
			// directly.
			BankInfo bank = (BankInfo) parent.getItemAtPosition(position);
			String name = bank.getBankName();
			Intent intent = new Intent();
			intent.putExtra("bank_code", bank.getBankCode());
			intent.putExtra("bank_address", name);
			// The caller reads only the two extras; the result code itself is not checked there.
			setResult(22, intent);
			finish();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_address);
		initValue();
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}

	private void initValue() {
		// Read once, so every search on this screen queries the same bank.
		bankNo = getIntent().getStringExtra("bank_no");
		mListView = (ListView) findViewById(R.id.back_address_list_view);
		edtKeywords = (EditText) findViewById(R.id.bank_address_edt_keywords);
		ImageView imgBtnSearch = (ImageView) findViewById(R.id.bank_address_search);
		imgBtnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search();
			}
		});
		mListView.setOnItemClickListener(mOnItemClick);
	}

	private void search() {
		// An empty keyword is still sent. A search runs only when the search icon is tapped.
		String keywords = edtKeywords.getText().toString();
		Map<String, String> map = new HashMap<String, String>();
		map.put("bankNo", bankNo);
		map.put("bankName", "");
		map.put("keyword", keywords);
		new MyAsyncTask().execute(map);
	}

	private class MyAsyncTask extends
			AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null)
				bldia = new BlockDialog(BankAddressActivity.this);
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
						+ "buy/bankNoQuery.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(BankAddressActivity.this,"无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// Only code 1 is decoded: key followed by cipherText, Base64-decoded into JSON
					// holding a "bankList" array.
					if (code == 1) {
						String steuser = new StringBuilder(json.getString("key")).append(
								json.getString("cipherText")).toString();
						byte[] mybyte = Base64.decode(steuser, Base64.DEFAULT);
						String decstr = new String(mybyte);
						Log.i("tfb", "银行卡开户行：result:" + decstr);
						JSONObject exchange = new JSONObject(decstr);
						JSONArray array = exchange.getJSONArray("bankList");
						// A fresh list and adapter are made each time, so results never pile up
						// across searches.
						bankInfos = new ArrayList<BankInfo>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							BankInfo bank = new BankInfo();
							bank.formatAttr(obj);
							bankInfos.add(bank);
						}
						mAdapter = new BankAddressAdapter(bankInfos);
						mListView.setAdapter(mAdapter);
					} else if (code == 2) {
						// Code 2 shows a fixed message rather than any text from the server.
						tsdia = new TishiDialogButton(BankAddressActivity.this,"系统处理异常");
						tsdia.show();
					} else {
						tsdia = new TishiDialogButton(BankAddressActivity.this,"code:" + code);
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(BankAddressActivity.this,"异常:" + e.getMessage());
					tsdia.show();
				}
			}
		}

	}

	private class BankAddressAdapter extends BaseAdapter {
		private List<BankInfo> list;

		public BankAddressAdapter(List<BankInfo> data) {
			this.list = data;
		}

		@Override
		public int getCount() {
			// A null list gives zero rows instead of failing.
			return list != null ? list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every id is 0; row clicks rely on position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new TextView is built for every row and convertView is ignored. Each row shows
			// only the branch name.
			TextView txt = new TextView(BankAddressActivity.this);
			BankInfo bank = list.get(position);
			txt.setPadding(10, 10, 0, 0);
			txt.setTextColor(getResources().getColor(R.color.black_txt));
			txt.setText(bank.getBankName());
			return txt;
		}

	}

}
