/*
 * Shows one order from the seller's side: it loads the order by id, fills the product, seller and
 * buyer views, and sets the action buttons from the order status. The detail load and the cancel
 * request both go through MyAsyncTask. Its endpoint comes from the field interfaceStr, and the
 * field excute decides how the reply is read, so both must be set before each execute. A reply
 * with code 1 carries Base64 text, which becomes either a fresh orderInfo or a local status
 * change. Coming back from the login or shipping screen reloads the order with the stored token.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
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
 * 订单详情-卖家
 */

public class OrderDetailsSellerActivity extends Activity {
	
	/**
	 * This button only shows for status "02" or "20", where it is relabelled as order cancel;
	 * setOrderStatus hides it for every other status.
	 */
	private Button btnPayment;
	private Button btnCancelTransaction;
	// 订单状态控件
	private TextView txtOrderState;
	// 商品信息
	private ImageView imgProductImg;
	private TextView txtProductName;
	private TextView txtProductPrice;
	private TextView txtUnit;
	private TextView txtMoney;//金额
	private TextView txtNumber;//数量

	// 卖家
	private TextView txtSellerId;
	
	//买家信息
	private LinearLayout layoutBuyer;
	private TextView txtBuyerAddress;
	private TextView txtBuyerName;
	private TextView txtBuyerPhone;


	private TishiDialogButton tsdia; // 提示框model
	private BlockDialog bldia; // 阻塞框model
	
	/**
	 * Read from shared preferences in onCreate and again after each activity result, and put into
	 * every request map; it is null when no token is stored.
	 */
	private String token;
	/**
	 * Endpoint path that doInBackground appends to DefaultConfigs.ServiceAddress; it is read when
	 * the task runs, not when execute is called, so it must still name the request being run.
	 */
	private String interfaceStr;
	
	/**
	 * Set by cancelTransaction and cleared by getData. onPostExecute uses it to treat a reply as a
	 * cancel result instead of order details.
	 */
	private OrderDetailsBuyerActivity.ExecuteType excute;
	
