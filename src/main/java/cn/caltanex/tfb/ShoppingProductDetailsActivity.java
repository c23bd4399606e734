/*
 * Shows one product fetched from the server by the "uuid" intent extra, and lets the user buy it,
 * add it to or remove it from favourites, share it, edit it or take it off sale. onCreate binds
 * the views, wires the listeners, and then inits sends the detail request. The response handler
 * fills the texts and the image pager, and builds the BusinessInfo handed to the edit screen. It
 * also sets the fields the click handlers read later: surplus, userId, money, phoneNumber,
 * sellername and pathsharesdk. Each request posts a JSON payload encoded by EncryptionUtils as a
 * one-character "key" plus "cipherText", with id "A". The logged-in user id is reread before each
 * gated action, and comparing it with the seller's userId picks the buy, sell or sold-out layout.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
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
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.torvozo.adapter.ScrollViewExtend;
import cn.torvozo.model.BusinessInfo;
import cn.torvozo.model.Oderconfim;
import cn.torvozo.model.ShopCarmodel;
import cn.torvozo.utlis.DampView;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.ImageLoader;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.view.PageControlView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingProductDetailsActivity extends Activity implements PlatformActionListener {

	// 控件
	private Button btnPhotographed;
	private Button btnShelf;
	private Button btnCall, btnUpdate;
	TextView tvLogin;
	private TextView tv_name, tv_salePrice, tv_amount,
			tv_comment, tv_contact, tv_phoneNumber, tv_releaseTime, tv_addr,
			tv_description, tv_unit;
	private EditText edit_number;
	private TextView tv_area;
	private LinearLayout layContact, layLogin, layBuy, laySell, layShelf,
			layOpreating;
	private RatingBar rb_room;
	/**
	 * Filled by lookProductDetails. money is the raw salePrice text that the order screen parses
	 * as a float, and phoneNumber is dialled by btnCall. All three are null until the first detail
	 * response arrives.
	 */
	private String money, unit, phoneNumber;
	ViewPager mViewPager;
	private RelativeLayout container;
	PageControlView mPageControlView;
	ScrollViewExtend scroll_show;
	// 传递用户登录的id和用户的位置
	private String userId, buyUuid, saleUuid;// buyUuid 是登录用户的Id，userId 是卖家的Id
	String longitude, latitude;
	private String imgtitle;
	List<View> mViewPagerListView;
	ImageLoader mImageLoader;
	private ImageView btn_jia, btn_jian;
	private Button btn_share;
	private CheckBox btn_collect;// 收藏
	private Context mcontext;
	private RelativeLayout fxlayout;// 分享布局
	private LinearLayout dxlayout, tentlayout;// 短信，腾讯微博布局
	private LinearLayout sinalayout;// 新浪微博布局
	private LinearLayout wxlayout;// 微信布局
	/**
	 * Working count shared by the plus and minus buttons; the buy button parses its own local copy
	 * from edit_number instead.
	 */
	private int quantity;
	private Button fxqx;
	private ImageView iv_return;
	private String addres, sellername;// 地区和联系人

	/**
	 * Static, so it outlives this screen. Each detail load replaces it with a new list of full
	 * JPEG URLs, which MyOnClickListener passes to the image viewer.
	 */
	public static ArrayList<String> jpegUrls;
	private int isCollection;
	private List<String> photographedUrls;// 图片的路径
	/**
	 * Raw "content" values of every img entry in pager order, videos included. They are passed to
	 * BusinessInfo.setUrls, and imageTypes holds the type of the entry at the same index.
	 */
	String[] imageIDs;
	String[] imageTypes;// 区分图片或者视频的类型
	/**
	 * Image URL handed to every share path. It stays empty until details load, and also when the
	 * product has no JPEG.
	 */
	private String pathsharesdk = "";
	/**
	 * Reloaded from the intent extra "uuid" at the start of joinCollect, cancelCollect and
	 * lookProductDetails, and sent as the product id by shelf and the order.
	 */
	String uuid = "";
	private boolean isselect;
	private boolean sellerisselect;
	private String userAss;// 评价等级
	/**
	 * number is the "amount" shown as text, while surplus is the remaining stock that caps the
	 * plus button, blocks over-large orders and chooses the sold-out layout when it is 0 or less.
	 */
	private int number, surplus;// surplus:剩余数量
	private int distance;
	List<ShopCarmodel> list;
	private String prdcutname = "";
	private String productpice = "";
	/**
	 * Snapshot of the last detail response, passed to UpdateProductInfoActivity; null until a load
	 * succeeds.
	 */
	BusinessInfo info;

	/**
	 * Read from the "flag" intent extra in inits.
	 */
	String flag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: findViews must run before setViewListeners, because the listeners are
		// attached to the fields it assigns, and inits then starts the network load that fills the
		// views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoppingproductdetails);
		findViews();
		setViewListeners();
		inits();
	}

	/**
	 * 初始化组件
	 */
	private void findViews() {
		// Each cast must match the widget type in activity_shoppingproductdetails, or findViews
		// throws ClassCastException.
		btn_share = (Button) findViewById(R.id.btn_shopingproductdetail_share);
		btn_collect = (CheckBox) findViewById(R.id.check_shopingproductdetail_collect);
		mViewPager = (ViewPager) findViewById(R.id.pager_view);
		container = (RelativeLayout) findViewById(R.id.container);
		mPageControlView = (PageControlView) findViewById(R.id.page_control_view);
		layContact = (LinearLayout) findViewById(R.id.lay_pd_contact);
		layLogin = (LinearLayout) findViewById(R.id.lay_pd_login);
		layBuy = (LinearLayout) findViewById(R.id.lay_pd_buy);
		laySell = (LinearLayout) findViewById(R.id.lay_pd_sell);
		layShelf = (LinearLayout) findViewById(R.id.lay_pd_shelf);
		layOpreating = (LinearLayout) findViewById(R.id.ly_pd_operating);
		btnPhotographed = (Button) findViewById(R.id.btn_pd_photographed);
		tvLogin = (TextView) findViewById(R.id.tv_pd_login);
		tv_name = (TextView) findViewById(R.id.text_pd_name);
		tv_releaseTime = (TextView) findViewById(R.id.text_pd_releaseTime);
		tv_addr = (TextView) findViewById(R.id.text_pd_addr);
		tv_salePrice = (TextView) findViewById(R.id.text_pd_salePrice);
		tv_amount = (TextView) findViewById(R.id.text_pd_amount);
		tv_area = (TextView) findViewById(R.id.text_pd_area);
		tv_description = (TextView) findViewById(R.id.text_pd_description);
		tv_unit = (TextView) findViewById(R.id.text_pd_unit);
		btn_jia = (ImageView) findViewById(R.id.btn_jia);
		btn_jian = (ImageView) findViewById(R.id.btn_jian);
		edit_number = (EditText) findViewById(R.id.edit_number);
		tv_contact = (TextView) findViewById(R.id.tv_pd_contact);
		tv_comment = (TextView) findViewById(R.id.tv_pd_comment);
		tv_phoneNumber = (TextView) findViewById(R.id.tv_pd_phonenumber);
		btnCall = (Button) findViewById(R.id.btn_pd_call);
		btnShelf = (Button) findViewById(R.id.btn_pd_shelf);
		btnUpdate = (Button) findViewById(R.id.btn_pd_update);
		rb_room = (RatingBar) findViewById(R.id.room_ratingbar);
		fxlayout = (RelativeLayout) findViewById(R.id.fxlayout);
		sinalayout = (LinearLayout) findViewById(R.id.sinalayout);
		tentlayout = (LinearLayout) findViewById(R.id.tentlayout);
		dxlayout = (LinearLayout) findViewById(R.id.dxlayout);
		wxlayout = (LinearLayout) findViewById(R.id.wxlayout);
		fxqx = (Button) findViewById(R.id.fxqx);
		scroll_show = (ScrollViewExtend) findViewById(R.id.sv_pd_show);
		iv_return = (ImageView) findViewById(R.id.iv_shopingproductdetails_return);
	}

	/**
	 * 设置组件监听器
	 */
	private void setViewListeners() {
		// Opens the comment screen with the seller's rating, name and product uuid. These are null
		// until the detail response has arrived.
		tv_comment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buyUuid = SharedPreferencesUtil.getString(
						ShoppingProductDetailsActivity.this,
						DefaultConfigs.USER_ID, null);
				if (buyUuid == null || buyUuid.equals("")) {// 用户未登录
					Intent intent = new Intent(
							ShoppingProductDetailsActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {// 用户已经登录
					Intent intent = new Intent(
							ShoppingProductDetailsActivity.this,
							CommentActivity.class);
					intent.putExtra("userAss", userAss);
					intent.putExtra("name", sellername);
					intent.putExtra("uuid", uuid);
					startActivity(intent);
				}

			}
		});
		// Only opens the login screen; onRestart updates the login and contact layouts when the
		// user comes back.
		tvLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(ShoppingProductDetailsActivity.this,
						LoginActivity.class);
				startActivity(intent);
			}
		});
		// The back arrow just closes this screen.
		iv_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});

		/**
		 * 分享点击事件弹出分享框
		 */
		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showShare(false, null);
			}

		});
		/**
		 * 收藏监听事件
		 */
		btn_collect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The CheckBox has already toggled when onClick runs. Checked means the user just
				// asked to collect the product, and unchecked means they asked to remove it. It is
				// put back when the user must log in first or the server refuses or cannot be reached.
				if (btn_collect.isChecked()) {
					buyUuid = SharedPreferencesUtil.getString(
							ShoppingProductDetailsActivity.this,
							DefaultConfigs.USER_ID, null);
					if (buyUuid == null || buyUuid.equals("")) {
						btn_collect.setChecked(false);
						Intent intent = new Intent(
								ShoppingProductDetailsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						joinCollect();
					}
				} else {// 取消收藏的话
					buyUuid = SharedPreferencesUtil.getString(
							ShoppingProductDetailsActivity.this,
							DefaultConfigs.USER_ID, null);
					if (buyUuid == null || buyUuid.equals("")) {
						btn_collect.setChecked(true);
						Intent intent = new Intent(
								ShoppingProductDetailsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						cancelCollect();
					}
				}

			}
		});

		// ACTION_DIAL opens the dialer with the number filled in and places no call. Before
		// details load the URI becomes "tel:null", since Java concatenation turns the null into
		// text.
		btnCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + phoneNumber));
				startActivity(intent);
			}
		});
		btn_jia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// An empty field becomes 1. Otherwise the count goes up by one but never past
				// surplus, the stock left at the last detail load.
				if (edit_number.getText().toString().equals("")) {
					edit_number.setText("1");
				} else {
					// Example with surplus 3: "2" becomes 3, and "3" stays 3 because the count is
					// already at the limit.
					quantity = Integer.parseInt(edit_number.getText()
							.toString());
					if (quantity >= surplus) {
						edit_number.setText(quantity + "");// 不能超过可买数量
					} else {
						quantity += 1;
						edit_number.setText(quantity + "");
					}

				}
			}
		});

		// An empty field becomes 1, and the count then drops by one but never below 1, so "5"
		// becomes 4 and "1" stays 1; this button does not check surplus.
		btn_jian.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (edit_number.getText().toString().equals("")) {
					edit_number.setText("1");
				}
				quantity = Integer.parseInt(edit_number.getText().toString());
				if (quantity <= 1) {
					edit_number.setText(quantity + "");
				} else {
					quantity -= 1;
					edit_number.setText(quantity + "");
				}
			}
		});
		btnPhotographed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buyUuid = SharedPreferencesUtil.getString(
						ShoppingProductDetailsActivity.this,
						DefaultConfigs.USER_ID, null);
				if (buyUuid == null || buyUuid.equals("")) {
					Intent intent = new Intent(
							ShoppingProductDetailsActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {

					// The order is built only after four checks pass: the user is logged in, the
					// quantity is not empty, it is not zero, and it does not exceed the stock
					// left (surplus).
					if (edit_number.getText().toString().equals("")) {
						Toast.makeText(ShoppingProductDetailsActivity.this,
								"购买数量不能为空!", Toast.LENGTH_SHORT).show();

					} else {
						// This local shadows the quantity field. Example with surplus 5: entering
						// 7 shows the over-limit toast, and entering 5 builds the order.
						int quantity = Integer.parseInt(edit_number.getText()
								.toString());
						if (quantity == 0) {
							Toast.makeText(ShoppingProductDetailsActivity.this,
									"请选择最少一个商品!", Toast.LENGTH_SHORT).show();
						} else if (quantity > surplus) {
							Toast.makeText(ShoppingProductDetailsActivity.this,
									"购买数量不能大于可买数量!", Toast.LENGTH_SHORT).show();
						} else {
							Oderconfim oder = new Oderconfim();
							// photographedUrls holds the raw "content" values of JPEG entries, not
							// the full URLs kept in jpegUrls.
							oder.setImgurl(photographedUrls.get(0));
							oder.setPname(imgtitle);
							oder.setPrice(Float.parseFloat(money));
							oder.setShopnumber(Integer.parseInt(edit_number
									.getText().toString()));
							oder.setUnit(unit);
							oder.setUuid(uuid);
							oder.setSellerid(userId);
							Intent intent = new Intent(
									ShoppingProductDetailsActivity.this,
									ConfirmOrderActivity.class);
							intent.putExtra("orderconfim", oder);
							startActivity(intent);
						}
					}

				}
			}
		});

		// 下架产品
		btnShelf.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Before showing the dialog, the user must be logged in. Confirming in
				// DialogProductShelf calls shelf; cancelling only closes the dialog.
				buyUuid = SharedPreferencesUtil.getString(
						ShoppingProductDetailsActivity.this,
						DefaultConfigs.USER_ID, null);
				if (buyUuid == null || buyUuid.equals("")) {
					Intent intent = new Intent(
							ShoppingProductDetailsActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {
					// mcontext is assigned in inits, so it is set by the time any click can
					// arrive.
					DialogProductShelf di = new DialogProductShelf(mcontext,
							"您是否要下架该商品!");
					di.show();
				}

			}
		});

		// 修改商品,普通用户修改商品信息
		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				buyUuid = SharedPreferencesUtil.getString(
						ShoppingProductDetailsActivity.this,
						DefaultConfigs.USER_ID, null);
				if (buyUuid == null || buyUuid.equals("")) {// 用户未登录
					Intent intent = new Intent(
							ShoppingProductDetailsActivity.this,
							LoginActivity.class);
					startActivity(intent);
				} else {// 用户已经登录
					// 传递之前的旧数据给UpdateProductInfoActivity
					Intent intent = new Intent(
							ShoppingProductDetailsActivity.this,
							UpdateProductInfoActivity.class);
					intent.putExtra("productInfo", info);
					// Request code 1 is matched in onActivityResult, which reloads the details
					// when the edit screen returns result code 1.
					startActivityForResult(intent, 1);
				}
			}
		});

		// Keeps the PageControlView dots in step with the current page. While swiping, the
		// container is redrawn on every scroll step.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mPageControlView.setCurrentPageIndex(position);
				System.out.println("--------------------" + position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (mViewPager != null) {
					container.invalidate();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// 取消分享
		fxqx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the share panel without sharing. Each share option below also hides it
				// after use.
				fxlayout.setVisibility(View.GONE);
			}
		});

		// 新浪微博分享
		sinalayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Shares to Sina Weibo through OnekeyShare with the product name and price. The
				// later setSilent(false) is the one in effect, so the share is not sent directly.
				OnekeyShare oks = new OnekeyShare();
				// 启动通知
				oks.setNotification(R.drawable.icon, "易货通");
				oks.setText(prdcutname + "售价：￥" + productpice + "元"
						+ "尽在 @ http://www.shop.example @易货通");
				oks.setSilent(true);
				// 图片
				oks.setImageUrl(pathsharesdk);
				oks.setPlatform(SinaWeibo.NAME);
				oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());
				oks.setSilent(false);
				oks.show(mcontext);
				fxlayout.setVisibility(View.GONE);
			}

		});
		// 腾讯微博分享
		tentlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// 短信分享布局点击事件
		dxlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// "smsto:" with no number opens a messaging app with the text filled in and no
				// recipient chosen.
				Uri uri = Uri.parse("smsto:");// 联系人地址
				Intent intentdx = new Intent(Intent.ACTION_SENDTO, uri);
				intentdx.putExtra("sms_body", prdcutname + "售价：￥" + productpice
						+ "元" + "尽在 @ http://www.shop.example @易货通");// 传递的信息
				startActivity(intentdx);
				fxlayout.setVisibility(View.GONE);
			}
		});

		// 微信好友分享
		wxlayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares to WeChat with this activity as the result listener. Its onComplete,
				// onError and onCancel are empty, so the outcome is not reported to the user.
				Platform plat = ShareSDK.getPlatform(
						ShoppingProductDetailsActivity.this, Wechat.NAME);

				plat.setPlatformActionListener(ShoppingProductDetailsActivity.this);

				Wechat.ShareParams sp = new Wechat.ShareParams();
				sp.title = "易货平台";// 标题内容
				sp.text = prdcutname + "售价：￥" + productpice + "元"
						+ "尽在 @ http://www.shop.example @易货通";// 文本内容
				sp.shareType = 4;
				sp.setImageUrl(pathsharesdk);// 图标
				sp.setUrl("http://www.shop.example");// 相当于 微信朋友圈有链接可点击的那个空间
				plat.share(sp);
				fxlayout.setVisibility(View.GONE);

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the edit screen is started for a result, with request code 1, and only result code
		// 1 triggers a reload of the details.
		if (requestCode == 1 && resultCode == 1) {
			lookProductDetails();
		}
	}

	/**
	 * 将分享框弹出
	 * 
	 * @param silent
	 *            是否直接分享
	 * @param platform
	 *            平台名称
	 */
	private void showShare(boolean silent, String platform) {
		// btn_share calls this with silent false and platform null, so no platform is fixed and
		// the share content is set up for all of them; the Twitter text is swapped by
		// ShareContentCustomizeDemo.
		final OnekeyShare oks = new OnekeyShare();
		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.icon, getString(R.string.app_name));
		// text是分享文本，所有平台都需要这个字段
		oks.setText(prdcutname + "售价：￥" + productpice + "元" + "尽在 @ http://www.shop.example @易货平台");
		oks.setImageUrl(pathsharesdk);
		// url仅在新浪微博、微信好友和微信朋友圈中使用
		oks.setUrl("http://www.shop.example");
		// comment是我对这条分享的评论，仅在人人网和QQ空间使用，否则可以不提供
		oks.setComment(getString(R.string.share));
		// site是分享此内容的网站名称，仅在QQ空间使用，否则可以不提供
		oks.setSite(getString(R.string.app_name));
		// siteUrl是分享此内容的网站地址，仅在QQ空间使用，否则可以不提供
		oks.setSiteUrl("http://sharesdk.cn");
		// venueName是分享社区名称，仅在Foursquare使用，否则可以不提供
		oks.setVenueName("ShareSDK");
		// venueDescription是分享社区描述，仅在Foursquare使用，否则可以不提供
		oks.setVenueDescription("This is a beautiful place!");
		// latitude是维度数据，仅在新浪微博、腾讯微博和Foursquare使用，否则可以不提供
		oks.setLatitude(23.056082f);
		// longitude是经度数据，仅在新浪微博、腾讯微博和Foursquare使用，否则可以不提供
		oks.setLongitude(113.385710f);
		// 是否直接分享（true则直接分享）
		oks.setSilent(silent);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeDemo());

		oks.show(ShoppingProductDetailsActivity.this);
	}

	/**
	 * 下架发送网络请求
	 */
	private void shelf() {
		// Asks the server to take the product identified by uuid off sale. It is only reached from
		// the confirm button of DialogProductShelf.
		RequestParams params = new RequestParams();

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("uuid", uuid);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String data = json.toString();
		byte[] result = EncryptionUtils.encode(data.getBytes());
		String str = new String(result);
		// The encoded text is split so its first character goes in "key" and the rest in
		// "cipherText". The response handlers rejoin them as key + cipherText before decoding, so
		// the two must stay in this order.
		String key = str.substring(0, 1);
		String cipherText = str.substring(1);
		params.addBodyParameter("id", "A");
		params.addBodyParameter("cipherText", cipherText);
		params.addBodyParameter("key", key);
		// 获取httputils实例
		HttpUtils http = new HttpUtils();
		// send(方式，路径，请求参数，请求回调)
		http.send(HttpRequest.HttpMethod.POST, Constans.PRODUCT_SHELF, params,
				new RequestCallBack<Object>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onFailure(HttpException exception, String message) {
						Toast.makeText(ShoppingProductDetailsActivity.this,
								"无法连接服务器", Toast.LENGTH_SHORT).show();
					}

					// Code 1 sets ShopingFm.finishNumber to 1, shows success and closes this
					// screen, and code 4 reports that the product is locked. Any other code shows
					// no message.
					@Override
					public void onSuccess(ResponseInfo responseInfo) {
						Object resstr = responseInfo.result;
						list = new ArrayList<ShopCarmodel>();
						try {
							JSONObject jsonObject = new JSONObject(
									resstr.toString());
							int code = jsonObject.getInt("code");
							if (code == 1) {
								ShopingFm.finishNumber = 1;
								Toast.makeText(
										ShoppingProductDetailsActivity.this,
										"下架成功！", Toast.LENGTH_LONG).show();
								finish();
							} else if (code == 4) {
								Toast.makeText(
										ShoppingProductDetailsActivity.this,
										"下架失败,商品被锁定！", Toast.LENGTH_LONG).show();
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 初始化定义的属性
	 */
	private void inits() {

		// The request goes out before mImageLoader and mcontext are assigned below, and its
		// response handler uses mImageLoader. So the response must not be handled before this
		// method returns.
		lookProductDetails();
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setPageMargin(10);
		// Touches on the surrounding container are forwarded to the pager, so swipes in the area
		// around the pager's bounds still turn pages.
		container.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return mViewPager.dispatchTouchEvent(event);
			}
		});
		// ShareSDK is initialised here, before any share button can be tapped.
		ShareSDK.initSDK(ShoppingProductDetailsActivity.this);
		mcontext = this;
		flag = getIntent().getStringExtra("flag");
		mImageLoader = new ImageLoader(this);
		latitude = SharedPreferencesUtil.getString(this,
				"app_latitude", null);
		longitude = SharedPreferencesUtil.getString(this,
				"app_longitude", null);
		// Shows the login prompt or the seller contact block depending on whether a user id is
		// saved; onRestart repeats this check.
		buyUuid = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_ID, null);
		if (buyUuid == null || buyUuid.equals("")) {
			layLogin.setVisibility(View.VISIBLE);
			layContact.setVisibility(View.GONE);
		} else {
			layLogin.setVisibility(View.GONE);
			layContact.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Changes the shared text only when the platform name is "Twitter"; every other platform keeps
	 * the text set by the caller.
	 */
	class ShareContentCustomizeDemo implements ShareContentCustomizeCallback {

		@Override
		public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
			if ("Twitter".equals(platform.getName())) {
				paramsToShare.setText("易货平台");
			}
		}

	}

	/**
	 * Logs the share result map on completion and prints the stack trace on error; cancel does
	 * nothing.
	 */
	class OneKeyShareCallback implements PlatformActionListener {

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			Log.d(getClass().getSimpleName(), res.toString());
		}

		@Override
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
		}

		@Override
		public void onCancel(Platform plat, int action) {
		}

	}

	/**
	 * 加入收藏
	 */
	private void joinCollect() {
		// Adds the product to the user's favourites, sending the saved token and the product uuid.
		// On a network failure or a response code other than 1 it unchecks btn_collect, undoing
		// the click.
		RequestParams params = new RequestParams();
		uuid = getIntent().getStringExtra("uuid");
		String token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("token", token);
			json.put("productid", uuid);
			json.put("proOrBuy", 1);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Built the same way as the other request bodies: the JSON text is encoded, then split
		// into a one-character key and the remaining cipherText.
		String data = json.toString();
		byte[] result = EncryptionUtils.encode(data.getBytes());
		String str = new String(result);
		String key = str.substring(0, 1);
		String cipherText = str.substring(1);
		params.addBodyParameter("id", "A");
		params.addBodyParameter("cipherText", cipherText);
		params.addBodyParameter("key", key);
		// 获取httputils实例
		HttpUtils http = new HttpUtils();
		// send(方式，路径，请求参数，请求回调)
		http.send(HttpRequest.HttpMethod.POST, Constans.JOIN_COLLECT, params,
				new RequestCallBack<Object>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onFailure(HttpException exception, String message) {
						Toast.makeText(ShoppingProductDetailsActivity.this,
								"收藏失败！", Toast.LENGTH_SHORT).show();
						btn_collect.setChecked(false);
					}

					@Override
					public void onSuccess(ResponseInfo responseInfo) {
						Object resstr = responseInfo.result;
						list = new ArrayList<ShopCarmodel>();
						try {
							JSONObject jsonObject = new JSONObject(
									resstr.toString());
							int code = jsonObject.getInt("code");
							if (code == 1) {
								Toast.makeText(
										ShoppingProductDetailsActivity.this,
										"收藏成功！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										ShoppingProductDetailsActivity.this,
										"收藏失败！", Toast.LENGTH_SHORT).show();
								btn_collect.setChecked(false);
							}
							// The encrypted part of the response is read only after the toast, so
							// a response without "key" or "cipherText" still shows its message
							// before the JSONException is printed.
							String key = jsonObject.getString("key");
							String cipherText = jsonObject
									.getString("cipherText");
							String data = key + cipherText;
							byte[] result = EncryptionUtils.decode(data);
							String str = new String(result);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 取消收藏
	 */
	private void cancelCollect() {
		// The reverse of joinCollect, with the same payload sent to CANCEL_COLLECT. On failure it
		// rechecks btn_collect, because the click had already unchecked it.
		RequestParams params = new RequestParams();
		uuid = getIntent().getStringExtra("uuid");
		String token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("token", token);
			json.put("productid", uuid);
			json.put("proOrBuy", 1);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String data = json.toString();
		byte[] result = EncryptionUtils.encode(data.getBytes());
		String str = new String(result);
		String key = str.substring(0, 1);
		String cipherText = str.substring(1);
		params.addBodyParameter("id", "A");
		params.addBodyParameter("cipherText", cipherText);
		params.addBodyParameter("key", key);
		// 获取httputils实例
		HttpUtils http = new HttpUtils();
		// send(方式，路径，请求参数，请求回调)
		http.send(HttpRequest.HttpMethod.POST, Constans.CANCEL_COLLECT, params,
				new RequestCallBack<Object>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onFailure(HttpException exception, String message) {
						Toast.makeText(ShoppingProductDetailsActivity.this,
								"取消收藏失败！", Toast.LENGTH_SHORT).show();
						btn_collect.setChecked(true);
					}

					@Override
					public void onSuccess(ResponseInfo responseInfo) {
						Object resstr = responseInfo.result;
						list = new ArrayList<ShopCarmodel>();
						try {
							JSONObject jsonObject = new JSONObject(
									resstr.toString());
							int code = jsonObject.getInt("code");
							if (code == 1) {
								Toast.makeText(
										ShoppingProductDetailsActivity.this,
										"收藏已取消！", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										ShoppingProductDetailsActivity.this,
										"取消收藏失败！", Toast.LENGTH_SHORT).show();
								btn_collect.setChecked(true);
							}
							String key = jsonObject.getString("key");
							String cipherText = jsonObject
									.getString("cipherText");
							String data = key + cipherText;
							byte[] result = EncryptionUtils.decode(data);
							String str = new String(result);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * 请求商品详细信息
	 */
	private void lookProductDetails() {
		// Loads the product and repaints the screen. It runs from inits and again after a
		// successful edit, and each run replaces the image lists, pager adapter and BusinessInfo.
		RequestParams params = new RequestParams();
		uuid = getIntent().getStringExtra("uuid");
		String token = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_TOKEN, null);

		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("uuid", uuid);
			json.put("token", token);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String data = json.toString();
		byte[] result = EncryptionUtils.encode(data.getBytes());
		String str = new String(result);
		String key = str.substring(0, 1);
		String cipherText = str.substring(1);
		params.addBodyParameter("id", "A");
		params.addBodyParameter("cipherText", cipherText);
		params.addBodyParameter("key", key);
		// 获取httputils实例
		HttpUtils http = new HttpUtils();
		// send(方式，路径，请求参数，请求回调)
		http.send(HttpRequest.HttpMethod.POST,
				Constans.SEARCH_PRODUCT_Detail_CLASS, params,
				new RequestCallBack<Object>() {

					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onFailure(HttpException exception, String message) {
						Toast.makeText(ShoppingProductDetailsActivity.this,
								"无法连接服务器", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo responseInfo) {
						Object resstr = responseInfo.result;
						list = new ArrayList<ShopCarmodel>();
						try {
							JSONObject jsonObject = new JSONObject(
									resstr.toString());
							// The whole response body is encrypted. key and cipherText are
							// rejoined and decoded, and the decoded text is parsed as the product
							// JSON.
							String key = jsonObject.getString("key");
							String cipherText = jsonObject
									.getString("cipherText");
							String data = key + cipherText;
							byte[] result = EncryptionUtils.decode(data);
							String str = new String(result);
							JSONObject obj = new JSONObject(str);
							isCollection = obj.getInt("isCollection");
							// Syncs the favourite checkbox with the server: 0 means unchecked, and
							// any other value means checked.
							if (isCollection == 0) {
								btn_collect.setChecked(false);
							} else {
								btn_collect.setChecked(true);
							}
							imgtitle = obj.getString("name");
							tv_name.setText(imgtitle);
							tv_releaseTime
									.setText(obj.getString("releaseTime"));
							money = obj.getString("salePrice");
							productpice = money;
							tv_salePrice.setText(money + "元");
							number = obj.getInt("amount");
							tv_amount.setText("数量  " + number);
							unit = obj.getString("unit");
							// org.json returns the text "null" from getString for a JSON null. For
							// example a null unit becomes "", so the label shows just "/".
							if (unit.equals("null")) {
								unit = "";
							}
							tv_unit.setText("/" + unit);
							addres = obj.getString("area");
							tv_area.setText(addres);
							tv_addr.setText(obj.getString("address"));
							String tvdes = obj.getString("description");
							// A null description is shown as placeholder text; the edit screen
							// gets it empty.
							if (tvdes.equals("null")) {
								tvdes = "这家伙很懒，没填写描述信息!";
							}
							tv_description.setText(tvdes);
							info = new BusinessInfo();
							// The BusinessInfo is filled here and below from the same response,
							// for UpdateProductInfoActivity.
							info.setProductId(getIntent().getStringExtra("uuid"));
							info.addr = obj.getString("address");
							// 选择子种类需要type的
							info.typeName = obj.getString("typeName");
							prdcutname = obj.getString("name");
							info.setName(obj.getString("name"));
							info.setSaleprice(obj.getString("salePrice"));
							info.setAmount(obj.getString("amount"));
							info.setUnit(unit);
							info.setArea(addres);
							info.setDescription(obj.getString("description").equals("null") ? "" : tvdes);
							phoneNumber = obj.getString("phoneNumber");
							surplus = obj.getInt("surplus");
							userId = obj.getString("userId");
							// A seller viewing their own product gets no favourite or call button.
							// When buyUuid is null, equals returns false and both buttons are
							// shown.
							if (userId.equals(buyUuid)) {
								btn_collect.setVisibility(View.GONE);
								btnCall.setVisibility(View.GONE);
							} else {
								btn_collect.setVisibility(View.VISIBLE);
								btnCall.setVisibility(View.VISIBLE);
							}
							// Layout rule: surplus of 0 or less shows only the sold-out block.
							// Otherwise the seller sees the sell block and everyone else sees the
							// buy block. For example, surplus 2 with a different viewer shows
							// layBuy.
							if (surplus <= 0) {// 剩余数量
								layShelf.setVisibility(View.VISIBLE);
								laySell.setVisibility(View.GONE);
								layBuy.setVisibility(View.GONE);
							} else {// 剩余数量>0
								layShelf.setVisibility(View.GONE);
								if (userId.equals(buyUuid)) {
									laySell.setVisibility(View.VISIBLE);
									layBuy.setVisibility(View.GONE);
								} else {
									laySell.setVisibility(View.GONE);
									layBuy.setVisibility(View.VISIBLE);
								}
							}
							// A missing contact name falls back to the phone number, which is then
							// shown, sent to the comment screen and stored in info.
							if (obj.getString("contact").equals("null")) {
								sellername = phoneNumber;
							} else {
								sellername = obj.getString("contact");
							}

							userAss = obj.getString("userAss");
							// userAss, the seller's rating text, is parsed as a float for the
							// RatingBar and also passed to CommentActivity.
							rb_room.setRating(Float.parseFloat(userAss));
							tv_contact.setText(sellername);
							tv_phoneNumber.setText(phoneNumber);
							info.setContact(sellername);
							info.setPhoneNumber(phoneNumber);

							// The image arrays and lists are recreated here, so a reload after an
							// edit never mixes old and new pages.
							JSONArray array = obj.getJSONArray("img");
							imageIDs = new String[array.length()];
							imageTypes = new String[array.length()];
							jpegUrls = new ArrayList<String>();
							photographedUrls = new ArrayList<String>();
							mViewPagerListView = new ArrayList<View>();
							// Every entry gets a pager page, so the page count equals the array
							// length. Only "image/jpeg" entries are loaded and added to jpegUrls and
							// photographedUrls, so those lists can be shorter.
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj2 = array.optJSONObject(i);
								imageIDs[i] = obj2.getString("content");
								imageTypes[i] = obj2.getString("type");

								// 查看多图
								View view = LayoutInflater.from(
										ShoppingProductDetailsActivity.this)
										.inflate(R.layout.view_pager_img_item,
												null);
								ImageView img = (ImageView) view
										.findViewById(R.id.page_img);
								DampView viewd = (DampView) view
										.findViewById(R.id.dampview);
								viewd.setImageView(img);
								// Full URL is the image service base plus the entry's content
								// path; only JPEG entries are fetched with mImageLoader.
								String url = Constans.IMG_SERVICE
										+ obj2.getString("content");
								if (obj2.getString("type").equals("image/jpeg")) {// 只有图片才加入大图列表并显示
									jpegUrls.add(url);
									photographedUrls.add(obj2
											.getString("content"));
									mImageLoader.displayImage(url,
											ShoppingProductDetailsActivity.this,
											img);
								}
								// The tag records the page index, but MyOnClickListener uses the
								// pager's current item instead of the tag.
								view.setTag(i);
								view.setOnClickListener(new MyOnClickListener());
								img.setOnClickListener(new MyOnClickListener());

								mViewPagerListView.add(view);
							}
							// The share image is the first JPEG URL in jpegUrls, none when it is empty.
							pathsharesdk = jpegUrls.isEmpty() ? "" : jpegUrls.get(0);
							info.setUrls(imageIDs);
							// A new adapter is set on every load so the pager drops pages from the
							// previous response; the dot count is set to the same page count.
							mViewPager.setAdapter(new ViewPagerAdapter());
							mPageControlView.setPageSize(mViewPagerListView
									.size());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	@Override
	protected void onRestart() {// 从登录页面返回时刷新登录状态
		super.onRestart();
		// Rechecks the login state when returning from another screen, such as login. The buy,
		// sell or sold-out choice uses surplus and userId from the last detail load.
		buyUuid = SharedPreferencesUtil.getString(this,
				DefaultConfigs.USER_ID, null);
		if (buyUuid == null || buyUuid.equals("")) {
			layLogin.setVisibility(View.VISIBLE);
			layContact.setVisibility(View.GONE);
		} else {
			layLogin.setVisibility(View.GONE);
			layContact.setVisibility(View.VISIBLE);
		}
		if (surplus <= 0) {// 剩余数量
			layShelf.setVisibility(View.VISIBLE);
			laySell.setVisibility(View.GONE);
			layBuy.setVisibility(View.GONE);
		} else {// 剩余数量>0
			layShelf.setVisibility(View.GONE);
			if (userId.equals(buyUuid)) {
				laySell.setVisibility(View.VISIBLE);
				layBuy.setVisibility(View.GONE);
			} else {
				laySell.setVisibility(View.GONE);
				layBuy.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Builds a video frame thumbnail for the given kind, then scales and crops it to width by
	 * height, recycling the first bitmap through OPTIONS_RECYCLE_INPUT.
	 */
	private Bitmap getVideoThumbnail(String videoPath, int width, int height,
			int kind) {
		Bitmap bitmap = null;
		// 获取视频的缩略图
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		System.out.println("w" + bitmap.getWidth());
		System.out.println("h" + bitmap.getHeight());
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		return bitmap;
	}

	/**
	 * Opens the full-screen viewer with the full JPEG URLs, starting at the current page's place
	 * among the JPEG pages only (jpegUrls holds no video entry).
	 */
	public class MyOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {

			// Counts the JPEG pages before the current one. For example, with types [video, jpeg,
			// jpeg] and current item 2, position is 1, the second entry of jpegUrls.
			int position = 0;
			for (int i = 0; i < mViewPager.getCurrentItem(); i++) {
				if (imageTypes[i].equals("image/jpeg")) {
					position++;
				}
			}
			Intent intent = new Intent(ShoppingProductDetailsActivity.this,
					ImagePagerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("listimguser", jpegUrls);
			bundle.putInt("pagerPosition", position);
			bundle.putInt("deleteimg", 1);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	// 商品图片轮播的适配器
	class ViewPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object obj) {

			// instantiateItem returns the page View itself, so identity comparison is enough to
			// match a page to its key.
			return view == obj;
		}

		@Override
		public int getCount() {

			// Zero pages until the first detail response builds mViewPagerListView.
			return mViewPagerListView == null ? 0 : mViewPagerListView.size();
		}

		/**
		 * The view is only detached from the pager, not removed from mViewPagerListView, so
		 * instantiateItem can add the same view again later.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {

			((ViewPager) container).removeView(mViewPagerListView.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(mViewPagerListView.get(position));
			return mViewPagerListView.get(position);

		}

	}

	/**
	 * Yes/no dialog for delisting, shown from btnShelf with the prompt text passed in. Touching
	 * outside does not close it, so the user must pick qd or qx.
	 */
	public class DialogProductShelf extends AlertDialog implements
			 android.view.View.OnClickListener {

		private Context context;
		private String textvlue;
		TextView text = null;
		public TextView qd, qx;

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
			// qd closes the dialog and then sends the delist request through shelf; qx only closes
			// it.
			switch (v.getId()) {
			case R.id.qd:
				this.dismiss();
				shelf();
				break;
			case R.id.qx:
				this.dismiss();

				break;

			default:
				break;
			}

		}

	}

	/**
	 * These PlatformActionListener callbacks receive the WeChat share result set in wxlayout's
	 * handler. All three are empty, so nothing is shown whether the share completes, fails or is
	 * cancelled.
	 */
	@Override
	public void onCancel(Platform platform, int action) {

	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {

	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {

	}
}
