/*
 * Lists the user's mailing addresses fetched from set/mailingAddressList.html and returns the one
 * tapped to the caller. onCreate reads the uuid extra and starts getaddrs, which posts the stored
 * token, decodes the reply into Addressinfo objects appended to list, and sets a new
 * AddressAdapter built from list and that uuid. Tapping a row finishes with result code 3 and the
 * chosen item under the extra "ai". The add link starts AddaddressActivity with request code 1,
 * and a result of 1 from it swaps in an empty list and fetches again.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvozo.adapter.AddressAdapter;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.Addressinfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressActivity extends Activity {
	private ListView listview;
	private TextView addaddres;
	private ImageView btn_return;
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	private List<Addressinfo> list = new ArrayList<Addressinfo>();
	private AddressAdapter ad;
	/**
	 * The uuid extra from the starting intent, null when absent; it is only passed on to
	 * AddressAdapter.
	 */
	private String userchoiseuuid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address);
		userchoiseuuid = getIntent().getStringExtra("uuid");
		initvalue();
		getaddrs gd = new getaddrs();
		gd.execute();
	}
	
	private void initvalue(){
		bldia = new BlockDialog(this);
		listview = (ListView)findViewById(R.id.listview);
		addaddres = (TextView)findViewById(R.id.addaddres);
		btn_return = (ImageView)findViewById(R.id.btn_return);
		//item事件
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// Position indexes the list field, which is the list the current adapter was built
				// from once a fetch has finished.
				intent.putExtra("ai",list.get(position));
				AddressActivity.this.setResult(3,intent);
				finish();
			}
		});
		
		//点击添加收货地址
		addaddres.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddressActivity.this,AddaddressActivity.class);
				startActivityForResult(intent, 1);
			}
		});
		
		//返回
		btn_return.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) {
			// A fresh list is needed because getaddrs appends to list; reusing the old one would
			// show each earlier address twice after the reload.
			list = new ArrayList<Addressinfo>();
			getaddrs gd = new getaddrs();
			gd.execute();
		}
	}



	class getaddrs extends AsyncTask<Object, Object, Object>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Map<String,String> map = new HashMap<String, String>();
			// Token read from shared preferences, an empty string if none is stored.
			map.put("token", SharedPreferencesUtil.getString(AddressActivity.this, "token", ""));
			String result = null;
			try {
				 result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress+"set/mailingAddressList.html", DefaultConfigs.get(map));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if(result==null){
				tsdia = new TishiDialogButton(AddressActivity.this, "无法连接服务器");
				tsdia.show();
			}else{
				try {
					JSONObject json = new JSONObject(result.toString());
					int code = json.getInt("code");
					// Any code other than 1 leaves the list as it was and shows nothing.
					if(code==1){
						String key = json.getString("key");
						String cipherText = json.getString("cipherText");
						// The address list arrives as key and cipherText concatenated into one
						// Base64 string. It must decode to a JSON array.
						String steuser = key+cipherText;
						byte[] bytes = Base64.decode(steuser, Base64.DEFAULT);
						// The decoded bytes are turned into text with the platform's default
						// charset.
						String decstr = new String(bytes);
						JSONArray jsonres = new JSONArray(decstr);
						for(int i=0;i<jsonres.length();i++){
							Addressinfo ai = new Addressinfo();
							JSONObject jsonobj = jsonres.getJSONObject(i);
							// Every field is read with getString, so an entry missing any of the
							// six keys throws; the items added before it stay in list, but the
							// adapter is not replaced.
							ai.setAddress(jsonobj.getString("address"));
							ai.setArea(jsonobj.getString("area"));
							ai.setName(jsonobj.getString("name"));
							ai.setPhone(jsonobj.getString("phoneNum"));
							ai.setPostalcode(jsonobj.getString("postalcode"));
							ai.setUuid(jsonobj.getString("uuid"));
							list.add(ai);
						}
						ad =  new AddressAdapter(AddressActivity.this, list, userchoiseuuid);
						listview.setAdapter(ad);
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(AddressActivity.this, "出错了！！！");
					tsdia.show();
				}
				
			}
		}
		
	}

}
