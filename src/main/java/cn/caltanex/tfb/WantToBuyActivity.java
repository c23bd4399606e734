/*
 * Lets a user post a new buy request, or edit one passed in the intent as "productInfo", and sends
 * it to the server. onCreate inflates the layout, registers the activity with Singleton as the
 * MessageSerober receiver, and fills the form through initValue. The submit button calls
 * releaseSubmit, which checks the fields and builds a parameter map for ReleaseSubmitAsyncTask.
 * That task shows the blocking dialog, posts to the add or update endpoint in the background, and
 * on the UI thread turns the returned code into a dialog, the login screen or a form reset.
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

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiserPopwindow;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.Business;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 求购界面
 * 
 */
public class WantToBuyActivity extends Activity implements MessageSerober {
	private EditText edtTitle, edtDescribe, edtAddress, edtContacts,
			edtPhoneNum;
	private TextView txtArea;
	// 当前页面root view
	private View contentView;
	// 地区
	private ChoiserPopwindow chioseWindow;
	// 地区id
	private String areaId;
	// 提示对话框
	private TishiDialogButton tsdia;
	// 加载对话框
	private BlockDialog bldia;
	// 修改时接收旧的数据
	private Business oldProduct;

	/** 点击事件的监听 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both area views share one case. Each click builds a fresh ChoiserPopwindow anchored
			// to contentView, and the chosen area is applied later in sendmsg, not returned here.
			switch (v.getId()) {
			case R.id.buy_txt_area:
			case R.id.buy_txt_area_checke:
				// 点击选择地区
				chioseWindow = new ChoiserPopwindow(WantToBuyActivity.this);
				chioseWindow.show(contentView);
				break;
			case R.id.want_buy_submit:
				// 提交
				releaseSubmit();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The root view is kept in a field because the area popup needs it as its anchor.
		contentView = (LayoutInflater.from(this)).inflate(R.layout.want_buy,
				null);
		setContentView(contentView);
		// Registers this activity as the MessageSerober receiver; sendmsg is where a chosen area
		// is applied to areaId and the label.
		Singleton.getInstance().setMessage(this);
		// One blocking dialog is created here and reused by every submit task's onPreExecute and
		// onPostExecute.
		bldia = new BlockDialog(this);
		initValue();
	}

	/**
	 * 为各个控件赋值或注册事件
	 */
	private void initValue() {
		Button btnSubmit = (Button) findViewById(R.id.want_buy_submit);
		// 按钮显示修改
		btnSubmit.setText("发布");
		btnSubmit.setOnClickListener(mOnClickListener);

		// edittext初始化
		edtTitle = (EditText) findViewById(R.id.buy_edt_title);
		edtDescribe = (EditText) findViewById(R.id.buy_edt_describe);
		edtAddress = (EditText) findViewById(R.id.buy_edt_address);
		edtContacts = (EditText) findViewById(R.id.buy_edt_contacts);
		edtPhoneNum = (EditText) findViewById(R.id.buy_edt_phonenum);
		txtArea = (TextView) findViewById(R.id.buy_txt_area);

		// 获取旧商品数据
		oldProduct = (Business) this.getIntent().getSerializableExtra(
				"productInfo");
		// Whether oldProduct is present decides edit versus new here, the request fields in
		// releaseSubmit and the endpoint in doInBackground. In edit mode the area listeners are
		// never registered, so areaId keeps the request's own area; only creating can pick one.
		if (oldProduct != null) {
			// 点击的是修改
			edtTitle.setText(oldProduct.getBusinessname());
			edtDescribe.setText(oldProduct.getBusinessdistance());
			edtAddress.setText(oldProduct.getBusinessaddr());
			edtContacts.setText(oldProduct.getBusinessbuyname());
			edtPhoneNum.setText(oldProduct.getBusinessphone());
			txtArea.setText(oldProduct.getArea());
			// In edit mode areaId is the stored area string itself, the same text shown in
			// txtArea.
			areaId = oldProduct.getArea();
		} else {
			// 选择地区初始化
			txtArea.setOnClickListener(mOnClickListener);
			final TextView txtAreaChecked = (TextView) findViewById(R.id.buy_txt_area_checke);
			txtAreaChecked.setOnClickListener(mOnClickListener);
			// 联系人手机
			String phone = SharedPreferencesUtil.getString(this,
					DefaultConfigs.USER_PHONE_NUMBER, null);
			String name = SharedPreferencesUtil.getString(this,
					DefaultConfigs.USER_NAME, null);
			edtContacts.setText(name);
			edtPhoneNum.setText(phone);
		}

	}

	/**
	 * 提交成功后， 重置
	 */
	private void resetValue() {
		// Contact, phone and area are left as they are, so another request can reuse them.
		edtTitle.setText("");
		edtDescribe.setText("");
		edtAddress.setText("");
	}

