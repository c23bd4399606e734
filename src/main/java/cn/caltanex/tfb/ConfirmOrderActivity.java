/*
 * Shows an order passed in through the intent, lets the buyer pick a trade way and an address
 * through child activities, and posts the order to the server. onCreate must call initvalue before
 * filling the product views, since the view fields are null until then. onActivityResult sets the
 * shared isOnLine flag and the address views, and onClick reads both to build the request map.
 * qrzfAsy sends that map off the main thread. Its result either opens the bought-items screen,
 * asks through a dialog whether to pay now (answered via mSerober), or shows an error dialog.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.DialogButton;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.Addressinfo;
import cn.torvozo.model.Oderconfim;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.ImageLoader;
import cn.torvozo.utlis.JsonUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfirmOrderActivity extends Activity implements View.OnClickListener {
	private BlockDialog bldia;

	private ImageView btn_return;
	private LinearLayout transactionslayout, addrinfolayout;// 快递还是自取
	private TextView jyfs;// jiao ti 方式
	private TextView order_detail_txt_buyer_add;// 收货地址
	private TextView order_detail_txt_buyer_name;// 收货人
	private TextView order_detail_txt_buyer_tel;// 手机号码
	private ImageView order_detail_img_product;// 商品图片
	private TextView order_detail_txt_product_name;// 商品名称
	private TextView order_detail_txt_product_price;// 商品价格
	private TextView order_detail_txt_product_unit;// 单位
	private TextView order_detail_txt_money;// 金额
	private TextView number;// 购物数量
	private TextView confirm_order_txt_submit;// 提交订单
	/**
	 * Read from the "orderconfim" extra in onCreate and dereferenced at once, so that extra must
	 * be present; price, count and ids for the request all come from it.
	 */
	private Oderconfim of;// 商品详情
	/**
	 * Null until an address returns with request code 3; sent as the "uuid" extra each time
	 * AddressActivity is opened.
	 */
	private String uuid;// 选择收货地址返回的id
	/**
	 * Set only after an online order succeeds, then handed to the card screen by mSerober.
	 */
	private String orderId;

	private TishiDialogButton tsdia;

	/**
	 * Written in onActivityResult from the user's choice; selects payflag and receivingWay on
	 * submit and the branch taken after a successful order.
	 */
	private boolean isOnLine = false;// 交易方式，默认是线下交易

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirm_order);
		of = (Oderconfim) getIntent().getSerializableExtra("orderconfim");
		initvalue();

		ImageLoader img = new ImageLoader(this);
		img.displayImage(DefaultConfigs.FileAddress + of.getImgurl(), this, order_detail_img_product);
		order_detail_txt_product_name.setText(of.getPname());
		order_detail_txt_product_price.setText(of.getPrice() + "");
		order_detail_txt_product_unit.setText("/" + of.getUnit());
		number.setText(of.getShopnumber() + "");
		// Total is count times price, e.g. 4 units at 5 show as 20元.
		order_detail_txt_money.setText((of.getShopnumber() * of.getPrice()) + "元");
	}

	/**
	 * Binds each view from the layout and routes the four clickable ones to onClick.
	 */
	private void initvalue() {
		bldia = new BlockDialog(this);
		btn_return = (ImageView) findViewById(R.id.btn_return);
		transactionslayout = (LinearLayout) findViewById(R.id.transactionslayout);
		jyfs = (TextView) findViewById(R.id.jyfs);
		order_detail_txt_buyer_add = (TextView) findViewById(R.id.order_detail_txt_buyer_add);
		order_detail_txt_buyer_name = (TextView) findViewById(R.id.order_detail_txt_buyer_name);
		order_detail_txt_buyer_tel = (TextView) findViewById(R.id.order_detail_txt_buyer_tel);
		addrinfolayout = (LinearLayout) findViewById(R.id.addrinfolayout);

		order_detail_img_product = (ImageView) findViewById(R.id.order_detail_img_product);
		order_detail_txt_product_name = (TextView) findViewById(R.id.order_detail_txt_product_name);
		order_detail_txt_product_price = (TextView) findViewById(R.id.order_detail_txt_product_price);
		order_detail_txt_product_unit = (TextView) findViewById(R.id.order_detail_txt_product_unit);
		order_detail_txt_money = (TextView) findViewById(R.id.order_detail_txt_money);
		number = (TextView) findViewById(R.id.number);
		confirm_order_txt_submit = (TextView) findViewById(R.id.confirm_order_txt_submit);

		btn_return.setOnClickListener(this);
		transactionslayout.setOnClickListener(this);
		addrinfolayout.setOnClickListener(this);
		confirm_order_txt_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.transactionslayout:
			Intent intent = new Intent(this, TransactionsActivity.class);
			// Request code 1 is matched in onActivityResult only together with result code 1.
			startActivityForResult(intent, 1);
			break;
		case R.id.addrinfolayout:
			Intent intent1 = new Intent(this, AddressActivity.class);
			intent1.putExtra("uuid", uuid);
			// Request code 3 pairs with result code 3 in onActivityResult; other code pairs are
			// ignored.
			startActivityForResult(intent1, 3);
			break;
		case R.id.confirm_order_txt_submit:// 提交购买
			Map<String, String> map = new HashMap<String, String>();
			// With no stored user id or token the map still gets null entries; a code 3 reply then
			// leads to the login screen.
			map.put("buyerId", SharedPreferencesUtil.getString(this, DefaultConfigs.USER_ID, null));
			String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
			map.put("token", token);

			Map<String, String> sellermap = new HashMap<String, String>();
			sellermap.put("productId", of.getUuid() + "");
			sellermap.put("amount", of.getShopnumber() + "");
			sellermap.put("price", of.getPrice() + "");
			sellermap.put("amt", (of.getPrice() * of.getShopnumber()) + "");
			sellermap.put("sellerId", of.getSellerid() + "");
			// The JSON text then has every backslash removed and any quote directly before [ or
			// after ] dropped.
			map.put("seller", JsonUtil.jsonmap(sellermap).replace("\\", "").replace("\"[", "[").replace("]\"", "]"));
			map.put("orderAmt", (of.getPrice() * of.getShopnumber()) + "");
			// Receiver fields are read from the address views as currently displayed, whether or
			// not an address was picked.
			map.put("receiver", order_detail_txt_buyer_name.getText() + "");
			map.put("receiverPhone", order_detail_txt_buyer_tel.getText() + "");
			map.put("receiverAdd", order_detail_txt_buyer_add.getText() + "");
			map.put("receiverCode", "40000");
			// Online sends payflag 2 and receivingWay 2; offline, the default, sends 3 and 1.
			if (isOnLine) {
				map.put("payflag", "2");
				map.put("receivingWay", "2");
			} else {
				map.put("payflag", "3");
				map.put("receivingWay", "1");
			}

			qrzfAsy qa = new qrzfAsy();
			// A new task runs per tap, so each tap posts another order.
			qa.execute(map);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == 1) {
			// Any value other than 1, including the default 0 when the extra is absent, is treated
			// as offline.
			int userchoise = data.getIntExtra("userchoise", 0);
			if (userchoise == 1) {
				isOnLine = true;
				jyfs.setText("在线交易 〉");
				Intent intent = new Intent(this, AddressActivity.class);
				intent.putExtra("uuid", uuid);
				// Choosing online goes straight on to the address picker under request code 3.
				startActivityForResult(intent, 3);
			} else {
				isOnLine = false;
				jyfs.setText("线下交易 〉");
				// Offline hides the address block; its text views keep their contents.
				addrinfolayout.setVisibility(View.GONE);
			}
		} else if (requestCode == 3 && resultCode == 3) {
			addrinfolayout.setVisibility(View.VISIBLE);
			Addressinfo ai = (Addressinfo) data.getSerializableExtra("ai");
			// Stored so the next AddressActivity launch receives the current choice.
			uuid = ai.getUuid();
			// Area and address are joined with nothing between them.
			order_detail_txt_buyer_add.setText(ai.getArea() + ai.getAddress());
			order_detail_txt_buyer_name.setText(ai.getName());
			order_detail_txt_buyer_tel.setText(ai.getPhone());
		}
	}

	/**
	 * 确认购买订单，异步请求
	 */
	class qrzfAsy extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking dialog stays up until onPostExecute dismisses it.
			bldia.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object doInBackground(Object... params) {
			Map<String, String> map = (Map<String, String>) params[0];
			String result = null;
			try {
				// Any exception is printed and leaves result null, which onPostExecute reports as
				// no server connection.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "buy/buyitnow.html",
						DefaultConfigs.get(map));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(ConfirmOrderActivity.this, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result.toString());
					// Only codes 1, 2, 9 and 3 are handled; any other code just closes the
					// blocking dialog with no message.
					int code = json.getInt("code");
					if (code == 1) {
						// The key and cipherText fields are concatenated, Base64-decoded as one
						// string, and parsed as JSON.
						String steuser = json.getString("key") + json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
						Log.i("tfb", " 确认订单：result:" + decstr);
						JSONObject obj = new JSONObject(decstr);
						if (isOnLine) {
							// getString throws if orderid is absent, which falls into the catch
							// and shows the generic error.
							orderId = obj.getString("orderid");
							// mSerober is registered with the Singleton before the pay question is
							// shown.
							Singleton.getInstance().setMessage(mSerober);
							DialogButton builder = new DialogButton(ConfirmOrderActivity.this, "下单成功，是否现在付款？");
							builder.show();
						} else {
							Intent intent = new Intent(ConfirmOrderActivity.this, HaveToBuyAndSoldActivity.class);
							intent.putExtra("buy", true);
							startActivity(intent);
							finish();
						}
					} else if (code == 2) {
						tsdia = new TishiDialogButton(ConfirmOrderActivity.this, "系统处理异常");
						tsdia.show();
					} else if (code == 9) {
						tsdia = new TishiDialogButton(ConfirmOrderActivity.this, "交易失败：没有库存！");
						tsdia.show();
					} else if (code == 3) {// 点击确认订单的时候用户没有登录
						Intent intent = new Intent(ConfirmOrderActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				} catch (Exception e) {
					// Parse failures or missing fields anywhere above end here with a generic
					// error dialog.
					tsdia = new TishiDialogButton(ConfirmOrderActivity.this, "出错了！！！");
					tsdia.show();
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Acts only when the first argument is "1"; a second argument "1" opens the card screen with
	 * orderId, anything else opens the bought-items list, and both paths close this screen.
	 */
	private MessageSerober mSerober = new MessageSerober() {
		@Override
		public void sendmsg(String... tex) {
			// Needs at least one argument, and two when the first is "1".
			if ("1".equals(tex[0])) {
				// 点击确定去支付
				if ("1".equals(tex[1])) {
					Intent intent = new Intent(ConfirmOrderActivity.this, BankCardsManageActivity.class);
					intent.putExtra("orderId", orderId);
					startActivity(intent);
				} else {
					Intent intent = new Intent(ConfirmOrderActivity.this, HaveToBuyAndSoldActivity.class);
					intent.putExtra("buy", true);
					startActivity(intent);
				}
				finish();
			}
		}
	};
}