	/**
	 * Null until the first successful detail reply; after that getData takes the order id from it
	 * instead of from the intent.
	 */
	private OrderInfo orderInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_details_seller);
		
		bldia = new BlockDialog(this);
		token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
		
		initValue();
	}

	private void initValue()
	{
		btnPayment = (Button)findViewById(R.id.order_detail_btn_payment);
		btnCancelTransaction = (Button)findViewById(R.id.order_detail_btn_cacel_transaction);
		
		txtOrderState = (TextView)findViewById(R.id.order_detail_sate);
		
		imgProductImg = (ImageView)findViewById(R.id.order_detail_img_product);
		txtProductName = (TextView)findViewById(R.id.order_detail_txt_product_name);
		txtProductPrice = (TextView)findViewById(R.id.order_detail_txt_product_price);
		txtUnit = (TextView)findViewById(R.id.order_detail_txt_unit);
		txtMoney = (TextView)findViewById(R.id.order_detail_txt_money);
		txtNumber = (TextView)findViewById(R.id.order_detail_txt_number);
		
		txtSellerId = (TextView)findViewById(R.id.order_detail_txt_userId);
		
		layoutBuyer = (LinearLayout)findViewById(R.id.order_detail_layout_buyer);
		txtBuyerAddress = (TextView)findViewById(R.id.order_detail_txt_buyer_add);
		txtBuyerName = (TextView)findViewById(R.id.order_detail_txt_buyer_name);
		txtBuyerPhone = (TextView)findViewById(R.id.order_detail_txt_buyer_tel);
		
		getData();
	}
	
	private void getData()
	{
		String orderId;
		// The first load uses the intent extra "orderId"; later reloads reuse the id of the order
		// already shown.
		if(orderInfo == null) {
			orderId = getIntent().getStringExtra("orderId");
		}else {
			orderId = orderInfo.getOrderId();
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("uuid", orderId);
		
		interfaceStr = "pc/findmyordersbyuuid.html";
		// Clearing excute makes onPostExecute parse the reply as order details, not as a cancel
		// result.
		excute = null;
		new MyAsyncTask().execute(map);
	}
	
	// ------------------异步请求服务器接口，并处理返回结果 -----------------------------------
	class MyAsyncTask extends AsyncTask<Map<String, String>, String, String>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// The blocking dialog stays up for the whole request and is dismissed first thing in
			// onPostExecute.
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params)
		{
			// Stays null if the post throws, and onPostExecute then shows the cannot-connect
			// message.
			String result = null;
			try
			{
				// Posts the request map, after passing it through DefaultConfigs.get, to the
				// service address plus the current endpoint path.
				result = HttpUtil.sendPostMapData(
						DefaultConfigs.ServiceAddress + interfaceStr,
						DefaultConfigs.get(params[0]));
			}
			catch (Exception e)
			{
				
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null)
			{
				tsdia = new TishiDialogButton(OrderDetailsSellerActivity.this, "无法连接服务器");
				tsdia.show();
			}
			else
			{
				try
				{
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// Code 1 is success, 0 means no data or a refused cancel, 2 is a server error,
					// and 3 sends the user to log in; any other code is ignored without a message.
					if (code == 1)
					{
						// The payload is the "key" string followed by the "cipherText" string,
						// decoded as one Base64 text and turned into a String with the platform
						// default charset.
						String steuser = json.getString("key")+ json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
						
						Log.i("tfb", " 订单详情-已售出：result:" + decstr);
						// A successful cancel is not reparsed: the cancel button is hidden and
						// status "04" is set locally, then shown.
						if(excute != null && excute == OrderDetailsBuyerActivity.ExecuteType.CancelTransaction) {
							btnCancelTransaction.setVisibility(View.GONE);
							orderInfo.setOrderStatus("04");
							txtOrderState.setText(orderInfo.getOrderStatusStr());
						}else {
							// For a detail reply the decoded text is the order's JSON, and a new
							// OrderInfo replaces any earlier one.
							JSONObject jsonObj = new JSONObject(decstr);
							orderInfo = new OrderInfo();
							orderInfo.formatAttr(jsonObj);
							setText(orderInfo);
						}
					}
					else if (code == 0)
					{
						if(excute == OrderDetailsBuyerActivity.ExecuteType.CancelTransaction) {
							tsdia = new TishiDialogButton(OrderDetailsSellerActivity.this, "操作失败，已收货无法取消");
							tsdia.show();
						}else {
							tsdia = new TishiDialogButton(OrderDetailsSellerActivity.this, "无数据");
							tsdia.show();
						}
					}
					else if (code == 2)
					{
						tsdia = new TishiDialogButton(OrderDetailsSellerActivity.this, "系统处理异常");
						tsdia.show();
					}
					else if (code == 3)
					{
						// Request 12; onActivityResult reloads only after a successful login.
						Intent intent = new Intent(OrderDetailsSellerActivity.this,LoginActivity.class);
						startActivityForResult(intent, 12);
					}
				}
				catch (Exception e)
				{
					// Any parse failure, such as a missing "code", "key" or "cipherText" field or
					// bad Base64 or JSON, ends here and shows the exception message.
					tsdia = new TishiDialogButton(OrderDetailsSellerActivity.this,
							"异常:" + e.getMessage());
					tsdia.show();
					e.printStackTrace();
				}
			}
		}
		
		private void setText(OrderInfo order) {
			
			String status = order.getOrderStatus();
			// The buttons are set up before any text is filled in, from the status and the
			// receiving way.
			setOrderStatus(status, order.getReceivingWay());
			txtOrderState.setText("订单状态："+order.getOrderStatusStr());
			
			// Requires at least one product; only the first product, and below only its first
			// image, are shown.
			ProductInfo product = order.getProducts().get(0);
			txtProductName.setText(product.getName());
			txtProductPrice.setText(product.getPrice()+" 元");
			txtUnit.setText(" / "+product.getUnit());
			
			txtMoney.setText(order.getPayment());
			txtNumber.setText(order.getAmount());
			
			UserInfo seller = order.getSeller();
			txtSellerId.setText(seller.getPhoneNum());
			
			// Only receiving way "2" shows the buyer's address, name and phone; any other value
			// hides the whole buyer block.
			if("2".equals(order.getReceivingWay())) {
				UserInfo buyer = order.getBuyer();
				txtBuyerAddress.setText(buyer.getAddr());
				txtBuyerName.setText(buyer.getUserName());
				txtBuyerPhone.setText(buyer.getPhoneNum());
			}else {
				layoutBuyer.setVisibility(View.GONE);
			}
			
			BitmapUtils bitmapUtil = new BitmapUtils(OrderDetailsSellerActivity.this);
			BitmapDisplayConfig bitmapConfig = new BitmapDisplayConfig();
			// RGB_565 uses two bytes per pixel instead of four for ARGB_8888, and the decoded size
			// is capped at the screen size.
			bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bitmapConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(OrderDetailsSellerActivity.this));
			// The loading placeholder stays in place if the download fails, because onLoadFailed
			// does nothing.
			imgProductImg.setImageResource(R.drawable.preview_pic_loading);
			
			String img = product.getImages()[0];
			bitmapUtil.display(imgProductImg, DefaultConfigs.FileAddress+img, bitmapConfig, new BitmapLoadCallBack<ImageView>() {

				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config,
						BitmapLoadFrom from) {
					if(bitmap != null) {
						container.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					
				}
			});
			
			// The call icon is wired only after details load, so a tap always has a buyer phone in
			// orderInfo to dial.
			ImageView imgCall = (ImageView)findViewById(R.id.order_detail_img_call);
			imgCall.setOnClickListener(mOnClickListener);
		}

	}
	
	/**
	 * Handles clicks routed here by view id; only the return button does anything, by closing the
	 * screen.
	 */
	public void onAction(View v){
		switch (v.getId()) {
		case R.id.btn_return://"返回"按钮
			finish();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Status "01" and any unlisted status leave the buttons as the layout defines them.
	 */
	private void setOrderStatus(String status, String receivingWay) {
		
		// The payment button is hidden at the start of each call, so a reload does not leave it
		// showing from an earlier status.
		btnPayment.setVisibility(View.GONE);
		// Example: status "30" labels the cancel button "取消交易"; status "03" with receiving way "2"
		// hides it; "05" hides it too.
		if("00".equals(status) || "30".equals(status) || "90".equals(status) )
		{
			btnCancelTransaction.setText("取消交易");
		}
		else if("01".equals(status))
		{
			// 按钮保持不变
		}
		else if("02".equals(status) || "20".equals(status))
		{
			btnPayment.setText("取消订单");
			btnPayment.setVisibility(View.VISIBLE);
			btnPayment.setOnClickListener(mOnClickListener);
			
			btnCancelTransaction.setText("立即发货");
		}
		else if("03".equals(status))
		{
			if("1".equals(receivingWay)) {
				btnCancelTransaction.setText("取消交易");
			}else {
				btnCancelTransaction.setVisibility(View.GONE);
			}
			
		}
		else if("04".equals(status) || "05".equals(status) || "06".equals(status)
				|| "09".equals(status) || "10".equals(status) || "40".equals(status))
		{//取消交易按钮隐藏
			btnCancelTransaction.setVisibility(View.GONE);
		}
		
		// The listener is attached whatever the status; onClick checks the status again before
		// acting.
		btnCancelTransaction.setOnClickListener(mOnClickListener);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The relabelled payment button opens the same confirm dialog as the cancel button.
			case R.id.order_detail_btn_payment://取消订单
				dialogCancelTransaction();
				break;
			case R.id.order_detail_img_call:
				// Dials without calling; ACTION_DIAL only fills in the number in the dialer.
				String phone = orderInfo.getBuyer().getPhoneNum();
				Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+phone));
				startActivity(intent);
				break;
			// Only "00", "30", "90", "03" with receiving way "1", and "02" act. Any other status
			// does nothing, whatever the label says.
			case R.id.order_detail_btn_cacel_transaction:
				String status = orderInfo.getOrderStatus();
				if("00".equals(status) || "30".equals(status) || "90".equals(status)) {
					dialogCancelTransaction();
				}else if("03".equals(status)) {
					String receivingWay = orderInfo.getReceivingWay();
					if("1".equals(receivingWay)) {
						dialogCancelTransaction();
					}
				}else if("02".equals(status)) {//立即发货
					Intent ship = new Intent(OrderDetailsSellerActivity.this,ShipActivity.class);
					ship.putExtra("orderInfo", orderInfo);
					// Request 13; onActivityResult reloads the order when this screen returns,
					// whatever its result.
					startActivityForResult(ship, 13);
				}
				break;
			}
		}
	};
	
	private void dialogCancelTransaction() {
		// The listener is registered on the shared Singleton before the dialog is shown, so the
		// dialog's answer reaches mSerober.
		Singleton.getInstance().setMessage(mSerober);
		DialogButton builder = new DialogButton(OrderDetailsSellerActivity.this, "取消后不能恢复");
		builder.show();
	}
	
	private MessageSerober mSerober = new MessageSerober() {
        @Override
        public void sendmsg(String... text) {
            // Cancels only when the first two values are both "1"; for example ("1","0") is
            // ignored, and fewer than two values would throw.
            if("1".equals(text[0]) && "1".equals(text[1])){
            	// The cancel request always sends this fixed reason text.
            	cancelTransaction("没原因");
            }
        }
    };
    
    private void cancelTransaction(String content) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("orderid", orderInfo.getOrderId());
		// For receiving way "1" the request also carries orderStatus "00"; other receiving ways
		// send no status.
		if("1".equals(orderInfo.getReceivingWay())) {
			map.put("orderStatus", "00");
		}
		map.put("reason", content);
		// excute is set before execute so that onPostExecute handles the reply as a cancel result.
		excute = OrderDetailsBuyerActivity.ExecuteType.CancelTransaction;
		interfaceStr = "buy/cancelorder.html";
		new MyAsyncTask().execute(map);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// A login backed out of (request 12 without result 12) is not retried; any other return
    	// reloads with the token now stored.
    	if (requestCode == 12 && resultCode != 12) {
    		return;
    	}
    	// The token is read again because the login screen may have stored a new one.
    	token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
    	getData();
	}
}
