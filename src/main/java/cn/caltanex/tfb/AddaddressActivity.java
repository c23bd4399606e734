/*
 * Collects a new mailing address from five input fields, checks them in a fixed order, and posts
 * them with the stored token to set/setMailingAddress.html on a background task. onClick drives
 * the flow: the area field opens a ChoiserPopwindow, sendmsg writes a chosen area back into that
 * field, and the confirm button builds the request map and starts AddgetCon. AddgetCon shows the
 * blocking dialog before the request and dismisses it afterwards. On a reply whose code is 1 it
 * sets result code 1 and closes the activity.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiserPopwindow;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddaddressActivity extends Activity implements MessageSerober,View.OnClickListener{

	private EditText area,consignee,phone,addres,code;
	private Button addcon;
	private ImageView btn_return;
	/**
	 * A second inflation of the same layout, separate from the one on screen; it is only handed to
	 * ChoiserPopwindow.show as its view argument.
	 */
	View view;
	private TishiDialogButton tsdia;
	private BlockDialog bldia;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addaddress);
		// Registers this activity as the Singleton's MessageSerober; sendmsg is the method that
		// interface requires.
		Singleton.getInstance().setMessage(this);
		initvalue();
	}
	
	private void initvalue(){
		bldia = new BlockDialog(this);
		view = LayoutInflater.from(this).inflate(R.layout.addaddress, null);
		consignee = (EditText) findViewById(R.id.consignee);//收货人
		phone = (EditText) findViewById(R.id.phone);//电话
		area = (EditText) findViewById(R.id.area);//区域
		addres = (EditText) findViewById(R.id.addres);//详细地址
		code = (EditText) findViewById(R.id.code);//邮编
		addcon = (Button) findViewById(R.id.addcon);
		addcon.setText("确定");
		btn_return = (ImageView) findViewById(R.id.btn_return);
		area.setOnClickListener(this);
		addcon.setOnClickListener(this);
		btn_return.setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.area:
			ChoiserPopwindow cp = new ChoiserPopwindow(this);
			cp.show(view);
			break;
		case R.id.addcon:
			//收货人
			String name = consignee.getText()+"";
			if("".equals(name)){
				tsdia = new TishiDialogButton(this, "收件人不能为空");
				tsdia.show();
				break;
			}
			//手机号码
			String phoneNum = phone.getText()+"";
			if(!Utils.isMobile(phoneNum)){
				tsdia = new TishiDialogButton(this, "请输入正确的手机号码");
				tsdia.show();
				break;
			}
			//区域
			String areatex = area.getText()+"";
			if("".equals(areatex)){
				tsdia = new TishiDialogButton(this, "区域不能为空");
				tsdia.show();
				break;
			}
			//详细地址
			String address = addres.getText()+"";
			if("".equals(address)){
				tsdia = new TishiDialogButton(this, "详细地址不能为空");
				tsdia.show();
				break;
			}
			//邮编
			String postalcode = code.getText()+"";
			if("".equals(postalcode)){
				tsdia = new TishiDialogButton(this, "邮编不能为空");
				tsdia.show();
				break;
			}
			
			Map<String,String> map = new HashMap<String, String>();
			map.put("name", name);
			map.put("phoneNum", phoneNum);
			map.put("area", areatex);
			map.put("address", address);
			map.put("postalcode", postalcode);
			// The token comes from shared preferences and is an empty string when none has been
			// saved.
			map.put("token", SharedPreferencesUtil.getString(this, "token", ""));
			
			AddgetCon ac = new AddgetCon();
			ac.execute(map);
			break;
		default:
			break;
		}
		
	}

	@Override
	public void sendmsg(String... tex) {
		// Only a first argument that parses to 1 is handled; it joins tex[1] and tex[2] with a
		// space, so "A" and "B" become "A B". A non-numeric first argument throws
		// NumberFormatException.
		if(Integer.parseInt(tex[0]) == 1){
			area.setText(tex[1]+" "+tex[2]);
		}
		
	}
	
	
	class AddgetCon extends AsyncTask<Object, Object, Object>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}

		@Override
		protected Object doInBackground(Object... params) {
			Map<String,String> map = (Map)params[0];
			String result = null;
			try {
				// Any exception from the request is printed and leaves result null, which
				// onPostExecute reports as a connection failure.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress+"set/setMailingAddress.html", DefaultConfigs.get(map));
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
				tsdia = new TishiDialogButton(AddaddressActivity.this, "无法连接服务器");
				tsdia.show();
			}else{
				try {
					JSONObject json = new JSONObject(result.toString());
					int code = json.getInt("code");
					// Code 1 returns result code 1, which AddressActivity checks before reloading
					// its list; any other code leaves this screen open with no message.
					if(code==1){
						AddaddressActivity.this.setResult(1);
						finish();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(AddaddressActivity.this, "出错了！！！");
					tsdia.show();
				}
				
			}
		}
	}

	
}
