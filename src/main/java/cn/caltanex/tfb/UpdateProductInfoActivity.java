/*
 * Lets the user edit an existing product listing and post the changes to the server. The
 * BusinessInfo passed in the launching Intent fills the form and up to six image slots. sendmsg
 * receives tagged string arrays that update the area, category or unit. The submit button
 * validates the fields, builds a parameter map and posts it on MyAsyncTask. The server's numeric
 * code then decides whether the screen closes with result 1, shows a message, or opens
 * LoginActivity.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiseUnit;
import cn.torvozo.dialog.ChoiserPopwindow;
import cn.torvozo.dialog.ChoisetyePopwindow;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.BusinessInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 修改商品信息
 * 
 * 
 *
 */
public class UpdateProductInfoActivity extends Activity implements MessageSerober{
	/**
	 * 选择单位
	 */
	private ChoiseUnit choiseUnit;
	/**
	 * 本布局
	 */
	private View mContentView;
	/**
	 * 分类
	 */
	private TextView txtClassification;
	/**
	 * 选择地区
	 */
	private TextView txtChooseArea;
	/**
	 * 商品名称
	 */
	private EditText edtProductName;
	/**
	 * 价格
	 */
	private EditText edtPrice;
	/**
	 * 数量
	 */
	private EditText edtNumber;
	/**
	 * 单位
	 */
	private TextView txtUnit;
	/**
	 * 描述
	 */
	private EditText edtDescribe;
	/**
	 * 所在地址
	 */
	private EditText edtAddress;
	/**
	 * 联系人
	 */
	private EditText edtContacts;
	/**
	 * 手机
	 */
	private EditText edtPhoneNum;
	
	/**
	 * Image slots, filled in order by showimg from the product's URL list.
	 */
	private ImageView img1, img2, img3, img4, img5, img6;
	/**
	 * Parent and child category names from a tag "4" message; once set, reopening the category
	 * picker is given them.
	 */
	private String classificationParent;
	private String classificationChild;
	/**
	 * 分类id
	 */
	private String classificationId;
	/**
	 * 区域Id
	 */
	private String areaId;
	/**
	 * 单位
	 */
	private String unitStr = "吨";
	/**
	 * Most recent message dialog; each new message replaces the reference.
	 */
	private TishiDialogButton tsdia;
	/**
	 * Created by the first task that runs and reused by later submits.
	 */
	private BlockDialog bldia;
	
	/**
	 * Replaced by a new popup on every tap of the category field.
	 */
	private ChoisetyePopwindow choiseTypePop;
	/**
	 * 选择区域
	 */
	private ChoiserPopwindow chioseWindow;
	/**
	 * The product being edited; its getProductId() is posted as "uuid" so the server updates this
	 * product.
	 */
	private BusinessInfo oldProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater mInflater = LayoutInflater.from(this);
		mContentView = mInflater.inflate(R.layout.update_product, null);
		setContentView(mContentView);

