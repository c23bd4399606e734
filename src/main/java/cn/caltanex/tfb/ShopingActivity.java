/*
 * Lists businesses and products fetched from a server, filtered by category, district and
 * distance, with paging and pull-to-refresh. Each request puts the current filter fields (keyword,
 * type, generalizeCityName, coordinates, distance bounds, mCurrentPageNumber) into a JSON object
 * and encodes it with EncryptionUtils. The first character of the result is posted as "key" and
 * the rest as "cipherText", and searchProduct reverses this on the reply before filling
 * mProductList. Three checkboxes act as exclusive tabs that open one filter panel at a time.
 * queryType loads the category tree asynchronously, and openCityDB/getlistcity supply the district
 * names for the located city.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.adapter.BusinessAdapter;
import cn.torvozo.adapter.MyAdapter;
import cn.torvozo.adapter.SubAdapter;
import cn.torvozo.appliction.MyApplication;
import cn.torvozo.choisecity.City;
import cn.torvozo.choisecity.CityDB;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.model.BusinessInfo;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopingActivity extends Activity {

	private EditText edit_search;
	private CheckBox btn_Classification;
	private CheckBox btn_area;
	private CheckBox btn_distance;
	private ListView listView;// 大类 listView
	private ListView subListView;// 子类 listView
	private LinearLayout lv_classification;
	private LinearLayout lv_area;
	private LinearLayout lv_distance;
	private ListView mylv_area;
	private ListView mylv_distance;
	private BlockDialog bldia;
	/**
	 * District names for the current city from getlistcity; the index matches rows in mylv_area,
	 * so a clicked position picks the name directly.
	 */
	List<String> area;
	/**
	 * Category uuid sent as "type": it starts from the launching intent, is replaced by a pUuid
	 * entry when a sub-category is picked, and is handed on to SearchActivity.
	 */
	String type;

	/**
	 * Row labels for the distance panel (within 1, 5, 10, 20, 50, 100 km); the mylv_distance
	 * handler maps row positions 0 to 5 onto maxdistance in this same order, so reordering here
	 * breaks that mapping.
	 */
	String[] distance = {
		"一公里以内",
		"五公里以内", "十公里以内",
		"二十公里以内", "五十公里以内",
		"一百公里以内" };
	// 左边的二级列表
	/**************** 父子列表 ********************/
	private SwipeRefreshLayout mSwipeRefresh;
	private MyAdapter myAdapter;
	/**
	 * categories and uuid are parallel arrays indexed by top-level category, both filled by
	 * queryType's callback.
	 */
	String[] categories;
	String[] uuid;
	/**
	 * pUuid[i][j] is the uuid sent for sub row j of category i, and has the same shape as
	 * subCategories; row 0 always holds the parent's own uuid.
	 */
	String[][] pUuid;
	String[][] subCategories;
	private SubAdapter subAdapter;
	/**
	 * Zero-based page sent as "pageNo"; every filter change and refresh resets it to 0, and only
	 * the load-more button increments it.
	 */
	int mCurrentPageNumber = 0;
	private List<String> groups;// 大类
	String keyword;
	String latitude;
	String longitude;
	ListView mListViews;
	/**
	 * Rows accumulated across pages; searchProduct clears it only when asked to, and the item
	 * click handler indexes into it by list position.
	 */
	List<BusinessInfo> mProductList;// 搜索列表
	BusinessAdapter mProductAdapter;
	private ImageView iv_return;
	private View moreView;// 底部view
	private Button bt;// 加载更多
	private ProgressBar pg;// 进度条
	CityDB mCityDB;
	private List<City> listcity;// 查询结果集合
	/**
	 * Starts as the saved "city" preference and is replaced by a district name once one is picked;
	 * sent with every search.
	 */
	String generalizeCityName;// 当前定位城市名称
	/**
	 * Both stay null until a distance row is chosen, and org.json's put with a null value leaves
	 * the key out, so earlier requests carry no distance bounds.
	 */
	String mindistance;
	String maxdistance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_shoping);
		// findViews must run first, because setViewListeners and inits dereference the view fields
		// it assigns.
		findViews();
		setViewListeners();
		inits();

	}

	private void findViews() {
		edit_search = (EditText) findViewById(R.id.edit_search);
		btn_Classification = (CheckBox) findViewById(R.id.btn_shoping_Classification);
		btn_area = (CheckBox) findViewById(R.id.btn_shoping_area);
		btn_distance = (CheckBox) findViewById(R.id.btn_shoping_distance);
		mListViews = (ListView) findViewById(R.id.lv_shoping_product);
		iv_return = (ImageView) findViewById(R.id.iv_shoping_return);
		listView = (ListView) findViewById(R.id.listView);// 大标题
		subListView = (ListView) findViewById(R.id.subListView);// 二级标题
		lv_classification = (LinearLayout) findViewById(R.id.lay_shoping_classification);
		lv_area = (LinearLayout) findViewById(R.id.lay_shoping_area);
		lv_distance = (LinearLayout) findViewById(R.id.lay_shoping_distance);
		mylv_area = (ListView) findViewById(R.id.lv_shoping_area);
		mylv_distance = (ListView) findViewById(R.id.lv_shoping_distance);
		// Inflated with no parent and later added as the list footer in inits; bt and pg are
		// looked up inside it rather than in the activity layout.
		moreView = LayoutInflater.from(this).inflate(R.layout.moredata, null);
		bt = (Button) moreView.findViewById(R.id.bt_load);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		// 实例化下拉布局
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		// 设置颜色变化
		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala,
		        R.color.xiala, R.color.xiala);
	}

	private void setViewListeners() {
		// Tapping the search field does not edit text here: it opens SearchActivity with the
		// current type and finishes this activity.
		edit_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShopingActivity.this,
				        SearchActivity.class);
				intent.putExtra("type", type);
				startActivity(intent);
				ShopingActivity.this.finish();
			}
		});
		// ===============替换显示区域===========
		// 分类
		btn_Classification.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// setChecked on the other two boxes does not fire their OnClickListeners, so this
				// branch hides their panels itself to keep only one panel open.
				if (btn_Classification.isChecked()) {
					btn_area.setChecked(false);
					btn_distance.setChecked(false);
					// Both category lists are made visible again because a sub-category pick hides
					// them with GONE.
					subListView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.VISIBLE);
					lv_classification.setVisibility(View.VISIBLE);
					lv_area.setVisibility(View.GONE);
					lv_distance.setVisibility(View.GONE);

				} else {
					lv_classification.setVisibility(View.GONE);

				}
			}
		});
		// 区域
		btn_area.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btn_area.isChecked()) {
					btn_Classification.setChecked(false);
					btn_distance.setChecked(false);
					lv_classification.setVisibility(View.GONE);
					lv_area.setVisibility(View.VISIBLE);
					lv_distance.setVisibility(View.GONE);
				} else {
					lv_area.setVisibility(View.GONE);
				}
			}
		});
		// 距离
		btn_distance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (btn_distance.isChecked()) {
					btn_Classification.setChecked(false);
					btn_area.setChecked(false);
					lv_classification.setVisibility(View.GONE);
					lv_area.setVisibility(View.GONE);
					lv_distance.setVisibility(View.VISIBLE);
				} else {
					lv_distance.setVisibility(View.GONE);
				}

			}
		});
		iv_return.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// ===========================分类查询===============================================
		// 二级标题
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        final int position, long id) {
				// The nested listener's own position parameter shadows this one, so the top-level
				// index is kept as location for use inside it.
				final int location = position;
				// 修改颜色
				myAdapter.setSelectedPosition(position);
				myAdapter.notifyDataSetInvalidated();
				System.out.println("------------------------"
				        + subCategories[position].length);
				// A fresh SubAdapter and listener are installed for each top-level click; they
				// replace the ones set by selectDefult.
				subAdapter = new SubAdapter(ShopingActivity.this
				        .getApplicationContext(), subCategories, position);
				subListView.setAdapter(subAdapter);
				subListView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
					        int position, long id) {
						Toast.makeText(getApplicationContext(),
						        subCategories[location][position], Toast.LENGTH_SHORT)
						        .show();
						subListView.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						mCurrentPageNumber = 0;
						// For example, with location 2 and sub row 0 the parent uuid pUuid[2][0]
						// ("全部", all) is sent, while sub row 3 sends the uuid of the third child.
						type = pUuid[location][position];
						lv_classification.setVisibility(View.GONE);
						btn_Classification.setChecked(false);
						// The keyword is reread from the launching intent, so every category
						// search uses the same keyword the screen was opened with.
						keyword = getIntent().getStringExtra("keyword");
						RequestParams params = new RequestParams();
						JSONObject json = null;
						try {
							json = new JSONObject();
							json.put("pageNo", mCurrentPageNumber);
							json.put("pageSize", Constans.PAGE_COUNT);
							json.put("keyword", keyword);
							json.put("type", type);
							json.put("generalizeCityName", generalizeCityName);
							json.put("longitude", longitude);
							json.put("latitude", latitude);
							json.put("mindistance", mindistance);
							json.put("maxdistance", maxdistance);

						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The JSON text is encoded as bytes and turned back into a String; the
						// first character becomes "key" and the rest "cipherText". searchProduct
						// rejoins key + cipherText before decoding the reply in the same way.
						String data = json.toString();
						byte[] result = EncryptionUtils.encode(data.getBytes());
						String str = new String(result);
						String key = str.substring(0, 1);
						String cipherText = str.substring(1);
						params.addBodyParameter("id", "A");
						params.addBodyParameter("cipherText", cipherText);
						params.addBodyParameter("key", key);
						// The list is cleared (new filter, page 0) and the blocking dialog is
						// shown.
						searchProduct(params, true, true);

					}

				});
			}

		});
		// ==============================距离===================================
		mylv_distance.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				lv_distance.setVisibility(View.GONE);
				btn_distance.setChecked(false);
				mCurrentPageNumber = 0;
				// Worked mapping: row 3 gives min "0" and max "20". Positions above 4 fall to the
				// default, which covers row 5 (within 100 km).
				switch (position) {
				case 0:
					mindistance = "0";
					maxdistance = "1";
					break;
				case 1:
					mindistance = "0";
					maxdistance = "5";
					break;
				case 2:
					mindistance = "0";
					maxdistance = "10";
					break;
				case 3:
					mindistance = "0";
					maxdistance = "20";
					break;
				case 4:
					mindistance = "0";
					maxdistance = "50";
					break;
				default:
					mindistance = "0";
					maxdistance = "100";
					break;
				}
				keyword = getIntent().getStringExtra("keyword");
				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
					json.put("keyword", keyword);
					json.put("type", type);
					json.put("generalizeCityName", generalizeCityName);
					json.put("longitude", longitude);
					json.put("latitude", latitude);
					json.put("mindistance", mindistance);
					json.put("maxdistance", maxdistance);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = json.toString();
				byte[] result = EncryptionUtils.encode(data.getBytes());
				String str = new String(result);
				String key = str.substring(0, 1);
				String cipherText = str.substring(1);
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				searchProduct(params, true, true);

			}
		});
		// ================================地区===========================================
		mylv_area.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				lv_area.setVisibility(View.GONE);
				btn_area.setChecked(false);
				mCurrentPageNumber = 0;
				// Only the district name changes; the area list itself stays built from the city
				// read in inits.
				generalizeCityName = area.get(position);
				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
					json.put("keyword", keyword);
					json.put("type", type);
					json.put("longitude", longitude);
					json.put("latitude", latitude);
					json.put("generalizeCityName", generalizeCityName);
					json.put("mindistance", mindistance);
					json.put("maxdistance", maxdistance);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = json.toString();
				byte[] result = EncryptionUtils.encode(data.getBytes());
				String str = new String(result);
				String key = str.substring(0, 1);
				String cipherText = str.substring(1);
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				searchProduct(params, true, true);

			}
		});

		mListViews.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {

				// The position maps straight onto mProductList, because the list has no header
				// views and the footer sits after the last row.
				BusinessInfo product = mProductList.get(position);

				Intent intent = new Intent(ShopingActivity.this,
				        ShoppingProductDetailsActivity.class);

				// The uuid goes to the details screen as a string extra.
				intent.putExtra("uuid",
				        String.valueOf(product.uuid));
				startActivity(intent);
			}
		});

		// ----------------------------刷新---------------------------------------------------

		// 刷新监听
		mSwipeRefresh.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh restarts at page 0 with the current filters and replaces the
				// list. No dialog is shown because the swipe indicator already shows progress.
				mCurrentPageNumber = 0;
				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
					json.put("keyword", keyword);
					json.put("type", type);
					json.put("longitude", longitude);
					json.put("latitude", latitude);
					json.put("generalizeCityName", generalizeCityName);
					json.put("mindistance", mindistance);
					json.put("maxdistance", maxdistance);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = json.toString();
				byte[] result = EncryptionUtils.encode(data.getBytes());
				String str = new String(result);
				String key = str.substring(0, 1);
				String cipherText = str.substring(1);
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				searchProduct(params, true, false);

			}
		});

		// 加载更多数据
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The page advances before the request is built, so the request asks for the next
				// page.
				mCurrentPageNumber++;
				// 显示刷新进度条
				mSwipeRefresh.setRefreshing(true);
				pg.setVisibility(View.VISIBLE);
				bt.setVisibility(View.GONE);

				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
					json.put("keyword", keyword);
					json.put("type", type);
					json.put("longitude", longitude);
					json.put("latitude", latitude);
					json.put("generalizeCityName", generalizeCityName);
					json.put("mindistance", mindistance);
					json.put("maxdistance", maxdistance);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = json.toString();
				byte[] result = EncryptionUtils.encode(data.getBytes());
				String str = new String(result);
				String key = str.substring(0, 1);
				String cipherText = str.substring(1);
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				// isClear false appends the new page to mProductList, and no dialog is shown.
				searchProduct(params, false, false);
				// http.send returns before the reply arrives, so this reads the list size from
				// before this page. For example, if PAGE_COUNT were 10, a 15-row list on page 2
				// gives 15 - 20 < 0 and the toast appears.
				if (mProductList.size()
				        - mCurrentPageNumber
				        * Constans.PAGE_COUNT
				        < 0) {
					Toast.makeText(ShopingActivity.this, "当前页已经是最后一页",
					        Toast.LENGTH_LONG).show();
				}
				// The button comes back right away because the request has only been queued, not
				// completed.
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
			}
		});
	}

	private void inits() {

		// Created before the first searchProduct call, since that call's callbacks show and
		// dismiss it.
		bldia = new BlockDialog(this);

		// The footer is added before searchProduct ever calls setAdapter on this list.
		mListViews.addFooterView(moreView);// 底部加入view
		// The saved city is trimmed as read, and the result is used for both the first search and
		// the district lookup.
		generalizeCityName = SharedPreferencesUtil.getString(
		        getApplicationContext(), "city", null).trim();

		mProductList = new ArrayList<BusinessInfo>();
		// Coordinates are read once from MyApplication's static fields and are not refreshed while
		// this screen is open.
		latitude = String.valueOf(MyApplication.lat);
		longitude = String.valueOf(MyApplication.lng);
		keyword = getIntent().getStringExtra("keyword");
		edit_search.setText(keyword);
		type = getIntent().getStringExtra("type");// 类型
		// The first request carries only paging, city, keyword and type; no coordinates or
		// distance bounds.
		RequestParams params = new RequestParams();
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("pageNo", mCurrentPageNumber);
			json.put("pageSize", Constans.PAGE_COUNT);
			json.put("generalizeCityName", generalizeCityName);
			json.put("keyword", keyword);
			json.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String data = json.toString();
		byte[] result = EncryptionUtils.encode(data.getBytes());
		String str = new String(result);
		String key = str.substring(0, 1);
		String cipherText = str.substring(1);
		params.addBodyParameter("id", "A");
		params.addBodyParameter("cipherText", cipherText);
		params.addBodyParameter("key", key);
		// isClear is false here because the list is still empty; the dialog is shown.
		searchProduct(params, false, true);
		// Runs asynchronously; until its reply arrives, myAdapter and the category arrays are
		// still null.
		queryType();
		// The database must be opened before getlistcity queries it.
		this.mCityDB = openCityDB();
		area = getlistcity(generalizeCityName);
		MyAreaAdapter myAreaAdapter = new MyAreaAdapter(
		        getApplicationContext(), area);
		mylv_area.setAdapter(myAreaAdapter);

		// 距离
		MyDistanceAdapter myDistanceAdapter = new MyDistanceAdapter(
		        getApplicationContext(), distance);
		mylv_distance.setAdapter(myDistanceAdapter);
	}

	/* 获取区域 */
	private List<String> getlistcity(String city) {
		// Keeps the database's row order and takes each City's getCity value; an empty result
		// leaves the area panel with no rows.
		List<String> arrlist = new ArrayList<String>();
		listcity = mCityDB.getselect(city);// 查询该城市所有的区域

		for (int i = 0; i < listcity.size(); i++) {
			City c = listcity.get(i);
			arrlist.add(c.getCity());
		}

		return arrlist;
	}

	// 左边默认选中第一个子列表
	private void selectDefult() {
		// 修改颜色
		myAdapter.setSelectedPosition(0);
		myAdapter.notifyDataSetInvalidated();
		// This listener stays in effect until a top-level row is clicked and replaces it.
		subAdapter = new SubAdapter(getApplicationContext(), subCategories, 0);
		subListView.setAdapter(subAdapter);
		subListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
			        int position, long id) {
				Toast.makeText(getApplicationContext(),
				        subCategories[0][position], Toast.LENGTH_SHORT).show();
				lv_classification.setVisibility(View.GONE);
				subListView.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				btn_Classification.setChecked(false);
				mCurrentPageNumber = 0;
				// Sub rows of category 0 are fixed here, so this handler always reads pUuid[0].
				type = pUuid[0][position];
				keyword = getIntent().getStringExtra("keyword");
				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
					json.put("keyword", keyword);
					json.put("type", type);
					json.put("longitude", longitude);
					json.put("latitude", latitude);
					json.put("generalizeCityName", generalizeCityName);
					json.put("mindistance", mindistance);
					json.put("maxdistance", maxdistance);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = json.toString();
				byte[] result = EncryptionUtils.encode(data.getBytes());
				String str = new String(result);
				String key = str.substring(0, 1);
				String cipherText = str.substring(1);
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				searchProduct(params, true, true);

			}

		});
	}

	// 获取类型
	private void queryType() {
		// Empty uuid and pUuid strings are sent so that the whole category tree is returned.
		RequestParams params = new RequestParams();
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("uuid", "");
			json.put("pUuid", "");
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
		HttpUtils http = new HttpUtils();
		// Failures are ignored, which leaves the category panel without an adapter.
		http.send(HttpRequest.HttpMethod.POST, Constans.QUERY_TYPE, params,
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

			        }

			        @Override
			        public void onSuccess(ResponseInfo responseInfo) {
				        Object resstr = responseInfo.result;
				        String str = null;
				        try {

					        // 解密
					        JSONObject json = new JSONObject(resstr.toString());
					        // 获取Key
					        String key = json.getString("key");
					        // 获取密文
					        String cipherText = json.getString("cipherText");
					        // key拼接cipherText
					        String data = key + cipherText;
					        byte[] result = EncryptionUtils.decode(data);
					        str = new String(result);

					        // Expected to be an array of objects with "name", "uuid" and "childs";
					        // childs is either an array or JSON null.
					        JSONArray array = new JSONArray(str);
					        categories = new String[array.length()];
					        uuid = new String[array.length()];
					        subCategories = new String[array.length()][];
					        pUuid = new String[array.length()][];
					        System.out.println("eeeeeeeeeeeeeeeeee"
					                + array.toString());
					        for (int i = 0; i < array.length(); i++) {
						        JSONObject obj = array.optJSONObject(i);
						        categories[i] = obj.getString("name");
						        uuid[i] = obj.getString("uuid");
						        // getString on a JSON null yields the text "null", which marks a
						        // category with no children.
						        if (!obj.getString("childs").equals("null")) {
							        JSONArray array2 = new JSONArray(
							                obj.getString("childs"));
							        // One extra slot is kept for the "全部" (all) row at index 0.
							        // For example, 3 children give ["全部", c0, c1, c2], and pUuid2
							        // gets [parent, u0, u1, u2].
							        String[] subNames = new String[array2
							                .length() + 1];
							        String[] pUuid2 = new String[array2.length() + 1];
							        for (int j = 0; j < array2.length() + 1; j++) {
								        if (j == 0) {
									        subNames[0] = "全部";
									        pUuid2[0] = uuid[i];
								        } else {
									        JSONObject obj2 = array2
									                .optJSONObject(j - 1);
									        subNames[j] = obj2.getString("name");
									        pUuid2[j] = obj2.getString("uuid");
								        }
							        }
							        subCategories[i] = subNames;
							        pUuid[i] = pUuid2;
						        } else {
							        // A category with no children still gets a single "全部" row
							        // carrying its own uuid, so pUuid[i][0] exists for every i.
							        String[] subNames = { "全部" };
							        String[] pUuid2 = { uuid[i] };
							        subCategories[i] = subNames;
							        pUuid[i] = pUuid2;
						        }

					        }

					        // The adapter is built only after the loop completes; any missing
					        // field throws into the empty catch, and then no adapter or default
					        // selection is set.
					        myAdapter = new MyAdapter(getApplicationContext(), categories);
					        listView.setAdapter(myAdapter);
					        selectDefult();
				        } catch (Exception e) {
				        }

				        // Prints the decoded text, or null if the reply failed before decoding.
				        System.out.println("BBBBBBBBBBBBB" + str);

			        }
		        });

	}

	/**
	 * isClear empties mProductList before adding the reply's rows, and isShowLoadView decides
	 * whether the blocking dialog appears while the request runs.
	 */
	private void searchProduct(RequestParams params, final boolean isClear,
	        final boolean isShowLoadView) {

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constans.QUERY_PRODUCT_LIST,
		        params, new RequestCallBack<Object>() {
			        @Override
			        public void onStart() {
				        /**
				         * 是否显示加载框
				         */
				        if (isShowLoadView) {
					        // onSuccess and onFailure dismiss the dialog either way, including
					        // when it was never shown.
					        bldia.show();
				        }
			        }

			        @Override
			        public void onLoading(long total, long current,
			                boolean isUploading) {

			        }

			        @Override
			        public void onFailure(HttpException exception, String message) {
				        bldia.dismiss();
				        // On failure the list keeps its current rows, and only the progress
				        // indicators stop.
				        mSwipeRefresh.setRefreshing(false);
			        }

			        @Override
			        public void onSuccess(ResponseInfo responseInfo) {
				        bldia.dismiss();
				        Object resstr = responseInfo.result;

				        String str = null;

				        try {
					        // 解密
					        JSONObject json = new JSONObject(resstr.toString());
					        // 获取Key
					        String key = json.getString("key");
					        // 获取密文
					        String cipherText = json.getString("cipherText");
					        // key拼接cipherText
					        String data = key + cipherText;
					        byte[] result = EncryptionUtils.decode(data);
					        str = new String(result);

					        // Each element is expected to be a product object. The list is cleared
					        // only after parsing succeeds, so a bad reply leaves the old rows in
					        // place.
					        JSONArray array = new JSONArray(str);

					        if (isClear) {// 下拉刷新 清空 list
						        mProductList.clear();
					        }
					        for (int i = 0; i < array.length(); i++) {
						        JSONObject obj = array.optJSONObject(i);
						        // Server "salePrice" is stored as saleprice and "img" as url;
						        // getString throws when a field is missing, which ends the loop.
						        BusinessInfo info = new BusinessInfo();
						        info.amount = obj.getString("amount");
						        info.area = obj.getString("area");
						        info.name = obj.getString("name");
						        info.saleprice = obj.getString("salePrice");
						        info.url = obj.getString("img");
						        info.uuid = obj.getString("uuid");
						        info.unit = obj.getString("unit");
						        info.releaseTime = obj.getString("releaseTime");
						        mProductList.add(info);
					        }
					        // 通知数据变化
					        mProductAdapter = new BusinessAdapter(
					                ShopingActivity.this, mProductList);
					        mListViews.setAdapter(mProductAdapter);
					        mProductAdapter.notifyDataSetChanged();
				        } catch (Exception e) {
					        // rows added before a missing field are in mProductList, which the
					        // shown adapter holds
					        if (mProductAdapter != null) {
						        mProductAdapter.notifyDataSetChanged();
					        }
				        }
				        // 结束刷新
				        mSwipeRefresh.setRefreshing(false);
			        }
		        });
	}

	// 获取城市数据库, 不存在时从 assets 复制
	private CityDB openCityDB() {
		// 获取文件夹的路径
		String path = "/data" + Environment.getDataDirectory().getAbsolutePath()
		        + File.separator + "cn.caltanex.tfb" + File.separator + "city"
		        + ".db";
		// 获取文件在系统中的路径
		File db = new File(path);

		// The copy happens only when the file is absent, so an existing file is never replaced by
		// a newer asset.
		if (!db.exists()) {
			try {
				InputStream is = this.getAssets().open("city.db");
				FileOutputStream fos = new FileOutputStream(db);
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				byte[] buffer = new byte[1024];
				while (true) {

					int len = is.read(buffer);
					if (len == -1) {
						break;
					}
					fos.write(buffer, 0, len);
					fos.flush();
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A partial file is deleted so the next launch copies again, and the process then
				// exits.
				db.delete();
				System.exit(0);
			}
		}
		return new CityDB(this, path);
	}

	/**
	 * Shows district names; getItem and getItemId both return the position, and the click handler
	 * reads the name from the area field instead.
	 */
	public class MyAreaAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		List<String> area;

		public MyAreaAdapter(Context context, List<String> area) {
			this.context = context;
			this.area = area;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return area.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public android.view.View getView(int position, View convertView,
		        ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated with a holder kept in the tag; recycled rows reuse that
			// holder, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater
				        .inflate(R.layout.mylist_area_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
				        .findViewById(R.id.textview);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textView.setText(area.get(position));

			return convertView;
		}

		public class ViewHolder {
			public TextView textView;
		}
	}

	/**
	 * Shows the fixed distance labels; row order must match the switch in the mylv_distance click
	 * handler.
	 */
	public class MyDistanceAdapter extends BaseAdapter {
		Context context;
		String[] distance;
		LayoutInflater inflater;

		public MyDistanceAdapter(Context context, String[] distance) {
			this.context = context;
			this.distance = distance;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return distance.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public android.view.View getView(int position, View convertView,
		        ViewGroup parent) {
			ViewHolder holder;
			// Same holder pattern as MyAreaAdapter, but inflating the mylist_item layout.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.mylist_item, null);
				holder = new ViewHolder();
				holder.textView = (TextView) convertView
				        .findViewById(R.id.textview);
				holder.layout = (LinearLayout) convertView
				        .findViewById(R.id.colorlayout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.textView.setText(distance[position]);

			return convertView;
		}

		public class ViewHolder {
			public TextView textView;
			public ImageView imageView;
			public LinearLayout layout;
		}
	}
}