	public void onAction(View v) {
		// Only the return button is handled; any other view routed here does nothing.
		switch (v.getId()) {
		case R.id.btn_return:
			// 返回
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 提交发布请求
	 * <p>
	 * 详细描述：<br>
	 * 非空验证，格式验证
	 */
	private void releaseSubmit() {
		final String title = edtTitle.getText().toString();
		final String describe = edtDescribe.getText().toString();
		final String address = edtAddress.getText().toString();
		final String contact = edtContacts.getText().toString();
		final String phone = edtPhoneNum.getText().toString();

		// Title, contact and phone are required, while address and description may be empty. The
		// phone format is checked only once all three are filled.
		if (Utils.isEmpty(title) || Utils.isEmpty(contact)
				|| Utils.isEmpty(phone)) {
			tsdia = new TishiDialogButton(this, "请将信息填写完整");
			tsdia.show();
		} else if (!Utils.isMobile(phone)) {
			tsdia = new TishiDialogButton(this, "请输入正确的电话号码");
			tsdia.show();
		} else {
			// 全部ok,异步提交数据到服务器
			String token = SharedPreferencesUtil.getString(this,
					DefaultConfigs.USER_TOKEN, null);
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("productname", title);
			map.put("productaddr", address);
			map.put("productremark", describe);
			map.put("productcontact", contact);
			map.put("productphone", phone);
			// areaId is sent as initValue or sendmsg last set it.
			map.put("area", areaId);
			// Editing sends businessid to name the record. Creating sends the current
			// MyApplication coordinates as strings instead.
			if (oldProduct != null) {
				map.put("businessid", oldProduct.getBusinessid());
			} else {
				// 新增求购时传经纬度
				map.put("longitude", String.valueOf(MyApplication.lng));
				map.put("latitude", String.valueOf(MyApplication.lat));
			}
			new ReleaseSubmitAsyncTask().execute(map);
		}
	}

	/**
	 * 获取选择的地区
	 */
	@Override
	public void sendmsg(String... tex) {
		// Only a first argument of "1" is acted on, and then the second and third are joined with
		// a space. For example ("1", "A", "B") sets both areaId and the label to "A B"; other
		// first values are ignored.
		if ("1".equals(tex[0])) {
			areaId = tex[1] + " " + tex[2];
			txtArea.setText(tex[1] + " " + tex[2]);
		}
	}

	/**
	 * 发布商品异步连接
	 * <p>
	 * 返回code定义：
	 * <p>
	 * 1：成功<br>
	 * 2：系统处理异常<br>
	 * 3：需要登录
	 */
	private class ReleaseSubmitAsyncTask extends
			AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			// result stays null if the post throws, and onPostExecute reports that as "无法连接服务器".
			String result = null;
			try {
				// 短地址
				String action = null;
				// The endpoint follows the same oldProduct test that chose the request fields.
				if (null == oldProduct) {
					action = "tfw/addBuyInfo.html";// 新增
				} else {
					action = "tfw/updateBuyInfo.html";// 修改
				}
				result = HttpUtil.sendPostMapData(
						DefaultConfigs.ServiceAddress + action,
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

			// A null result means doInBackground caught an exception.
			if (null == result) {
				tsdia = new TishiDialogButton(WantToBuyActivity.this, "无法连接服务器");
				tsdia.show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				// Codes 1 to 3 follow the class Javadoc. Any other code is shown raw, so code 5
				// shows "code:5".
				if (code == 1) {
					// 获取返回的数据
					String steuser = json.getString("key")
							+ json.getString("cipherText");
					String decstr = new String(Base64
							.decode(steuser, Base64.DEFAULT));
					Log.i("tfb", "求购发布：result:" + decstr);
					tsdia = new TishiDialogButton(WantToBuyActivity.this, "发布成功");
					tsdia.show();
					// 清空已经输入的内容
					resetValue();
				} else if (code == 2) {
					tsdia = new TishiDialogButton(WantToBuyActivity.this,
							"系统处理异常");
					tsdia.show();
				} else if (code == 3) {
					// Code 3 opens LoginActivity without a dialog and leaves the form as entered.
					Intent intent = new Intent(WantToBuyActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					tsdia = new TishiDialogButton(WantToBuyActivity.this,
							"code:" + code);
					tsdia.show();
				}
			} catch (Exception e) {
				// Unparseable JSON or a missing code, key or cipherText field lands here, and the
				// exception message is shown.
				tsdia = new TishiDialogButton(WantToBuyActivity.this, "异常:"
						+ e.getMessage());
				tsdia.show();
				e.printStackTrace();
			}
		}
	}
}
