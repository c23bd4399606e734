/*
 * Shows one buy-request listing fetched by the business id passed in the launching intent, and
 * lets the viewer share it, collect or uncollect it, call the poster, or, when the viewer posted
 * it, edit it or take it down. onCreate binds the views, then inits picks the login or contact
 * panel and starts MyAsyncTask, whose onPostExecute fills mBusiness and the views. The collect and
 * take-down actions both go through CollectionAsyncTask, which uses the shared isOffShelf flag and
 * mBusiness.isCollection() to decide what a success means. Both tasks share one blocking dialog
 * and report failures through TishiDialogButton.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.model.Business;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//商品详情
public class BuyProductDetailsActivity extends Activity implements PlatformActionListener {

	private RatingBar rb_room;

	private ImageView iv_return;

	private Button btnCall;

	private Button txtUpdate;

	private Button txtOffShelf;

	/**
	 * Null until the first successful load, so the share, collect and call handlers check it
	 * first; it is rebuilt from scratch on every reload.
	 */
	private Business mBusiness;

	private Button btn_collect;

	private LinearLayout layoutUpdate;

	/**
	 * Created on first use by whichever task runs first, then reused by both tasks.
	 */
	private BlockDialog bldia;

	/**
	 * Holds the most recent message dialog; each error path replaces it with a new one.
	 */
	private TishiDialogButton tsdia;

	private TextView tv_name, tv_area, tv_addr, tv_description, tv_contact,
			tv_phoneNumber;

	private Button btn_share;

	private LinearLayout layLogin;

	TextView tvLogin;

	private LinearLayout layContact;

	// 判断是否是下架功能
	private boolean isOffShelf = false;

	private RelativeLayout fxlayout;
	private LinearLayout sinalayout, tentlayout, dxlayout, wxlayout;
	private Button fxqx;

	/**
	 * Assigned in inits and passed to the take-down dialog, so it must be set before that button
	 * can be clicked.
	 */
	private Context mcontext;

	private String pathsharesdk = "";
	/**
	 * Poster id of the last loaded listing; it stays empty until a load succeeds, so onRestart's
	 * owner check fails before then.
	 */
	String currentUserId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buyproductdetails);

		// findViews must run first because inits reads tvLogin, layLogin and layContact.
		findViews();
		inits();

	}

	private void findViews() {
		tv_addr = (TextView) findViewById(R.id.text_pd_addr);
		btn_share = (Button) findViewById(R.id.btn_shopingproductdetail_share);
		btn_share.setOnClickListener(mOnClickListener);

		btn_collect = (Button) findViewById(R.id.btn_shopingproductdetail_collect);
		btn_collect.setOnClickListener(mOnClickListener);

		layContact = (LinearLayout) findViewById(R.id.lay_pd_contact);
		layLogin = (LinearLayout) findViewById(R.id.lay_pd_login);
		tvLogin = (TextView) findViewById(R.id.tv_pd_login);
		tvLogin.setOnClickListener(mOnClickListener);

		tv_name = (TextView) findViewById(R.id.text_pd_name);
		tv_area = (TextView) findViewById(R.id.text_pd_area);

		tv_description = (TextView) findViewById(R.id.text_pd_description);
		tv_contact = (TextView) findViewById(R.id.tv_pd_contact);

		tv_phoneNumber = (TextView) findViewById(R.id.tv_pd_phonenumber);
		rb_room = (RatingBar) findViewById(R.id.room_ratingbar);

		layoutUpdate = (LinearLayout) findViewById(R.id.ry_update);

		txtUpdate = (Button) findViewById(R.id.btn_pd_update);
		txtUpdate.setOnClickListener(mOnClickListener);

		txtOffShelf = (Button) findViewById(R.id.btn_pd_photographed);
		txtOffShelf.setOnClickListener(mOnClickListener);

		btnCall = (Button) findViewById(R.id.btn_pd_call);
		btnCall.setOnClickListener(mOnClickListener);

		fxlayout = (RelativeLayout) findViewById(R.id.fxlayout);
		sinalayout = (LinearLayout) findViewById(R.id.sinalayout);
		tentlayout = (LinearLayout) findViewById(R.id.tentlayout);
		dxlayout = (LinearLayout) findViewById(R.id.dxlayout);
		wxlayout = (LinearLayout) findViewById(R.id.wxlayout);
		fxqx = (Button) findViewById(R.id.fxqx);

		iv_return = (ImageView) findViewById(R.id.iv_shopingproductdetails_return);
		iv_return.setOnClickListener(mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.iv_shopingproductdetails_return:
				finish();
				break;

			case R.id.btn_pd_photographed:
				// Nothing is sent here; the request starts only when the confirm view in this
				// dialog is clicked.
				DialogProductShelf shelfDialog = new DialogProductShelf(mcontext, "您是否要下架该信息!");
				shelfDialog.show();
				break;

			case R.id.btn_shopingproductdetail_share:
				if (mBusiness != null) {
					// Not silent and no fixed platform, so the share sheet opens and the user
					// picks the platform.
					showShare(false, null);
				}
				break;

			case R.id.btn_shopingproductdetail_collect:
				if (mBusiness != null) {
					joinCollect();
				}
				break;

			case R.id.tv_pd_login: // 登录
				Intent intent = new Intent(BuyProductDetailsActivity.this,
						LoginActivity.class);
				startActivity(intent);
				break;

			case R.id.btn_pd_call:
				// The phone comes from the last loaded listing, none before a load succeeds.
				// ACTION_DIAL only opens the dialer with the number and does not place the call.
				String phone = mBusiness != null ? mBusiness.getBusinessphone() : null;
				if (null != phone) {
					Intent phoneIntent = new Intent("android.intent.action.DIAL",
							Uri.parse("tel:" + phone));
					startActivity(phoneIntent);
				}
				break;
			case R.id.btn_pd_update:
				// Request code 1 is not checked on return; onActivityResult reloads the listing
				// after any return.
				Intent intentC = new Intent(BuyProductDetailsActivity.this,
						WantToBuyActivity.class);
				intentC.putExtra("productInfo", mBusiness);
				startActivityForResult(intentC, 1);
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads for every request and result code, so edits made in the edit screen show up
		// here.
		lookProductDetails();
	}

	/**
	 * Needs mBusiness to be non-null because its name goes into the share text; the only caller
	 * checks this first.
	 */
	private void showShare(boolean silent, String platform) {
		final OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon, getString(R.string.app_name));
		// text是分享文本，所有平台都需要这个字段
		oks.setText(mBusiness.getBusinessname() + "尽在 @ http://www.shop.example @淘废网");
		// url仅在微信（包括好友和朋友圈）中使用
		oks.setUrl("http://www.shop.example");
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用
		oks.setComment(getString(R.string.share));
		// site是分享此内容的网站名称，仅在QQ空间使用
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用
		oks.setSiteUrl("http://sharesdk.cn");
		oks.setVenueName("ShareSDK");
		oks.setVenueDescription("This is a beautiful place!");

		// latitude是纬度信息，仅在新浪微博使用
		oks.setLatitude(23.056082f);
		// longitude是经度信息，仅在新浪微博使用
		oks.setLongitude(113.385711f);

		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台

		if (platform != null) {
			oks.setPlatform(platform);
		}

		// 自定义不同平台的字段内容
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());

		oks.show(this);
	}

	/**
	 * Logs the result map when a share completes and prints the stack trace when it fails; a
	 * cancel does nothing.
	 */
	class OneKeyShareCallback implements PlatformActionListener {
		public void onComplete(Platform platform, int action,
				HashMap<String, Object> res) {
			Log.d(getClass().getSimpleName(), res.toString());
		}

		public void onError(Platform platform, int action, Throwable t) {

			t.printStackTrace();
		}

		public void onCancel(Platform platform, int action) {

		}
	}

	// 页面数据初始化
	private void inits() {
		// Initializes the share library before any share sheet can be opened from this screen.
		ShareSDK.initSDK(this);

		mcontext = this;

		tvLogin.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		String userId = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_ID, null);

		// A stored user id that is not null and not empty counts as logged in: the contact panel
		// is shown and the login prompt hidden.
		if (null != userId && !userId.equals("")) {
			layLogin.setVisibility(View.GONE);
			layContact.setVisibility(View.VISIBLE);

		} else {
			layLogin.setVisibility(View.VISIBLE);
			layContact.setVisibility(View.GONE);
		}

		// The first load happens here; later loads come only from onActivityResult.
		lookProductDetails();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Repeats the login check from inits, because the user may have logged in from the screen
		// opened by the login link.
		String userId = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_ID, null);

		if (null != userId && !userId.equals("")) {
			layLogin.setVisibility(View.GONE);
			layContact.setVisibility(View.VISIBLE);

		} else {
			layLogin.setVisibility(View.VISIBLE);
			layContact.setVisibility(View.GONE);
		}

		// If the viewer is the poster, hide collect and show the edit area; unlike onPostExecute
		// this does not touch the call button or hide the edit area in the other case.
		if (currentUserId.equals(userId)) {
			btn_collect.setVisibility(View.GONE); 
			layoutUpdate.setVisibility(View.VISIBLE);
		}else{
			btn_collect.setVisibility(View.VISIBLE); 
		}
	}

	/**
	 * Loads one listing by id and fills mBusiness and the views on the UI thread.
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null) {
				bldia = new BlockDialog(BuyProductDetailsActivity.this);
			}
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				// Any exception leaves result null, which onPostExecute reports as a failed
				// connection.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "tfw/searchBuyInfoById.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The blocking dialog is closed before any result handling, so it closes even when
			// parsing fails.
			bldia.dismiss();
			if (result == null) {
				tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "无法连接服务器");
				tsdia.show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				// Handled codes: 1 success, 0 listing taken down, 2 server error, 3 not logged in;
				// any other code does nothing.
				int code = json.getInt("code");

				if (code == 1) {
					// The payload is the two fields joined in this order and then Base64-decoded
					// into a JSON object; swapping the order would break the decode.
					String steuser = json.getString("key") + json.getString("cipherText");
					String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
					Log.i("tfb", " 商品详情：result:" + decstr);

					JSONObject obj = new JSONObject(decstr);

					mBusiness = new Business();
					mBusiness.setBusinessid(obj.getString("businessid"));
					mBusiness.setBusinessname(obj.getString("businessbuyname"));

					mBusiness.setBusinessaddr(obj.getString("businessaddr"));
					mBusiness.setArea(obj.getString("area"));

					// The description is kept in the distance field, and the code below reads it
					// back from there.
					mBusiness.setBusinessdistance(obj.getString("description"));

					// A missing or JSON-null contact leaves the contact name unset, and the phone
					// number is shown in its place below.
					if (!obj.isNull("contact")) {
						mBusiness.setBusinessbuyname(obj.getString("contact"));
					}
					mBusiness.setBusinessphone(obj.getString("phone"));

					String collection = obj.getString("isCollection");
					// Only "0" means not collected; any other value, including an unexpected one,
					// counts as collected and picks the filled icon.
					if ("0".equals(collection)) {
						mBusiness.setCollection(false); // 未收藏
						btn_collect.setBackgroundResource(R.drawable.bt_shopingproductdetail_collect);
					} else {
						mBusiness.setCollection(true); // 已收藏
						btn_collect.setBackgroundResource(R.drawable.bt_shopingproductdetail_collect2);
					}
					
					currentUserId = obj.getString("userid");
					String userId = SharedPreferencesUtil.getString(BuyProductDetailsActivity.this,DefaultConfigs.USER_ID, null);
					// Owner check: the poster sees the edit area instead of the call and collect
					// buttons. Example: listing userid "7" and stored id "7" gives edit mode;
					// stored id null gives the viewer mode.
					if(currentUserId.equals(userId)){
						btnCall.setVisibility(View.GONE);
						btn_collect.setVisibility(View.GONE); 
						layoutUpdate.setVisibility(View.VISIBLE);
					}else{
						btnCall.setVisibility(View.VISIBLE); 
						btn_collect.setVisibility(View.VISIBLE); 
					}

					tv_name.setText(mBusiness.getBusinessname());
					tv_area.setText(mBusiness.getArea());
					tv_addr.setText(mBusiness.getBusinessaddr());

					// org.json's getString turns a JSON null into the text "null", so both that
					// text and a real null get the placeholder text.
					if (null == mBusiness.getBusinessdistance() || "null".equals(mBusiness.getBusinessdistance())) {

						tv_description.setText("这家伙很懒，没填写描述信息!");
					} else {
						tv_description.setText(mBusiness.getBusinessdistance());
					}

					SharedPreferencesUtil.getString(BuyProductDetailsActivity.this, "photo", null);
					String name = mBusiness.getBusinessbuyname();
					// Falls back to the phone number when the listing had no contact name.
					if (name == null) {
						name = mBusiness.getBusinessphone();
					}

					tv_contact.setText(name);
					tv_phoneNumber.setText(mBusiness.getBusinessphone());

					if (!obj.isNull("userAss")) {
						// A value that is not a number throws here and ends in the catch below,
						// after the other fields are already shown.
						rb_room.setRating(Float.parseFloat(obj.getString("userAss")));
					}

				} else if (code == 0) {
					tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "求购信息已下架！");
					tsdia.show();

				} else if (code == 2) { // 系统异常
					tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "系统处理异常");
					tsdia.show();

				} else if (code == 3) { // 未登录
					// The login screen opens on top, and onRestart refreshes the panels when the
					// user comes back.
					Intent intent = new Intent(BuyProductDetailsActivity.this, LoginActivity.class);
					startActivity(intent);
				}

			} catch (Exception e) {
				// Covers JSON errors, a bad Base64 decode and missing keys, and shows the
				// exception message to the user.
				tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "异常：" + e.getMessage());
				tsdia.show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * 查看商品详情
	 */
	private void lookProductDetails() {
		// The id comes from the launching intent every time, so a reload always fetches the same
		// listing.
		String uuid = getIntent().getStringExtra("businessid");

		String token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		Map<String, String> json = new HashMap<String, String>();
		json.put("token", token);
		json.put("businessid", uuid);
		new MyAsyncTask().execute(json);
	}

	/**
	 * 商品下架
	 */
	private void offShelf() {
		// Must be set before the task starts because CollectionAsyncTask reads it in onPostExecute
		// to treat success as a take-down.
		isOffShelf = true;

		String token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		Map<String, String> json = new HashMap<String, String>();
		json.put("token", token);
		// mBusiness must already be loaded; this runs only from the take-down dialog.
		json.put("businessid", mBusiness.getBusinessid());

		new CollectionAsyncTask("tfw/delBuyInfo.html").execute(json);
	}

	/**
	 * 加入收藏/取消收藏
	 */
	private void joinCollect() {

		// Clears any take-down mode left over, so a success here is read as a collect toggle.
		isOffShelf = false;

		String token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		Map<String, String> json = new HashMap<String, String>();

		json.put("token", token);
		json.put("productid", mBusiness.getBusinessid());

		String actionUrl = null;
		// Chooses the action from the current collection state. Example: collected is true, so it
		// sends a cancel request without proOrBuy; on success the flag turns false and the empty
		// icon is shown.
		if (mBusiness.isCollection()) {
			actionUrl = "tfw/cancelCollection.html";
		} else { // 加入收藏
			json.put("proOrBuy", "2");
			actionUrl = "tfw/myCollection.html";
		}
		new CollectionAsyncTask(actionUrl).execute(json);
	}

	/**
	 * 添加收藏/取消收藏
	 */
	private class CollectionAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		/**
		 * Relative path added to the service address; it comes from the constructor, so one task
		 * class serves all three actions.
		 */
		private String actionUrl;

		public CollectionAsyncTask(String action) {
			actionUrl = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null) {
				bldia = new BlockDialog(BuyProductDetailsActivity.this);
			}
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				// Same request path as MyAsyncTask except for the action; a failure gives null and
				// the connection message.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + actionUrl, DefaultConfigs.get(params[0]));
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
				tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "无法连接服务器");
				tsdia.show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");

				if (code == 1) {
					String steuser = json.getString("key") + json.getString("cipherText");
					// The decoded text is only logged; success depends on the code alone.
					String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
					Log.i("tfb", " 商品详情 收藏：result:" + decstr);
					// Take-down success hides the edit area, returns result 1 to the caller and
					// closes the screen.
					if (isOffShelf) {
						Toast.makeText(BuyProductDetailsActivity.this, "已成功下架",Toast.LENGTH_SHORT).show();
						layoutUpdate.setVisibility(View.GONE);
						setResult(1);
						finish();
					} else if (mBusiness.isCollection()) {
						Toast.makeText(BuyProductDetailsActivity.this, "已取消", Toast.LENGTH_SHORT).show();
						btn_collect.setBackgroundResource(R.drawable.bt_shopingproductdetail_collect);

						mBusiness.setCollection(false);
					} else {
						Toast.makeText(BuyProductDetailsActivity.this, "收藏成功！", Toast.LENGTH_SHORT).show();
						btn_collect.setBackgroundResource(R.drawable.bt_shopingproductdetail_collect2);

						mBusiness.setCollection(true);
					}

				} else if (code == 0) {
					tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "无数据");
					tsdia.show();

				} else if (code == 2) { // 系统异常
					tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "系统处理异常");
					tsdia.show();

				} else if (code == 3) { // 未登录
					Intent intent = new Intent(BuyProductDetailsActivity.this, LoginActivity.class);
					startActivity(intent);
				}
			} catch (Exception e) {
				tsdia = new TishiDialogButton(BuyProductDetailsActivity.this, "异常："+ e.getMessage());
				tsdia.show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Message dialog with one text line; a click on the qd view closes it and also ends the
	 * activity with result 1, while qdbutton only closes it.
	 */
	public class TishiDialogButton extends AlertDialog implements android.view.View.OnClickListener {
		TextView text = null;
		private Context context;
		private String textvlue;
		public RelativeLayout qd;
		private Button qdbutton;

		public TishiDialogButton(Context context, String textvalue) {
			super(context);
			this.context = context;
			this.textvlue = textvalue;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The layout is set in onCreate, so the text passed to the constructor is applied only
			// when the dialog is first shown.
			setContentView(R.layout.tishidialog_button);
			setCanceledOnTouchOutside(false);
			text = (TextView) findViewById(R.id.textv);
			qd = (RelativeLayout) findViewById(R.id.qd);
			qdbutton = (Button) findViewById(R.id.qdbutton);
			qd.setOnClickListener(this);
			qdbutton.setOnClickListener(this);
			text.setText(textvlue);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.qd:
				dismiss();
				// setResult and finish here belong to the outer activity, so this view closes the
				// whole details screen.
				setResult(1);
				finish();
				break;
			case R.id.qdbutton:
				dismiss();
				break;
			}
		}
	};

	/**
	 * Empty callbacks; the share sheet is not given this activity as its listener anywhere here.
	 */
	@Override
	public void onCancel(Platform platform, int i) {
	}

	@Override
	public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {

	}

	@Override
	public void onError(Platform platform, int i, Throwable t) {
	}

	/**
	 * Replaces the share text only when the platform name is "Twitter"; every other platform keeps
	 * the text set in showShare.
	 */
	class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			String text;
			if ("Twitter".equals(platform.getName())) {
				text = "淘废网";

				paramsToShare.setText(text);
			}
		}
	}

	/**
	 * Confirm dialog for taking a listing down; the confirm view closes it and calls offShelf, and
	 * the cancel view only closes it.
	 */
	public class DialogProductShelf extends AlertDialog implements
			android.view.View.OnClickListener {
		private Context context;
		TextView text = null;
		private String textvlue;
		public TextView qd;
		public TextView qx;

		public DialogProductShelf(Context context, String textvalue) {
			super(context);
			this.context = context;
			this.textvlue = textvalue;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_product_shelf);
			setCanceledOnTouchOutside(false);
			text = (TextView) findViewById(R.id.textv);
			qd = (TextView) findViewById(R.id.qd);
			qx = (TextView) findViewById(R.id.qx);
			qd.setOnClickListener(this);
			qx.setOnClickListener(this);
			text.setText(textvlue);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.qd:
				// The dialog is closed before offShelf starts its task, so the blocking dialog
				// shown by that task is not hidden behind it.
				dismiss();
				offShelf();

				break;
			case R.id.qx:
				dismiss();
				break;
			}
		}
	};

}
