/*
 * Shows one order from the buyer's side: it loads the order by id from the server, fills in the
 * product, seller and buyer views, and turns the two action buttons into pay, cancel,
 * confirm-receipt or review actions based on the order status and receiving way. Every server call
 * runs through MyAsyncTask, which posts to the path currently held in interfaceStr. The shared
 * field excute tells onPostExecute whether a reply is a detail load (null) or the result of a
 * cancel or confirm request. Cancel and confirm first register this activity with Singleton and
 * show a confirmation dialog, and sendmsg then sends the request. Returning from a screen started
 * for a result reloads the order.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.DialogButton;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.OrderInfo;
import cn.torvozo.model.ProductInfo;
import cn.torvozo.model.UserInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 买家订单详情页
 */
public class OrderDetailsBuyerActivity extends Activity implements
		MessageSerober {

	/**
	 * Blocking dialog shown for the whole life of each request, from onPreExecute until
	 * onPostExecute dismisses it.
	 */
	private BlockDialog bldia;

	/**
	 * Relative endpoint path appended to DefaultConfigs.ServiceAddress. getData, cancelTransaction
	 * and confirmReceipt each set it right before starting a task, so the latest caller decides
	 * where the next doInBackground posts.
	 */
	private String interfaceStr;

	private Button btnPayment;
	private Button btnCancelTransaction;
	private TextView txtOrderState;
	private ImageView imgProductImg;
	private TextView txtProductName;
	private TextView txtProductPrice;
	private TextView txtMoney;
	private TextView txtUnit;
	private TextView txtNumber;
	private TextView txtSellerId;
	private TextView txtSellerName;
	private TextView txtSellerPhone;

	private LinearLayout layoutBuyer;
	private TextView txtBuyerAddress;
	private TextView txtBuyerName;
	private TextView txtBuyerPhone;

	/**
	 * Null until the first successful detail load, then replaced by a fresh object on each reload.
	 * The click listener dereferences it, which works because button listeners are attached only
	 * in setOrderStatus, and that runs only after a load has set this field.
	 */
	private OrderInfo orderInfo;

	/**
	 * Read from shared preferences when the screen is created and may be null if nothing is
	 * stored; sendmsg reads it again before an action.
	 */
	private String token;

	enum ExecuteType {
		CancelTransaction, ConfirmReceipt;
	}

	private TishiDialogButton tsdia;

	/**
	 * Null marks the pending reply as a detail load. It is set to an action type just before a
	 * dialog is shown, and only getData clears it, so after an action succeeds the value stays
	 * until the next reload.
	 */
	private ExecuteType excute;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details_buyer);

		bldia = new BlockDialog(this);

		token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		initValue();

	}

	private void initValue() {
		btnPayment = (Button) findViewById(R.id.order_detail_btn_payment);// 付款
		btnCancelTransaction = (Button) findViewById(R.id.order_detail_btn_cacel_transaction);// 取消交易
		txtOrderState = (TextView) findViewById(R.id.order_detail_sate);
		imgProductImg = (ImageView) findViewById(R.id.order_detail_img_product);
		txtProductName = (TextView) findViewById(R.id.order_detail_txt_product_name);
		txtProductPrice = (TextView) findViewById(R.id.order_detail_txt_product_price);
		txtMoney = (TextView) findViewById(R.id.order_detail_txt_money);
		txtUnit = (TextView) findViewById(R.id.order_detail_txt_unit);
		txtNumber = (TextView) findViewById(R.id.order_detail_txt_number);
		txtSellerId = (TextView) findViewById(R.id.order_detail_txt_userId);
		txtSellerName = (TextView) findViewById(R.id.order_detail_txt_userName);
		txtSellerPhone = (TextView) findViewById(R.id.order_detail_txt_userTel);

		layoutBuyer = (LinearLayout) findViewById(R.id.order_detail_layout_buyer);

		txtBuyerAddress = (TextView) findViewById(R.id.order_detail_txt_buyer_add);// 买家地址
		txtBuyerName = (TextView) findViewById(R.id.order_detail_txt_buyer_name);// 买家名称
		txtBuyerPhone = (TextView) findViewById(R.id.order_detail_txt_buyer_tel);// 买家电话

		// The first load starts here, before this activity registers itself with Singleton on the
		// next line.
		getData();

		Singleton.getInstance().setMessage(this);

	}

	private void getData() {
		String orderId;
		// The first call finds orderInfo null and takes the id from the "orderId" intent extra.
		// Later calls, from onActivityResult, reuse the id of the order already loaded.
		if (orderInfo == null) {
			orderId = getIntent().getStringExtra("orderId");
		} else {
			orderId = orderInfo.getOrderId();
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("uuid", orderId);

		interfaceStr = "pc/findmyordersbyuuid.html";
		// 查询订单详情，结果按刷新界面处理
		excute = null;

		new MyAsyncTask().execute(map);
	}

	/***
	 * 事件
	 */
	public void onAction(View v) {
		// Only the return button is handled here; any other view id falls through and does
		// nothing.
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 设置按钮状态
	 * 
	 * @param status
	 * @param receivingWay
	 */
	private void setOrderStatus(String status, String receivingWay) {
		// Example: status "30" relabels both buttons and leaves them as they are, while "02" hides
		// both. Status "01" and any code not listed keep the labels and visibility from the
		// layout.
		if ("00".equals(status) || "30".equals(status) || "90".equals(status)) {
			btnPayment.setText("付款");
			btnCancelTransaction.setText("取消交易");

		} else if ("01".equals(status)) {
			// 按钮保持原样
		} else if ("02".equals(status) || "20".equals(status)) {
			btnPayment.setVisibility(View.GONE);
			btnCancelTransaction.setVisibility(View.GONE);

		} else if ("03".equals(status)) {
			// With receiving way "1", the payment button is reused as a cancel button. The click
			// handler checks the same status and receiving way, so both places must change together.
			if ("1".equals(receivingWay)) {
				btnPayment.setText("取消交易");
			} else {
				btnPayment.setVisibility(View.GONE);
			}

			// In status "03" the second button becomes confirm receipt, whatever the receiving
			// way.
			btnCancelTransaction.setText("确认收货");

		} else if ("04".equals(status)) {
			btnPayment.setVisibility(View.GONE);
			btnCancelTransaction.setVisibility(View.GONE);

		} else if ("05".equals(status)) {
			btnPayment.setVisibility(View.GONE);
			// In status "05" only the second button remains, relabelled so it opens the review
			// screen.
			btnCancelTransaction.setText("立即评价");

		} else if ("06".equals(status)) {
			btnPayment.setVisibility(View.GONE);
			btnCancelTransaction.setVisibility(View.GONE);

		} else if ("09".equals(status)) {
			btnPayment.setVisibility(View.GONE);
			btnCancelTransaction.setVisibility(View.GONE);

		} else if ("10".equals(status) || "40".equals(status)) {
			btnPayment.setVisibility(View.GONE);
			btnCancelTransaction.setVisibility(View.GONE);

		}

		// Listeners are attached on every call, hidden buttons included, so clicks reach
		// mOnClickListener only after a load.
		btnPayment.setOnClickListener(mOnClickListener);
		btnCancelTransaction.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.order_detail_btn_payment:
				// Decisions here read orderInfo as last loaded, or as patched locally by
				// onPostExecute after an action.
				String receivingWay = orderInfo.getReceivingWay();
				// 状态03且领取方式为1时此按钮用于取消交易
				if ("03".equals(orderInfo.getOrderStatus()) && "1".equals(receivingWay)) {
					excute = ExecuteType.CancelTransaction;
					dialogCancelTransaction();
				} else {
					// 付款
					Intent intent = new Intent(OrderDetailsBuyerActivity.this,
							BankCardsManageActivity.class);
					intent.putExtra("orderId", orderInfo.getOrderId());
					startActivity(intent);
				}

				break;
			case R.id.order_detail_btn_cacel_transaction:
				// Only statuses "00", "30", "90", "03" and "05" do anything on this button.
				String status = orderInfo.getOrderStatus();
				if ("00".equals(status) || "30".equals(status) || "90".equals(status)) {
					excute = ExecuteType.CancelTransaction;
					// 取消交易
					dialogCancelTransaction();
				} else if ("03".equals(status)) {
					excute = ExecuteType.ConfirmReceipt;
					// 确认收货
					dialogConfirmReceipt();
				} else if ("05".equals(status)) {
					// 跳转至评价界面
					Intent intent = new Intent(OrderDetailsBuyerActivity.this,
							ProductEvaluationActivity.class);
					intent.putExtra("orderInfo", orderInfo);
					// Request code 14 is not checked on return; onActivityResult reloads the order
					// for any result.
					startActivityForResult(intent, 14);
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取到数据
	 */
	private class MyAsyncTask extends
			AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}

		@SuppressWarnings("unchecked")
		@Override
		protected String doInBackground(Map<String, String>... params) {

			String result = null;
			try {
				// The parameter map is passed through DefaultConfigs.get before posting. Any
				// exception leaves result null, which onPostExecute reports as a connection
				// failure.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
						+ interfaceStr, DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(OrderDetailsBuyerActivity.this,
						"无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");

					if (code == 1) {
						// The payload is the key and cipherText fields joined together and
						// Base64-decoded as one string, using the platform default charset.
						String steuser = json.getString("key")
								+ json.getString("cipherText");

						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						Log.i("tfb", " 订单详情-已买到：" + "result:" + decstr);

						// 点击了取消订单操作
						if (excute != null) {
							// For an action reply the decoded body is not parsed. The screen is
							// patched locally instead: cancel sets status "04" and hides both
							// buttons, matching what setOrderStatus shows for "04".
							if (excute == ExecuteType.CancelTransaction) {
								btnPayment.setVisibility(View.GONE);
								btnCancelTransaction.setVisibility(View.GONE);
								orderInfo.setOrderStatus("04");
								txtOrderState.setText(orderInfo
										.getOrderStatusStr());
								return;
							} else if (excute == ExecuteType.ConfirmReceipt) {
								// 点击了确认收货操作
								orderInfo.setOrderStatus("05");
								// Confirm sets status "05" and shows the review button, matching
								// setOrderStatus for "05", so the next click opens the review
								// screen.
								txtOrderState.setText(orderInfo
										.getOrderStatusStr());
								btnCancelTransaction.setText("立即评价");
								btnPayment.setVisibility(View.GONE);
								return;
							}
						}

						// 刷新界面操作
						JSONObject jsonObj = new JSONObject(decstr);
						// A new object replaces the old one, so the listener and later requests
						// see only what formatAttr read from this reply.
						orderInfo = new OrderInfo();
						orderInfo.formatAttr(jsonObj);
						setText(orderInfo);

					} else if (code == 0) {
						// A code 0 reply is worded as a failed operation when an action was
						// pending, and as no data when it was a detail load.
						if (excute == ExecuteType.CancelTransaction
								|| excute == ExecuteType.ConfirmReceipt) {
							tsdia = new TishiDialogButton(
									OrderDetailsBuyerActivity.this, "操作失败");
							tsdia.show();
						} else {
							tsdia = new TishiDialogButton(
									OrderDetailsBuyerActivity.this, "无数据");
							tsdia.show();
						}
					} else if (code == 2) {
						tsdia = new TishiDialogButton(
								OrderDetailsBuyerActivity.this, "系统处理异常");
						tsdia.show();
					} else if (code == 3) {
						// Opens LoginActivity without finishing this screen; sendmsg reads the
						// token again before the next action.
						Intent intent = new Intent(
								OrderDetailsBuyerActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else if (code == 4) {
						tsdia = new TishiDialogButton(
								OrderDetailsBuyerActivity.this, "订单已取消，不能确认收货");
						tsdia.show();
					}
				} catch (Exception e) {
					// Any parse or view error also ends here, including errors thrown inside
					// setText, such as an empty product list.
					tsdia = new TishiDialogButton(
							OrderDetailsBuyerActivity.this, "异常：" + e.getMessage());
					tsdia.show();
					e.printStackTrace();
				}
			}
		}

		/**
		 * Only the first product, and later its first image, are shown. An empty list or empty
		 * image array throws, and the catch in onPostExecute reports it.
		 */
		private void setText(OrderInfo order) {
			String status = order.getOrderStatus();// 订单状态
			setOrderStatus(status, order.getReceivingWay());// 设置按钮状态
			txtOrderState.setText("订单状态：" + order.getOrderStatusStr());// 订单状态字符串

			ProductInfo product = order.getProducts().get(0);
			txtProductName.setText(product.getName());// 商品名称
			txtProductPrice.setText(product.getPrice() + " 元"); // 商品单价
			txtUnit.setText(" / " + product.getUnit());// 商品单位
			txtMoney.setText(order.getPayment());// 总价格
			txtNumber.setText(order.getAmount());// 购买数量

			UserInfo seller = order.getSeller();
			// The seller id view and the phone view are both filled from getPhoneNum.
			txtSellerId.setText(seller.getPhoneNum());// 卖家ID
			txtSellerName.setText(seller.getUserName());// 卖家名称
			txtSellerPhone.setText(seller.getPhoneNum());// 卖家联系方式

			// 领取方式为2时才显示买家信息
			String receivingWay = order.getReceivingWay();// 领取方式
			// Any other receiving way, null included, hides the buyer block. Nothing in this class
			// makes it visible again.
			if ("2".equals(receivingWay)) {
				UserInfo buyer = order.getBuyer();// 买家信息
				txtBuyerAddress.setText(buyer.getAddr());
				txtBuyerName.setText(buyer.getUserName());
				txtBuyerPhone.setText(buyer.getPhoneNum());
			} else {
				layoutBuyer.setVisibility(View.GONE);
			}

			/************************** 加载商品图片 *****************************/
			// 创建BitmapUtils对象
			BitmapUtils bitmapUtil = new BitmapUtils(OrderDetailsBuyerActivity.this);

			// 创建保存图片配置文件的对象
			BitmapDisplayConfig bitmapConfig = new BitmapDisplayConfig();
			// 设置图片格式
			bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			// 设置位图的最大尺寸
			bitmapConfig.setBitmapMaxSize(BitmapCommonUtils
					.getScreenSize(OrderDetailsBuyerActivity.this));

			// 默认显示
			imgProductImg.setImageResource(R.drawable.preview_pic_loading);

			// 图片路径
			String img = product.getImages()[0];// 商品首张图片
			// 显示图片
			bitmapUtil.display(imgProductImg, DefaultConfigs.FileAddress + img,
					bitmapConfig, new BitmapLoadCallBack<ImageView>() {

						@Override
						public void onLoadCompleted(ImageView container,
								String uri, Bitmap bitmap,
								BitmapDisplayConfig config, BitmapLoadFrom from) {
							if (bitmap != null) {// 图片加载成功
								// 将图片设置到控件上
								container.setImageBitmap(bitmap);
							}
						}

						@Override
						public void onLoadFailed(ImageView container,
								String uri, Drawable failedDrawable) {

						}
					});
		}
	}

	@Override
	public void sendmsg(String... tex) {
		// Acts only when the first two arguments are both "1"; anything else is ignored. The
		// action that runs is chosen by excute, which the click handler set before the dialog.
		if ("1".equals(tex[0])) {
			if ("1".equals(tex[1])) {
				// Read again: a login since the screen opened has stored a new token.
				token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
				// 确定取消交易
				if (excute == ExecuteType.CancelTransaction) {
					// The reason sent with the cancel request is always this fixed string.
					cancelTransaction("没原因");
				} else if (excute == ExecuteType.ConfirmReceipt) {
					// 确定收货
					confirmReceipt();
				}

			}
		}
	}

	private void dialogCancelTransaction() {
		// Again per dialog: the card screens take the listener meanwhile.
		Singleton.getInstance().setMessage(this);
		DialogButton builder = new DialogButton(this, "取消后不能恢复");
		builder.show();
	}

	private void dialogConfirmReceipt() {
		Singleton.getInstance().setMessage(this);
		DialogButton builder = new DialogButton(this, "确定收到货物，以免钱货两空");
		builder.show();
	}

	/**
	 * 取消交易
	 * 
	 * @param content
	 *            原因
	 */
	private void cancelTransaction(String content) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("orderid", orderInfo.getOrderId());
		// Only for receiving way "1" does the request also carry orderStatus "00"; for other ways
		// the field is left out.
		if ("1".equals(orderInfo.getReceivingWay())) {
			map.put("orderStatus", "00");
		}

		map.put("reason", content);
		interfaceStr = "buy/cancelorder.html";

		new MyAsyncTask().execute(map);
	}

	/**
	 * 确定收货
	 */
	private void confirmReceipt() {
		// If no order has loaded, no request is sent and excute stays set.
		if (orderInfo != null) {
			String orderId = orderInfo.getOrderId();
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("payOderId", orderId);
			interfaceStr = "pc/harvest.html";
			new MyAsyncTask().execute(map);
		}
	}

	/**
	 * 返回后重新获取数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads for every request code and result, cancelled ones included. getData also clears
		// excute, so the reply is treated as a detail load.
		getData();
	}
}
