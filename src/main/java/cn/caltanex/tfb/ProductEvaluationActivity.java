/*
 * Shows the first product of an order passed in through the intent and posts the buyer's star
 * rating and written review for it. initValue fills in the product name, price, seller and image
 * from that order and keeps the product id. The submit button runs evaluationSubmit, which checks
 * the text and starts MyAsyncTask. The task shows a blocking dialog and posts the parameters off
 * the main thread. It then reads the reply code: success closes the screen, and the other outcomes
 * show a message or open login and make the submit button visible again.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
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

public class ProductEvaluationActivity extends Activity {

	private TextView txtProductName;// 商品名称
	private TextView txtProductPrice;// 商品价格
	private ImageView imgProductImg;// 商品图片
	private TextView txtSellerName;// 卖家姓名
	private EditText edtContent;// 评论内容
	private Button btnSubmit;// 提交按钮
	private BlockDialog bldia;// 加载对话框
	private TishiDialogButton tsdia;// 提示信息对话框
	private OrderInfo mOrder;// 订单对象
	private RatingBar ratingBar;// 评论星级
	private String productId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation);
		// Built here, so the null check in onPreExecute normally finds the dialog already made.
		bldia=new BlockDialog(this);
		initValue();
	}	

	private void initValue() {
		
		btnSubmit=(Button)this.findViewById(R.id.evaluation_btn_submit);
		btnSubmit.setText("提交评价");
		btnSubmit.setOnClickListener(mOnClickListener);
		txtProductName=(TextView)findViewById(R.id.evaluation_txt_product_name);
		txtProductPrice=(TextView)findViewById(R.id.evaluation_txt_product_price);
		imgProductImg=(ImageView)this.findViewById(R.id.evaluation_img_product);
		txtSellerName=(TextView)findViewById(R.id.evaluation_seller_name);
		edtContent=(EditText)findViewById(R.id.evaluation_edt_content);
		ratingBar=(RatingBar)findViewById(R.id.evaluation_rating_bar);
		
		//初始化信息源
		mOrder=(OrderInfo)this.getIntent().getSerializableExtra("orderInfo");
		// The order must carry at least one product and a seller; only the first product is shown
		// and reviewed, and its id is kept for the submit request.
		ProductInfo product=mOrder.getProducts().get(0);
		productId=product.getId();
		txtProductName.setText(product.getName());//商品名称
		txtProductPrice.setText(product.getPrice()+"元");//商品价格
		UserInfo seller=mOrder.getSeller();
		txtSellerName.setText("卖家   "+seller.getUserName());//卖家名称
		//商品图片
		String[] images=product.getImages();
		// Only the first image is loaded; when the array is null the image view keeps whatever the
		// layout gives it.
		if(images!=null){
			String img=images[0];
			BitmapUtils bitmapUtil=new BitmapUtils(this);
			BitmapDisplayConfig bitmapConfig=new BitmapDisplayConfig();
			// RGB_565 uses two bytes per pixel, and the max size caps decoding at the screen size,
			// which keeps the decoded bitmap small.
			bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bitmapConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this));
			// The stored image path is relative and is appended to the file server base address.
			bitmapUtil.display(imgProductImg, DefaultConfigs.FileAddress+img,
					bitmapConfig,new BitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoadCompleted(ImageView container,
								String uri, Bitmap bitmap,
								BitmapDisplayConfig config, BitmapLoadFrom from) {
							if(bitmap!=null){
								container.setImageBitmap(bitmap);
							}
						}
						// A failed load leaves the view unchanged, since this callback does
						// nothing.
						@Override
						public void onLoadFailed(ImageView container,
								String uri, Drawable failedDrawable) {
							
						}
			});
			
			
		}
	}
	
	private View.OnClickListener mOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.evaluation_btn_submit:
				evaluationSubmit();//提交评价
				break;
			default:
				break;
			}
			
		}
	};
	/**
	 * @param v
	 * {@link Button}  标题返回按钮动作
	 */
	public void onAction(View v){
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 评价提交
	 */
	private void evaluationSubmit() {
		// The button is hidden so a second tap cannot send a duplicate review while one is in
		// flight; it is shown again where the form is handed back for input (blank text, no
		// connection, any reply but success).
		btnSubmit.setVisibility(View.INVISIBLE);
		String content=edtContent.getText().toString();//评论内容
		float rating=ratingBar.getRating();//评级星级
		// Text that is only whitespace counts as empty, so no request is sent.
		if(content==null||content.trim().length()==0){
			tsdia=new TishiDialogButton(this, "请填写评价，不要偷懒哦！");
			tsdia.show();
			btnSubmit.setVisibility(View.VISIBLE);
		}else{
			// If no token was ever saved this is null and is still put into the request.
			String token=SharedPreferencesUtil.getString(
					this,DefaultConfigs.USER_TOKEN, null);
			Map<String,String> map=new HashMap<String,String>();
			map.put("token", token);
			map.put("payOrderId", mOrder.getOrderId());
			// The cast truncates the rating, so 4.5 stars sends "4" and 0.5 stars sends "0".
			map.put("star", (int)rating+"");
			map.put("content", content);
			map.put("productId", productId);
			new MyAsyncTask().execute(map);
		}
	}
	
	
	/**
	 * @Description 异步请求数据跟新UI
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null) {
				bldia = new BlockDialog(ProductEvaluationActivity.this);
			}
			bldia.show();
			
		}
		@Override
		protected String doInBackground(
				Map<String, String>... params) {
			// This stays null if building or posting the request throws, and onPostExecute reports
			// that as a failed connection.
			String result = null;
			String url;
			try {
				url = DefaultConfigs.ServiceAddress+"pc/assessProduct.html";
				// 加密传输数据
				Map<String, String> enmap = DefaultConfigs.get(params[0]);
				result = HttpUtil.sendPostMapData(url, enmap);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is dismissed first, so it is gone whichever branch follows.
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(ProductEvaluationActivity.this, "无法连接服务器");
				tsdia.show();
				btnSubmit.setVisibility(View.VISIBLE);
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// 返回代码：1:成功；0：无数据；2：系统处理异常；3：token验证失败，提示登录
					if (code == 1) {
						// 拼接key与密文
						String steuser = json.getString("key") + json.getString("cipherText");
						// Base64 解码
						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						// The decoded payload is only logged; success is judged from the code
						// alone.
						Log.i("tfb", " 商品评价：result:"+decstr);	
						Toast.makeText(ProductEvaluationActivity.this, "评价成功", Toast.LENGTH_LONG).show();
						// Closing the screen on success means the same review cannot be sent again
						// from here.
						ProductEvaluationActivity.this.finish();
						
					} else if (code == 0) {
						tsdia = new TishiDialogButton(ProductEvaluationActivity.this, "无数据");
						tsdia.show();
						btnSubmit.setVisibility(View.VISIBLE);
					} else if (code == 2) {
						tsdia = new TishiDialogButton(ProductEvaluationActivity.this, "系统处理异常");
						tsdia.show();
						btnSubmit.setVisibility(View.VISIBLE);
					} else if (code == 3) {
						// Token rejected: opens the login screen while this screen stays open
						// underneath, ready to send again.
						Intent intent = new Intent(ProductEvaluationActivity.this,
								LoginActivity.class);
						ProductEvaluationActivity.this.startActivity(intent);
						btnSubmit.setVisibility(View.VISIBLE);
					} else {
						// Any unlisted code shows no message and only hands the form back.
						btnSubmit.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					// Lands here when the reply is not JSON or has no integer code; the parser's
					// message is shown.
					tsdia = new TishiDialogButton(ProductEvaluationActivity.this, "异常:" + e.getMessage());
					tsdia.show();
					btnSubmit.setVisibility(View.VISIBLE);
					e.printStackTrace();
				}
			}
		}
	}
	
}