		// Registers this activity as the MessageSerober, the object whose sendmsg receives the
		// tagged arrays.
		Singleton.getInstance().setMessage(this);
		initView();
	}

	/**
	 * Binds the form views and listeners, then copies the old product into them; the Intent must
	 * carry a BusinessInfo under "productInfo", because oldProduct is dereferenced without a null
	 * check.
	 */
	private void initView() {
		Button btnSubmit = (Button)findViewById(R.id.release_btn_submit);
		btnSubmit.setText("发布");
		btnSubmit.setOnClickListener(mOnclickListener);
		txtClassification = (TextView) findViewById(R.id.release_txt_classification);
		txtChooseArea = (TextView) findViewById(R.id.release_txt_area);
		txtClassification.setOnClickListener(mOnclickListener);
		txtChooseArea.setOnClickListener(mOnclickListener);
		edtProductName = (EditText) findViewById(R.id.release_edt_product_name);
		edtPrice = (EditText) findViewById(R.id.release_edt_price);
		edtNumber = (EditText) findViewById(R.id.release_edt_number);
		edtDescribe = (EditText) findViewById(R.id.release_edt_describe);
		edtAddress = (EditText) findViewById(R.id.release_edt_address);
		edtContacts = (EditText) findViewById(R.id.release_edt_contacts);
		edtPhoneNum = (EditText) findViewById(R.id.release_edt_phonenum);
		txtUnit = (TextView)findViewById(R.id.release_txt_unit);
		txtUnit.setOnClickListener(mOnclickListener);
		
		img1=(ImageView) findViewById(R.id.img1);
		img2=(ImageView) findViewById(R.id.img2);
		img3=(ImageView) findViewById(R.id.img3);
		img4=(ImageView) findViewById(R.id.img4);
		img5=(ImageView) findViewById(R.id.img5);
		img6=(ImageView) findViewById(R.id.img6);
		
		//初始化信息
		oldProduct = (BusinessInfo) getIntent().getSerializableExtra("productInfo");
		edtProductName.setText(oldProduct.getName());
		edtPrice.setText(oldProduct.getSaleprice());
		edtNumber.setText(oldProduct.getAmount());
		edtDescribe.setText(oldProduct.getDescription());
		txtChooseArea.setText(oldProduct.getArea());
		txtClassification.setText(oldProduct.getTypeName());
		edtContacts.setText(oldProduct.getContact());
		edtPhoneNum.setText(oldProduct.getPhoneNumber());
		// The label gets the " 〉" suffix as in sendmsg, while unitStr keeps the bare unit that is
		// submitted, replacing the default "吨".
		txtUnit.setText(oldProduct.getUnit() + " 〉");
		unitStr = oldProduct.getUnit();
		edtAddress.setText(oldProduct.addr);
		
		// A null URL array leaves every image slot as the layout defines it.
		String[] images = oldProduct.getUrls();
		if (images != null){
			showimg(images);
		}
		
	}
	
	/**
	 * Handles the return button by finishing; any other id is ignored.
	 */
	public void onAction(View v){
		switch (v.getId()) {
		case R.id.btn_return:
			this.finish();
			break;

		default:
			break;
		}
	}
	
	/**
	 * Loads each relative URL, prefixed with DefaultConfigs.FileAddress, into the slot with the
	 * same index; at most six URLs fit, as a seventh would index past imageViews.
	 */
	private void showimg(String[] imageUrls){
		BitmapUtils bitmapUtils=new BitmapUtils(this);
		BitmapDisplayConfig bigPicDisplayConfig = new BitmapDisplayConfig(); 
		
		// RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha, halving bitmap memory.
		bigPicDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		
		// Caps the decoded size at the screen size, so large uploads are downsampled before
		// display.
		bigPicDisplayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(this)); 
		
			 BitmapLoadCallBack<ImageView> callback = new SimpleBitmapLoadCallBack<ImageView>() {   
		          @Override
				public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) { 
		             super.onLoadStarted(container, uri, config);
		          }                             
		                   
		        @Override 
		        public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,BitmapDisplayConfig config,BitmapLoadFrom from) {
		        	super.onLoadCompleted(container, uri, bitmap, config, from);
		    	    	// The bitmap becomes the view's background and the source is cleared, so
		    	    	// the picture is drawn stretched to the view's bounds.
		    	    	Drawable drawable = new BitmapDrawable(bitmap);
		    	    	container.setImageBitmap(null);
		    	    	container.setBackgroundDrawable(drawable);
		    	   } 
		     };
		
		// Example: two URLs fill img1 and img2 and make them visible; img3 to img6 keep their
		// layout state.
		ImageView[] imageViews={img1,img2,img3,img4,img5,img6};
		for(int i=0;i<imageUrls.length;i++){
			// Slots beyond the last URL keep the visibility the layout gave them.
			imageViews[i].setVisibility(View.VISIBLE);
			String url=DefaultConfigs.FileAddress+imageUrls[i];
			bitmapUtils.display(imageViews[i], url,bigPicDisplayConfig,callback);
		}
	}
	
	/**
	 * Dispatches taps on the unit, category and area fields and the submit button; the "_checke"
	 * ids share their field's case.
	 */
	private View.OnClickListener mOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.release_txt_unit:
				// Hides the keyboard so the unit popup is not drawn under it.
				hideInput();// 隐藏其他输入框
				// A new picker is built on every tap, so no state is kept between openings.
				choiseUnit = new ChoiseUnit(UpdateProductInfoActivity.this);
				choiseUnit.show(mContentView);
				break;
			case R.id.release_txt_classification_checke:
			case R.id.release_txt_classification:
				choiseTypePop = new ChoisetyePopwindow(
						UpdateProductInfoActivity.this);
				// classificationParent is non-null only after a tag "4" message, so a first
				// opening uses the plain show.
				if (null != classificationParent)
					choiseTypePop.show(mContentView, classificationParent,
							classificationChild);
				else
					choiseTypePop.show(mContentView);
				break;
			case R.id.release_txt_area_checke:
			case R.id.release_txt_area:
				chioseWindow = new ChoiserPopwindow(
						UpdateProductInfoActivity.this);
				chioseWindow.show(mContentView);
				break;
			case R.id.release_btn_submit:
				releaseSubmit();
				/**
				 * 发布
				 */
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 隐藏输入键盘
	 */
	private void hideInput() {
		// Uses the content view's window token, so the keyboard is hidden whichever field had
		// focus.
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);
	}

	/**
	 * Reads the form, requires name, price, amount, contact and phone, checks the phone with
	 * Utils.isMobile, then posts the map; description and address may be empty.
	 */
	private void releaseSubmit() {
		String productName = edtProductName.getText().toString();
		String price = edtPrice.getText().toString();
		String number = edtNumber.getText().toString();
		String describe = edtDescribe.getText().toString();
		String address = edtAddress.getText().toString();
		String contact = edtContacts.getText().toString();
		String phone = edtPhoneNum.getText().toString();

		if (Utils.isEmpty(productName) || Utils.isEmpty(price)
				|| Utils.isEmpty(number)
				|| Utils.isEmpty(contact)
				|| Utils.isEmpty(phone)) {
			tsdia = new TishiDialogButton(UpdateProductInfoActivity.this, "请将信息填写完整");
			tsdia.show();
		} else if (!Utils.isMobile(phone)) {
			tsdia = new TishiDialogButton(UpdateProductInfoActivity.this, "请输入正确的电话号码");
			tsdia.show();
		} else {
			// Falls back to null when no token was stored, and the map then carries a null
			// "token".
			String token = SharedPreferencesUtil.getString(
					UpdateProductInfoActivity.this,
					DefaultConfigs.USER_TOKEN, null);
			Map<String, String> json = new HashMap<String, String>();
			json.put("token", token);
			json.put("uuid", oldProduct.getProductId()); 
			json.put("name", productName);
			json.put("description", describe);
			// Area is read from the label, so both the old product's area and a picker choice are
			// submitted as text.
			json.put("area", txtChooseArea.getText().toString());
			json.put("address", address);
			// Coordinates are joined with "" to strings from MyApplication's current values at
			// submit time.
			json.put("longitude", MyApplication.lng + "");
			json.put("latitude", MyApplication.lat + "");
			json.put("type", classificationId);
			json.put("salePrice", price);
			json.put("amount", number);
			json.put("unit", unitStr);
			json.put("contact", contact);
			json.put("phoneNumber", phone);
			json.put("payFlag", "2");
			MyAsyncTask mlta = new MyAsyncTask();
			// An AsyncTask instance can execute only once, so each submit creates a new one.
			mlta.execute(json);
		}
	}

	/**
	 * tex[0] selects the field: "1" area from tex[1] and tex[2], "4" category with its id in
	 * tex[4], "5" unit in tex[1]; other tags are ignored. Example: {"4","A","x","B","9"} sets
	 * classificationId "9" and shows "A、B"; tex[2] is not read for tag "4".
	 */
	@Override
	public void sendmsg(String... tex) {
		if ("1".equals(tex[0])) {
			areaId = tex[1] + "、" + tex[2];
			txtChooseArea.setText(tex[1] + "、" + tex[2]);
		} else if ("4".equals(tex[0])) {
			classificationId = tex[4];
			classificationParent = tex[1];
			classificationChild = tex[3];
			txtClassification.setText(classificationParent + "、"
					+ classificationChild);
		} else if ("5".equals(tex[0])) {
			unitStr = tex[1];
			txtUnit.setText(unitStr + " 〉");
		}

	}
	

	/**
	 * 修改商品信息
	 * 
	 *
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		/**
		 * Runs on the UI thread before the request and shows a blocking dialog for its duration.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null == bldia) {
				bldia = new BlockDialog(UpdateProductInfoActivity.this);
			}
			bldia.show();
		}
		/**
		 * Any exception from the request yields null, which onPostExecute reports as being unable
		 * to reach the server.
		 */
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
						+ "sell/updateproduct.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Dismissing before the isFinishing check closes the dialog even when the user has
			// already left.
			bldia.dismiss();
			// 已返回，不在关闭的页面上弹出提示
			if (isFinishing()) {
				return;
			}
			if (null == result) {
				tsdia = new TishiDialogButton(UpdateProductInfoActivity.this,
						"无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					// A missing or non-integer "code" throws, and the catch below shows the
					// message.
					int code = json.getInt("code");
					Log.i("tfb", " 修改商品信息-json:"+json);
					if (code == 1) {
						// "key" and "cipherText" are joined and Base64-decoded only for logging; a
						// decoding failure throws into the catch and shows an error dialog instead
						// of closing.
						String steuser = json.getString("key")
								+ json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						Log.i("tfb", " 修改商品信息-result:"+decstr);
						// A toast outlives this screen, which closes at once.
						Toast.makeText(UpdateProductInfoActivity.this,
								"修改成功", Toast.LENGTH_LONG).show();
						// Result code 1 tells the caller the update succeeded.
						setResult(1);
						finish();
					} else if (code == 0) {
						tsdia = new TishiDialogButton(UpdateProductInfoActivity.this,
								"手机号或密码错误");
						tsdia.show();
					} else if (code == 2) {
						tsdia = new TishiDialogButton(UpdateProductInfoActivity.this,
								"系统处理异常");
						tsdia.show();
					} else if(code==3){
						// Code 3 opens the login screen with request code 12 and leaves this form
						// open.
						Intent intent = new Intent(UpdateProductInfoActivity.this,
				      		  LoginActivity.class);
				      	startActivityForResult(intent, 12);
					}else {
						tsdia = new TishiDialogButton(UpdateProductInfoActivity.this,
								"code:" + code);
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(UpdateProductInfoActivity.this,
							"异常：" + e.getMessage());
					tsdia.show();
					e.printStackTrace();
				}
			}
		}
	}
	
}
