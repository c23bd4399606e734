/*
 * Shows a paged list of products, each with its rating, price, image and buyer evaluations, loaded
 * from a server endpoint. getData builds a request map from the stored token and the current page
 * and runs MyAsyncTask. Its onPostExecute decodes the reply, appends products to the shared
 * products list, and creates or refreshes the adapter. Pull-to-refresh clears the list and resets
 * to page 0, while the footer button moves to the next page. pageNo and isGetMore are set by those
 * handlers and read again by the task in both onPreExecute and onPostExecute.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.EvaluationInfo;
import cn.torvozo.model.ProductInfo;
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

public class EvaluationCenterActivity extends Activity {

	/**
	 * Stays null until the first reply with code 1; the adapter is given this same list instance,
	 * so items appended later show after notifyDataSetChanged.
	 */
	private List<ProductInfo> products;
	private EvaluationListAdapter mAdapter = null;
	private ListView mListView;
	private SwipeRefreshLayout mSwipeRefresh;
	private View listFooter;
	/**
	 * Chooses the progress UI for a request, and whether a failed request rolls pageNo back.
	 */
	private boolean isGetMore = false;
	
	private BlockDialog bldia;
	private TishiDialogButton tsdia;

	/**
	 * Zero-based index of the last page requested, sent as the pageNo parameter.
	 */
	private int pageNo = 0;
	private final int pageSize = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation_center);

		bldia = new BlockDialog(this);

		initValue();
	}

	private void initValue() {
		
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala, R.color.xiala, R.color.xiala);

		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Emptying the list before the request clears the screen at once, so page 0 is
				// appended to an empty list instead of after old rows.
				if (products != null) {
					products.clear();
					mAdapter.notifyDataSetChanged();
				}
				isGetMore = false;
				pageNo = 0;
				getData();
			}
		});

		mListView = (ListView) findViewById(R.id.swipe_list);

		// 加载更多
		listFooter = LayoutInflater.from(this).inflate(R.layout.moredata, null);
		Button btnMore = (Button) listFooter.findViewById(R.id.bt_load);
		btnMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The page number moves on before the request is sent. A request that can't reach
				// the server rolls it back.
				pageNo += 1;
				isGetMore = true;
				getData();
			}
		});
		// The footer is attached before any adapter is set on the list.
		mListView.addFooterView(listFooter);

		// The first load runs with isGetMore false, so it shows the blocking dialog.
		getData();
	}
	
	public void onAction(View v){
		switch(v.getId()){
		case R.id.btn_return:
			finish();
			break;
		}
	}

	private void getData() {

		// Falls back to null when no token is stored, and that null is put into the map as is.
		String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);

		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("pageNo", pageNo + "");
		map.put("pageSize", pageSize + "");

		MyAsyncTask tsk = new MyAsyncTask();
		tsk.execute(map);
	}

	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			// 异步开始前的准备
			super.onPreExecute();
			// The same isGetMore value is read again in onPostExecute to close the dialog if it was
			// opened here; the spinner, which a finger's pull also starts, stops in any case. Load
			// more uses the swipe spinner; the first load and pull-to-refresh use the blocking dialog.
			if(isGetMore){
				mSwipeRefresh.setRefreshing(true);
			}else{
				bldia.show();
			}
		}

		@Override
		protected String doInBackground(Map<String, String>... property) {
			// 后台异步进行请求操作

			String result = null;

			try {
				// property[0] is the map built by getData. Any exception leaves result null, which
				// onPostExecute treats as a connection failure.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "pc/assessProductList.html", DefaultConfigs.get(property[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// Stops the spinner whichever UI was used, since a pull gesture may have started it.
			mSwipeRefresh.setRefreshing(false);
			if(!isGetMore){
				bldia.dismiss();
			}

			// result is null when the request threw.
			if (result == null) {
				if (isGetMore) {
					// For example, a click on page 1 sets pageNo to 2, and a failure here returns
					// it to 1, so the next click asks for page 2 again.
					pageNo -= 1;
				}
				tsdia = new TishiDialogButton(EvaluationCenterActivity.this, "无法连接服务器");
				tsdia.show();
				return;
			}
			try {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");

				if (code == 1) {
					// The payload is split over the key and cipherText fields; joined and
					// Base64-decoded, it must be the text of a JSON array of products. It is
					// turned into a String with the platform default charset.
					String steuser = json.getString("key") + json.getString("cipherText");

					String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
					Log.i("tfb", " 评价中心：result:" + decstr);

					JSONArray resarray = new JSONArray(decstr);

					if (products == null) {
						products = new ArrayList<ProductInfo>();
					}

					for (int index = 0; index < resarray.length(); index++) {
						JSONObject resjson = resarray.getJSONObject(index);
						ProductInfo product = new ProductInfo();

						product.formatAttr(resjson);

						products.add(product);
					}

					// With pageSize 10 on page 0, 10 products give 10 < 10, which is false, so the
					// footer stays visible; 7 products hide it. On page 1, 15 products in all give
					// 15 < 20, which hides it.
					if (products.size() < (pageNo + 1) * pageSize) {
						listFooter.setVisibility(View.GONE);
					} else {
						listFooter.setVisibility(View.VISIBLE);
					}

					// The adapter shares the products list, so after it exists, notifying it is
					// enough to show the new items.
					if (mAdapter == null) {
						mAdapter = new EvaluationListAdapter(products);
						mListView.setAdapter(mAdapter);
					} else {
						mAdapter.notifyDataSetChanged();
					}

				} else if (code == 0) {
					tsdia = new TishiDialogButton(EvaluationCenterActivity.this, "无数据");
					tsdia.show();
				} else if (code == 2) {
					tsdia = new TishiDialogButton(EvaluationCenterActivity.this, "系统处理异常");
					tsdia.show();
				} else if (code == 3) {
					Intent intent = new Intent(EvaluationCenterActivity.this, LoginActivity.class);
					// Code 3 sends the user to the login screen with request code 12, and nothing
					// is added to the list.
					startActivityForResult(intent, 12);
				}

			} catch (Exception e) {
				// JSON parse errors, missing fields and any other exception in this block end
				// here, and the message is shown to the user.
				tsdia = new TishiDialogButton(EvaluationCenterActivity.this, "异常：" + e.getMessage());
				tsdia.show();
			}
		}

	}

	private class EvaluationListAdapter extends BaseAdapter {

		private List<ProductInfo> list;

		private BitmapUtils bitmapUtil;
		private BitmapDisplayConfig bitmapConfig;

		public EvaluationListAdapter(List<ProductInfo> data) {
			this.list = data;

			bitmapUtil = new BitmapUtils(EvaluationCenterActivity.this);

			bitmapConfig = new BitmapDisplayConfig();
			// RGB_565 stores two bytes per pixel and has no alpha. Decoded images are capped at
			// the screen size.
			bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bitmapConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(EvaluationCenterActivity.this));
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
			// Every row reports the same id, 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoder hoder = null;

			// A new row is inflated and its child views are looked up only once. Recycled rows get
			// the cached holder back from the tag.
			if (convertView == null) {
				hoder = new ViewHoder();

				convertView = LayoutInflater.from(EvaluationCenterActivity.this).inflate(R.layout.evaluation_center_item, null);

				hoder.rating = (RatingBar) convertView.findViewById(R.id.evaluation_rating_bar);
				hoder.productImg = (ImageView) convertView.findViewById(R.id.evaluation_item_img_product);
				hoder.productName = (TextView) convertView.findViewById(R.id.evaluation_item_txt_product_name);
				hoder.price = (TextView) convertView.findViewById(R.id.evaluation_item_txt_product_price);
				hoder.unit = (TextView) convertView.findViewById(R.id.evaluation_item_txt_product_unit);
				hoder.evaluationList = (LinearLayout) convertView.findViewById(R.id.evaluation_item_evaluation_list_layout);

				convertView.setTag(hoder);
			} else {
				hoder = (ViewHoder) convertView.getTag();
			}

			ProductInfo product = list.get(position);

			String ratingStr = product.getRating();
			// When the rating is null, setRating is skipped, so a recycled row keeps the rating it
			// last showed.
			if (ratingStr != null) {
				hoder.rating.setRating(Float.parseFloat(ratingStr));
			}
			hoder.productName.setText(product.getName());
			hoder.price.setText(product.getPrice() + " 元");
			hoder.unit.setText(" / " + product.getUnit());

			List<EvaluationInfo> evaluations = product.getEvaluations();
			setEvaluations(hoder.evaluationList, evaluations);

			// Only the first image is shown, so every product needs at least one entry in
			// getImages().
			final String imgUrl = product.getImages()[0];
			
			// The full URL is the file address prefix joined to the product's relative image path.
			bitmapUtil.display(hoder.productImg, DefaultConfigs.FileAddress + imgUrl, bitmapConfig, new BitmapLoadCallBack<ImageView>() {

				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {

					// The image is set only for a non-null bitmap. onLoadFailed does nothing, so
					// on failure the view keeps whatever it already held.
					if (bitmap != null) {
						container.setImageBitmap(bitmap);
					}
				}

				@Override
				public void onLoadFailed(ImageView container, String uri, Drawable drawable) {

				}
			});
			
			return convertView;
		}

		private void setEvaluations(LinearLayout layout, List<EvaluationInfo> evaluations) {

			int size = evaluations.size();

			// A recycled layout still holds the rows of the product it last showed. Without this
			// call, rows would pile up on each reuse.
			layout.removeAllViews();

			for (int i = 0; i < size; i++) {
				EvaluationInfo evaluation = evaluations.get(i);

				LinearLayout item = (LinearLayout) LayoutInflater.from(EvaluationCenterActivity.this).inflate(R.layout.evaluation_content_item, null);

				TextView content = (TextView) item.findViewById(R.id.evaluation_center_item_txt_evaluation_content);
				content.setText(evaluation.getContent());

				TextView phone = (TextView) item.findViewById(R.id.evaluation_center_item_txt_buyer_phone);
				// The buyer's user name goes into the view whose id names a phone field.
				phone.setText(evaluation.getUserName());

				TextView date = (TextView) item.findViewById(R.id.evaluation_center_item_txt_date);
				date.setText(evaluation.getDate());

				layout.addView(item);
			}

		}

		private class ViewHoder {
			public RatingBar rating;
			public ImageView productImg;
			public TextView productName;
			public TextView userName;
			public TextView price;
			public TextView unit;
			public LinearLayout evaluationList;
		}
	}

}
