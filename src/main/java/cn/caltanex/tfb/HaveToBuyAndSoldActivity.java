/*
 * Shows the signed-in user's orders in a paged list, as buyer or as seller depending on the "buy"
 * intent extra, with pull-to-refresh and a load-more footer. getData sends the stored token and
 * page parameters through MyAsyncTask, whose Base64-decoded result becomes OrderInfo rows appended
 * to listData, which HaveToBuyAdapter renders. Each row's action button depends on the order
 * status and the role; pressing it either opens another screen or, after a confirmation dialog,
 * posts a cancel or receipt request through CancelTrasactionAsyncTask. A successful action, a
 * pull, or a return from a screen started for result each reset pageNo to 0, empty listData and
 * reload.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HaveToBuyAndSoldActivity extends Activity {
	private ListView mListView;
	private View listFooter;
	private SwipeRefreshLayout mSwipeRefresh;
	private BlockDialog bldia;
	/**
	 * True while the running request loads an extra page; it decides which progress indicator
	 * shows and lets a failed request undo the pageNo increment.
	 */
	private boolean isGetMore;
	private TishiDialogButton tsdia;
	/**
	 * Read once from the launching intent; false, the default, selects the seller endpoint, title,
	 * detail screen and button labels.
	 */
	private boolean buy;
	private final int pageSize = 10;
	/**
	 * Zero-based page index sent to the server; the footer check assumes every earlier page came
	 * back full.
	 */
	private int pageNo = 0;
	/**
	 * Null until the first successful load; afterwards mAdapter holds this same instance, so
	 * clearing it and notifying empties the list without a new adapter.
	 */
	private List<OrderInfo> listData;
	/**
	 * Created once on the first code 1 response; later responses only notify it.
	 */
	private HaveToBuyAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.have_to_buy);
		bldia = new BlockDialog(HaveToBuyAndSoldActivity.this);
		buy = getIntent().getBooleanExtra("buy", false);

		// 设置标题
		if (!buy) {
			TextView titleName = (TextView) findViewById(R.id.have_to_buy_header_title);
			titleName.setText("已卖出");
		}
		this.initValue();
	}

	/**
	 * 初始化数据
	 */
	private void initValue() {
		mSwipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala, R.color.xiala, R.color.xiala);// 设置刷新按钮旋转颜色
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// listData and mAdapter are both null before the first success, so the clear is
				// skipped then; otherwise the rows vanish at once, before the new first page
				// arrives.
				if (listData != null) {
					listData.clear();
					mAdapter.notifyDataSetChanged();
				}
				pageNo = 0;
				isGetMore = false;
				getData();
			}
		});
		mListView = (ListView) this.findViewById(R.id.swipe_list);
		listFooter = LayoutInflater.from(this).inflate(R.layout.moredata, null);
		Button btnMore = (Button) listFooter.findViewById(R.id.bt_load);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The next page is appended to the current rows, because listData is not cleared
				// on this path. A request that can't reach the server rolls pageNo back.
				pageNo++;
				isGetMore = true;
				getData();
			}
		});
		// The footer is added before any adapter is set, which ListView on older platform versions
		// requires.
		mListView.addFooterView(listFooter);
		// The first load runs with isGetMore false, so the blocking dialog shows rather than the
		// spinner.
		getData();
	}

	/**
	 * 获取订单信息
	 */
	private void getData() {
		// The token is null when none was stored, and it goes into the map as null.
		String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		// Page values go as decimal strings; pageNo 2 with pageSize 10 sends "2" and "10".
		map.put("pageNo", pageNo + "");
		map.put("pageSize", pageSize + "");
		new MyAsyncTask().execute(map);
	}

	/**
	 * 返回
	 * 
	 * @param v
	 */
	public void onAction(View v) {
		// Only the return button is handled; other view ids have no effect.
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 刷新集合
		if (listData != null) {
			listData.clear();
			mAdapter.notifyDataSetChanged();
		}
		pageNo = 0;
		isGetMore = false;
		getData();
	}

	/**
	 * Binds each OrderInfo in the shared list to a row and holds the state for the row action
	 * flows; its image loader decodes as RGB_565, capped at screen size.
	 */
	private class HaveToBuyAdapter extends BaseAdapter {

		List<OrderInfo> list;
		BitmapUtils bitmapUtil;
		BitmapDisplayConfig bitmapConfig;

		public HaveToBuyAdapter(List<OrderInfo> data) {
			this.list = data;
			bitmapUtil = new BitmapUtils(HaveToBuyAndSoldActivity.this);
			bitmapConfig = new BitmapDisplayConfig();
			bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bitmapConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(HaveToBuyAndSoldActivity.this));
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoder viewHoder;
			// Recycled rows keep their looked-up views in the tag, so findViewById runs only when
			// a row is first inflated.
			if (convertView == null) {
				viewHoder = new ViewHoder();
				convertView = LayoutInflater.from(HaveToBuyAndSoldActivity.this).inflate(R.layout.have_to_buy_item,
						null);
				viewHoder.state = (TextView) convertView.findViewById(R.id.have_to_buy_item_order_sate);
				viewHoder.date = (TextView) convertView.findViewById(R.id.have_to_buy_item_txt_date);
				viewHoder.img = (ImageView) convertView.findViewById(R.id.have_to_buy_item_img);
				viewHoder.name = (TextView) convertView.findViewById(R.id.have_to_buy_item_txt_product_name);
				viewHoder.price = (TextView) convertView.findViewById(R.id.have_to_buy_item_txt_product_price);
				viewHoder.tell = (TextView) convertView.findViewById(R.id.have_to_buy_item_txt_tel);
				viewHoder.cancelTransaction = (Button) convertView
						.findViewById(R.id.have_to_buy_item_btn_cancel_transaction);
				viewHoder.call = (ImageView) convertView.findViewById(R.id.have_to_buy_item_btn_call);
				convertView.setTag(viewHoder);
			} else {
				viewHoder = (ViewHoder) convertView.getTag();
			}
			final OrderInfo order = list.get(position);
			// Only the first product of an order is shown, so each order must carry at least one
			// product or get throws.
			final ProductInfo product = order.getProducts().get(0);
			viewHoder.name.setText(product.getName());
			viewHoder.price.setText(product.getPrice() + " 元");
			viewHoder.state.setText("订单状态：" + order.getOrderStatusStr());
			viewHoder.date.setText(order.getCreateTime());

			String tell;
			// A non-null buyer means the buyer's number is shown; otherwise the seller is read and
			// must then be non-null. The number picked also drives the dial button below.
			UserInfo user = order.getBuyer();
			if (user != null) {
				tell = user.getPhoneNum();
			} else {
				tell = order.getSeller().getPhoneNum();
			}
			viewHoder.tell.setText(tell);
			String[] images = product.getImages();
			// Only the first image is loaded, so a non-null array must hold at least one entry;
			// its path is appended to the file server base address.
			if (images != null) {
				String img = images[0];
				bitmapUtil.display(viewHoder.img, DefaultConfigs.FileAddress + img, bitmapConfig,
						new BitmapLoadCallBack<ImageView>() {
							@Override
							public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
									BitmapDisplayConfig config, BitmapLoadFrom from) {
								// A null bitmap leaves whatever the view showed before.
								if (bitmap != null) {
									container.setImageBitmap(bitmap);
								}
							}

							@Override
							public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
							}
						});
			} else {
				// Clearing the image keeps a recycled row from showing another order's picture.
				viewHoder.img.setImageDrawable(null);
			}

			// 设置状态
			viewHoder.cancelTransaction.setTag(order);
			// The order was stored as the button's tag just above, so the click listener reads the
			// order this row now shows, even after recycling.
			setOrderStatus(viewHoder.cancelTransaction, order.getOrderStatus(), order.getReceivingWay());

			// 条目点击事件
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// The role decides which detail screen opens; both get only the order id.
					if (buy)
						intent = new Intent(HaveToBuyAndSoldActivity.this, OrderDetailsBuyerActivity.class);// 订单详情
																											// 买方
					else
						intent = new Intent(HaveToBuyAndSoldActivity.this, OrderDetailsSellerActivity.class);// 订单详情
																												// 卖方
					intent.putExtra("orderId", order.getOrderId());
					// Request code 22; onActivityResult reloads the list on return.
					startActivityForResult(intent, 22);
				}
			});
			// 打电话
			if (tell != null) {
				final String phone = tell;
				viewHoder.call.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
						startActivity(intent);
					}
				});
			} else {
				viewHoder.call.setOnClickListener(null);
			}
			return convertView;
		}

		class ViewHoder {
			TextView state;
			TextView date;
			ImageView img;
			TextView name;
			TextView price;
			TextView tell;
			Button cancelTransaction;
			ImageView call;
		}

		/**
		 * 根据订单状态设置按钮显示的内容
		 * 
		 * @param btn
		 * @param status
		 */
		private void setOrderStatus(Button btn, final String status, String receivingWay) {
			if ("00".equals(status)) {// 待付款
				if (buy)
					btn.setText("付款");
				else
					btn.setText("取消交易");
				btn.setVisibility(View.VISIBLE);
			} else if ("01".equals(status)) {// 待账户支付
				btn.setVisibility(View.GONE);
			} else if ("02".equals(status)) {
				if (!buy) {// 等待发货
					btn.setText("立即发货");
					btn.setVisibility(View.VISIBLE);
				} else {// 待收货（卖家已发货）
					btn.setVisibility(View.GONE);
				}
			} else if ("03".equals(status)) {// 待收货（发送验证码）
				if (buy) {// 收货
					btn.setText("确认收货");
					btn.setVisibility(View.VISIBLE);
				} else if ("1".equals(receivingWay)) {// 自取：取消交易（卖方）
					btn.setText("取消交易");
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.GONE);
				}
			} else if ("05".equals(status)) {// 待评价
				if (buy) {// 评价
					btn.setText("立即评价");
					btn.setVisibility(View.VISIBLE);
				} else {
					btn.setVisibility(View.GONE);
				}
			} else if ("06".equals(status)) {// 已完成
				btn.setVisibility(View.GONE);

			} else if ("09".equals(status)) {// 已取消
				btn.setVisibility(View.GONE);

			} else if ("04".equals(status)) {// 逾期未取
				btn.setVisibility(View.GONE);
			} else {
				btn.setVisibility(View.GONE);
			}
			// The handler captures status but takes the order from the view tag; a status with no
			// branch below does nothing, matching the hidden button.
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OrderInfo order = (OrderInfo) v.getTag();
					if (buy) {
						if ("00".equals(status)) {// 付款
							Intent intent = new Intent(HaveToBuyAndSoldActivity.this, BankCardsManageActivity.class);
							intent.putExtra("orderId", order.getOrderId());
							startActivity(intent);
						} else if ("03".equals(status)) {// 待收货（发送验证码）
							// 确认收货
							currentOrderInfo = order;
							dialogConfirmReceipt();
						} else if ("05".equals(status)) {// 待评价
							// 评价
							Intent intent = new Intent(HaveToBuyAndSoldActivity.this, ProductEvaluationActivity.class);
							intent.putExtra("orderInfo", order);
							// Request code 14 leads back to onActivityResult and a reload.
							startActivityForResult(intent, 14);
						}
					} else {
						if ("00".equals(status)) {// 待付款
							// 取消交易（卖方）
							currentOrderInfo = order;
							dialogCancelTransaction();
						} else if ("02".equals(status)) {// 等待发货
							Intent intent = new Intent(HaveToBuyAndSoldActivity.this, ShipActivity.class);
							intent.putExtra("orderInfo", order);
							// Request code 13 leads back to onActivityResult and a reload.
							startActivityForResult(intent, 13);
						} else if ("03".equals(status) && "1".equals(order.getReceivingWay())) {// 自取订单
							// 取消交易（卖方）
							currentOrderInfo = order;
							dialogCancelTransaction();
						}
					}
				}
			});
		}

		/**
		 * Tells sendmsg which action to run; each dialog method sets it just before showing its
		 * dialog.
		 */
		private int currentDialog; // 1表示取消交易对话框弹出；2表示确认收货对话框弹出
		private OrderInfo currentOrderInfo;// 当前订单
		/**
		 * Expects at least two strings and acts only when the first two are both "1";
		 * currentDialog values other than 1 and 2 do nothing.
		 */
		private MessageSerober mSerober = new MessageSerober() {
			@Override
			public void sendmsg(String... tex) {
				switch (currentDialog) {
				case 1:
					if ("1".equals(tex[0]) && "1".equals(tex[1])) {
						cancelTransaction(currentOrderInfo);
					}
					break;
				case 2:
					if ("1".equals(tex[0]) && "1".equals(tex[1])) {
						confirmReceipt(currentOrderInfo);
					}
					break;
				}
			}
		};

		/**
		 * 取消交易对话框
		 */
		private void dialogCancelTransaction() {
			currentDialog = 1;
			// The observer is registered before the dialog appears, with currentDialog already 1
			// so a confirmation cancels the order.
			Singleton.getInstance().setMessage(mSerober);
			DialogButton builder = new DialogButton(HaveToBuyAndSoldActivity.this, "取消后不能恢复");
			builder.show();
		}

		/**
		 * 取消交易
		 * 
		 * @param order
		 */
		private void cancelTransaction(OrderInfo order) {
			String token = SharedPreferencesUtil.getString(HaveToBuyAndSoldActivity.this, DefaultConfigs.USER_TOKEN,
					null);
			String orderId = order.getOrderId();
			String receivingWay = order.getReceivingWay();
			Map<String, String> map = new HashMap<String, String>();
			map.put("token", token);
			map.put("orderid", orderId);
			// Only self-pickup orders (receivingWay "1") also send orderStatus "00"; others send
			// the token, the id and the fixed reason.
			if ("1".equals(receivingWay)) {
				map.put("orderStatus", "00");
			}
			map.put("reason", "没理由");
			// The same task class serves confirmReceipt; only the endpoint path differs.
			new CancelTrasactionAsyncTask("buy/cancelorder.html").execute(map);
		}

		/**
		 * 确认收货对话框
		 */
		private void dialogConfirmReceipt() {
			currentDialog = 2;
			Singleton.getInstance().setMessage(mSerober);
			DialogButton builder = new DialogButton(HaveToBuyAndSoldActivity.this, "确定收到货物，以免钱货两空");
			builder.show();
		}

		/**
		 * 确认收货
		 * 
		 * @param order
		 */
		private void confirmReceipt(OrderInfo order) {
			// A null order sends nothing and shows no message.
			if (order != null) {
				String orderId = order.getOrderId();
				String token = SharedPreferencesUtil.getString(HaveToBuyAndSoldActivity.this, DefaultConfigs.USER_TOKEN,
						null);
				Map<String, String> map = new HashMap<String, String>();
				map.put("token", token);
				map.put("payOderId", orderId);
				new CancelTrasactionAsyncTask("pc/harvest.html").execute(map);
			}
		}

		/**
		 * 提交订单操作（取消交易或确认收货）
		 */
		private class CancelTrasactionAsyncTask extends AsyncTask<Map<String, String>, String, String> {
			private String action;

			public CancelTrasactionAsyncTask(String action) {
				this.action = action;
			}

			protected void onPreExecute() {
				super.onPreExecute();
				bldia.show();
			}

			@Override
			protected String doInBackground(Map<String, String>... params) {
				String result = null;
				try {
					// Any exception, network failure included, leaves result null, which
					// onPostExecute reports as no server connection.
					result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + action, DefaultConfigs.get(params[0]));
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
					tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "无法连接服务器");
					tsdia.show();
					return;
				}
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if (code == 1) {
						String steuser = json.getString("key") + json.getString("cipherText");
						// The decoded body is only logged; success is judged by the code alone.
						String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
						Log.i("tfb", " 已买到-item：result:" + decstr);
						// 刷新列表
						if (listData != null) {
							listData.clear();
							mAdapter.notifyDataSetChanged();
						}
						// Same reset as a pull: page 0, not a load-more, so the blocking dialog
						// shows again.
						pageNo = 0;
						isGetMore = false;
						getData();
					} else if (code == 0) {
						tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "操作失败，已收货无法取消");
						tsdia.show();
					} else if (code == 2) {
						tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "系统处理异常");
						tsdia.show();
					} else if (code == 3) {
						// 需要重新登录
						Intent intent = new Intent(HaveToBuyAndSoldActivity.this, LoginActivity.class);
						startActivity(intent);
					} else if (code == 4) {
						tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "订单已取消，不能确认收货");
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "异常：" + e.getMessage());
					tsdia.show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Loads one page of orders for the current role and appends it to listData.
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// isGetMore selects the progress indicator here, and onPostExecute reads it again to
			// hide the dialog; the spinner, which a finger's pull also starts, stops in any case.
			// isGetMore must not change while a request is running.
			if (isGetMore) {
				mSwipeRefresh.setRefreshing(true);
			} else {
				bldia.show();
			}
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				// The payer endpoint serves the bought list; buy false switches to the seller
				// endpoint.
				String interStr = "pc/findmyordersaspayer.html";
				if (!buy)
					interStr = "pc/findmyordersasseller.html";
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + interStr, DefaultConfigs.get(params[0]));// params[0]为http请求参数
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mSwipeRefresh.setRefreshing(false);
			if (!isGetMore) {
				bldia.dismiss();
			}
			if (result == null) {
				if (isGetMore) {
					pageNo--;
				}
				tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "无法连接服务器");
				tsdia.show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				if (code == 1) {
					// The payload is key and cipherText joined, then Base64-decoded; the result
					// must parse as a JSON array of orders, or the catch shows the exception
					// message.
					String steuser = json.getString("key") + json.getString("cipherText");
					String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
					Log.i("tfb", " 已买到：result:" + decstr);
					JSONArray resarray = new JSONArray(decstr);
					// The first success creates the list; later pages append to the same instance
					// that mAdapter holds.
					if (listData == null) {
						listData = new ArrayList<OrderInfo>();
					}
					for (int i = 0; i < resarray.length(); i++) {
						JSONObject resjson = resarray.getJSONObject(i);
						OrderInfo orderInfo = new OrderInfo();
						orderInfo.formatAttr(resjson);
						listData.add(orderInfo);
					}
					// 设置按钮显示与否
					if (listData.size() < (pageNo + 1) * pageSize) {
						listFooter.setVisibility(View.GONE);
					} else {
						listFooter.setVisibility(View.VISIBLE);
					}
					if (mAdapter == null) {
						mAdapter = new HaveToBuyAdapter(listData);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}
					return;
				} else if (code == 0) {
					// Any code 0 empties all shown rows, including on a load-more request, and
					// pageNo keeps its value.
					if (listData != null && listData.size() > 0) {
						listData.clear();
						mAdapter.notifyDataSetChanged();
					}
					tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "无数据");
					tsdia.show();
				} else if (code == 2) {
					tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "系统处理异常");
					tsdia.show();
				} else if (code == 3) {
					// 需要重新登录
					Intent intent = new Intent(HaveToBuyAndSoldActivity.this, LoginActivity.class);
					startActivity(intent);
				} 
			} catch (Exception e) {
				// JSON errors, a missing key and any exception thrown by formatAttr all end here,
				// after the progress indicator has already been hidden.
				tsdia = new TishiDialogButton(HaveToBuyAndSoldActivity.this, "异常：" + e.getMessage());
				tsdia.show();
				e.printStackTrace();
			}
		}
	}

}
