/*
 * Shows a pull-to-refresh list of purchase requests fetched from a server, with area and distance
 * filter panels, a keyword search and a load-more footer. Each fetch builds a JSON query from some
 * of the fields longitude, latitude, keyword, generalizeCityName, mindistance, maxdistance and
 * mCurrentPageNumber, passes it through EncryptionUtils.encode and posts it through
 * searchBusiness. searchBusiness decodes the reply, replaces or extends mListBusiness, sorts it by
 * distance and refreshes the adapter. onCreateView must run initialize, init and setViewListeners
 * in that order, because each step uses views the step before looked up. onResume reloads when the
 * stored city has changed, and onActivityResult reloads when the detail screen returns result code
 * 1.
 */
package cn.caltanex.tfb;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import cn.torvozo.adapter.ProductAdapter;
import cn.torvozo.appliction.MyApplication;
import cn.torvozo.choisecity.City;
import cn.torvozo.choisecity.CityDB;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.model.Business;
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

public class BuyFm extends Fragment {
	private EditText edit_search;
	private CheckBox btn_area, btn_distance;
	private Button btn_search;

	private List<City> listcity;
	CityDB mCityDB;
	
	private int pageNo=0;
	private final int  pageSize=10;
	/**
	 * Page counter sent as firstResult. Every full reload resets it to 0 and only the load-more
	 * button increments it, so after two load-more clicks it holds 2.
	 */
	int mCurrentPageNumber = 0;
	
	private LinearLayout lay_area, lay_distance;
	private ListView mylv_area, mylv_distance;
	
	private SwipeRefreshLayout mSwipeRefresh;
	private ListView lv_business;
	ProductAdapter businessAdapter;
	
	List<String> area;
	List<Business> mListBusiness;
	/**
	 * Labels for the distance panel. Their positions 0 to 5 line up with the switch in the
	 * distance list's click handler, which turns them into the upper bounds 1, 5, 10, 20, 50 and
	 * 100.
	 */
	String[] distance={"一公里以内","五公里以内","十公里以内","二十公里以内","五十公里以内","一百公里以内"};
	
	/**
	 * Coordinates as strings, captured from MyApplication once in init. Later changes to
	 * MyApplication.lat and lng reach only the keyword search, which reads them directly.
	 */
	String longitude,latitude;
	String generalizeCityName;
	
	/**
	 * These filters stay null until the user searches or picks a distance. JSONObject.put with a
	 * null value removes the key, so an unset filter is simply absent from the query.
	 */
	String keyword;
	String maxdistance;
	String mindistance;
	
	
	private View moreView;
	private ProgressBar pg;
	private Button bt ;
	
	
	/**
	 * Static, so every instance of this fragment shares it. onResume checks for a city change only
	 * while it is 0.
	 */
	public static int finishNumber=0;
	
	/**
	 * Blocking dialog that searchBusiness shows when isShowLoadView is true and dismisses in both
	 * its success and failure callbacks.
	 */
	private BlockDialog bldia;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.buyfmlayout, container, false);
		// initialize has to run first: init adds the footer and sets adapters on the views it
		// looked up, and setViewListeners attaches handlers to them.
		initialize(view);
		init();
		setViewListeners();
		return view;
	}

	private void initialize(View v) {
		this.edit_search = (EditText) v.findViewById(R.id.edit_search);
		this.btn_area = (CheckBox) v.findViewById(R.id.btn_shoping_area);
		this.btn_distance = (CheckBox) v.findViewById(R.id.btn_shoping_distance);
		this.btn_search = (Button) v.findViewById(R.id.btn_search);
		
		this.mylv_area = (ListView) v.findViewById(R.id.lv_shoping_area);
		this.mylv_distance = (ListView) v.findViewById(R.id.lv_shoping_distance);
		
		this.lay_area = (LinearLayout) v.findViewById(R.id.lay_shoping_area);
		this.lay_distance = (LinearLayout) v.findViewById(R.id.lay_shoping_distance);
		
		mSwipeRefresh=(SwipeRefreshLayout)v.findViewById(R.id.lv_buyfm_business);
		mSwipeRefresh.setColorScheme(R.color.xiala,R.color.xiala,R.color.xiala, R.color.xiala);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				
				// A pull starts again from page 0 and replaces the list, since isClear is true,
				// while keeping every active filter: keyword, area and distance range.
				mCurrentPageNumber=0;
				
				RequestParams params = new RequestParams();
				
				JSONObject json = null;
				try {
					json = new JSONObject();
					
					json.put("longitude", longitude);   // 设置键值对
					json.put("latitude", latitude);
					json.put("firstResult", mCurrentPageNumber);
					json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
					
					json.put("keyWord",keyword);
					json.put("area",generalizeCityName);
					
					json.put("maxdistance",maxdistance);
					json.put("mindistance",mindistance);
					
					
					
				} catch (JSONException e) {
					e.printStackTrace();				}	
				
				String data = json.toString();            //拼接好的json数据转换成字串
				
				byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
				String str = new String(result);                      //将byte[]转换成String
				// The encoded bytes are read back as a String in the platform charset. Its first
				// character travels as key and the rest as cipherText, and searchBusiness joins
				// them back as key + cipherText before decode. The string needs at least one
				// character, because substring(0, 1) on an empty string throws.
				String key = str.substring(0, 1);        //截取第一个字符
				String cipherText = str.substring(1);    //除去第一个字符
				
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				
				
				// isShowLoadView false keeps the blocking dialog hidden. The swipe spinner is
				// switched off in both callbacks of searchBusiness.
				searchBusiness(params, true,false);
			}
		});
		
		lv_business=(ListView)v.findViewById(R.id.swipe_list);
		
		// The footer is inflated without a parent. init adds it to lv_business before setAdapter,
		// and older Android versions accept footers only in that order.
		moreView=LayoutInflater.from(getActivity()).inflate(R.layout.moredata, null);
		bt=(Button) moreView.findViewById(R.id.bt_load);
		pg=(ProgressBar) moreView.findViewById(R.id.pg);

		
		
	}

	private void init() {
		// The dialog must exist before the first searchBusiness call below, whose onStart shows
		// it.
		bldia=new BlockDialog(getActivity());
		latitude=MyApplication.lat+"";      //获取纬度
		longitude=MyApplication.lng+"";     //获取经度
	
		
		//添加footerview
		this.lv_business.addFooterView(moreView);
		
		//实例化list
		mListBusiness=new ArrayList<Business>();
		businessAdapter=new ProductAdapter(getActivity(), mListBusiness);
		lv_business.setAdapter(businessAdapter);
		
		
		//获取city名,传往后台
				generalizeCityName = SharedPreferencesUtil.getString(getActivity(), "city", null).trim();
				RequestParams params = new RequestParams();
				
				JSONObject json = null;
				try {
					json = new JSONObject();
					
					json.put("longitude", longitude);   // 设置键值对
					json.put("latitude", latitude);
					json.put("firstResult", mCurrentPageNumber);
					json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
					
					// The first load sends only position, page and area, because keyword and
					// distance are still null at this point.
					json.put("area",generalizeCityName);
					
					
					
					
				} catch (JSONException e) {
					e.printStackTrace(); }	
				
				String data = json.toString();            //拼接好的json数据转换成字串
				
				byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
				String str = new String(result);                      //将byte[]转换成String
				String key = str.substring(0, 1);        //截取第一个字符
				String cipherText = str.substring(1);    //除去第一个字符
				
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				
				
				// isClear false does no harm here because the list was just created empty. The
				// dialog is shown for this first load.
				searchBusiness(params, false,true);
		
				// The request above is asynchronous, so the district list is filled while it is
				// still pending. openCityDB has to run before getlistcity, which reads mCityDB.
				mCityDB = openCityDB();
				area = getlistcity(generalizeCityName);    //获取集合
				MyAreaAdapter myAreaAdapter=new MyAreaAdapter(getActivity(), area);
				mylv_area.setAdapter(myAreaAdapter);
				
				
				
				MyDistanceAdapter myDistanceAdapter=new MyDistanceAdapter(getActivity(), distance);
				mylv_distance.setAdapter(myDistanceAdapter);
			}
		
	
	
	
	/**
	 * Looks up City rows for the given name through mCityDB, keeps them in listcity, and returns
	 * only their names in the order the database gave them. mCityDB must already be open.
	 */
	private List<String> getlistcity(String city){
		List<String> arrlist=new ArrayList<String>();
		listcity = mCityDB.getselect(city);    //根据名字取出名字对象 
		for(int i=0;i<listcity.size();i++){
			City c=listcity.get(i);
			arrlist.add(c.getCity());
		}
		return arrlist;
	}
	
	
	//添加【商户列表】
		private void searchBusiness(RequestParams params, final boolean isClear, final boolean isShowLoadView) {

			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, Constans.QUERY_BUSINESS_LIST, params, new RequestCallBack<Object>() {
				@Override
				public void onStart() {
					if (isShowLoadView)
						bldia.show();
						
				}
				@Override
				public void onLoading(long total, long current,
						boolean isUploading) {

				}
				@Override
				public void onSuccess(ResponseInfo responseInfo) {
					
					// Dismissed unconditionally, including requests that never showed the dialog.
					bldia.dismiss();
					
					Object resstr = responseInfo.result;
					
					try {
						JSONObject json = new JSONObject(resstr.toString());  // 外围json
						
						// The reply uses the same split as the request: key and cipherText are
						// joined back into one string before decode. If either field is missing,
						// getString throws JSONException and control goes to the catch.
						String key = json.getString("key");
						String cipherText = json.getString("cipherText");
						String data = key + cipherText;
						
						byte[] result = EncryptionUtils.decode(data);
						// The decoded bytes must form the JSON object holding the "list" array,
						// otherwise the catch below leaves the list unchanged. A bad row further
						// down stops the update part way, and the catch shows what the list holds.
						String str = new String(result);
						
						Log.i("tfb","求购列表  "+"result:"+ str);
						
						JSONObject json2 = new JSONObject(str);
						JSONArray array =new JSONArray(json2.getString("list"));  //取出list标签对应的值。json
						
						// With isClear false, the parsed rows are added after the existing ones,
						// so a load-more page first lands at the end before the sort moves it.
						if(isClear){
							 //数据清掉
							mListBusiness.clear();
						}
						for (int index = 0; index < array.length(); index++) {
							// optJSONObject returns null for an entry that is not an object, and
							// the getString call after it then throws into the catch.
							JSONObject obj = array.optJSONObject(index);
							
							Business info=new Business();
							info.businessbuyname=obj.getString("businessbuyname");//名字
							// businessaddr is filled from the reply's area field. businessdistance
							// must be a numeric string, because sortByDistance parses it.
							info.businessaddr=obj.getString("area");      //地址
							info.businessdistance=obj.getString("businessdistance");   //距离
							info.businessid=obj.getString("businessid"); 
							mListBusiness.add(info);
							
							
						}
						
						
						// The sort runs over the whole list, so appended pages are mixed in with
						// earlier rows by distance instead of staying in page order.
						sortByDistance();

						businessAdapter.notifyDataSetChanged();

						
					} catch (Exception e) {
						businessAdapter.notifyDataSetChanged();
					}
					// The spinner stops after a successful parse and after a parse failure alike.
					// onFailure does the same for network errors.
					mSwipeRefresh.setRefreshing(false);
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					// 请求失败时关闭加载框和刷新状态
					bldia.dismiss();
					mSwipeRefresh.setRefreshing(false);
				}
			});
		
	}
		
		
		private void setViewListeners() {
			lv_business.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// position indexes mListBusiness directly. The "load more" footer sits at
					// position mListBusiness.size() and opens nothing.
					if (position >= mListBusiness.size()) {
						return;
					}
					Business bs = mListBusiness.get(position);
					Intent intent=new Intent(getActivity(),BuyProductDetailsActivity.class );
					intent.putExtra("businessid", bs.businessid);
					
					// Request code 1 ties this launch to the check in onActivityResult.
					startActivityForResult(intent, 1); 
					
				}
				
			});
			
			
			// The area and distance checkboxes act as exclusive toggles: checking one unchecks the
			// other and shows only its own panel, and unchecking hides its own panel.
			btn_area.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(btn_area.isChecked()){
						btn_distance.setChecked(false);
						lay_area.setVisibility(View.VISIBLE);
						lay_distance.setVisibility(View.GONE);
						
					}else{
						lay_area.setVisibility(View.GONE);
					}
					
				}
				
			});
			
			btn_distance.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(btn_distance.isChecked()){
						btn_area.setChecked(false);
						lay_area.setVisibility(View.GONE);
						lay_distance.setVisibility(View.VISIBLE);
						
					}else{
						lay_distance.setVisibility(View.GONE);
					}
					
				}
				
				
			});
			
			bt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					//显示更多
					mCurrentPageNumber++;
					
					// The swipe spinner serves as the progress indicator for load more.
					// searchBusiness turns it off when the reply or a failure arrives.
					mSwipeRefresh.setRefreshing(true);
					
					// The footer's progress bar and button are swapped here and swapped back at
					// the end of this same handler, before the asynchronous reply arrives.
					pg.setVisibility(View.VISIBLE);
					bt.setVisibility(View.GONE);
					
					RequestParams params = new RequestParams();
					
					JSONObject json = null;
					try {
						json = new JSONObject();
						
						json.put("longitude", longitude);   // 设置键值对
						json.put("latitude", latitude);
						// firstResult carries the incremented page counter itself. The other
						// requests set this same key to 0.
						json.put("firstResult", mCurrentPageNumber);
						json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
						
						
						json.put("keyWord",keyword);
						json.put("area",generalizeCityName);
						
						json.put("maxdistance",maxdistance);
						json.put("mindistance",mindistance);
						
						
						
					} catch (JSONException e) {
						e.printStackTrace();				}	
					
					String data = json.toString();            //拼接好的json数据转换成字串
					
					byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
					String str = new String(result);                      //将byte[]转换成String
					String key = str.substring(0, 1);        //截取第一个字符
					String cipherText = str.substring(1);    //除去第一个字符
					
					params.addBodyParameter("id", "A");
					params.addBodyParameter("cipherText", cipherText);
					params.addBodyParameter("key", key);
					
					
					// isClear false appends the next page, and no dialog is shown.
					searchBusiness(params, false,false);
					
					//没有更多数据时提示
					float f = mListBusiness.size()-mCurrentPageNumber * Constans.PAGE_COUNT;
					// The check reads mListBusiness as it is when the click is handled, because
					// searchBusiness has only started the request. Example with a PAGE_COUNT of
					// 10: 10 rows and a counter of 2 give 10 - 20 = -10, so the last-page toast
					// shows.
					if (f < 0) {
						Toast.makeText(getActivity(), "当前页已经是最后一页", Toast.LENGTH_LONG).show();
					}
					bt.setVisibility(View.VISIBLE);
					pg.setVisibility(View.GONE);
				}
			});
			
			
			btn_search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// keyword is kept in the field, so later refresh, load-more, area, distance
					// and result reloads send it again.
					keyword=edit_search.getText().toString();
					mCurrentPageNumber=0;
					
					RequestParams params = new RequestParams();
					
					JSONObject json = null;
					try {
						json = new JSONObject();
						
						// The search reads MyApplication.lng and lat directly, not the strings
						// captured in init. It sends no area or distance keys, so it queries
						// without those filters even when they are set. The filter fields keep
						// their values for later requests.
						json.put("longitude", MyApplication.lng);   // 设置键值对
						json.put("latitude", MyApplication.lat);
						json.put("firstResult", mCurrentPageNumber);
						json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
						
						
						json.put("keyWord",keyword);
						
						
					} catch (JSONException e) {
						e.printStackTrace();				}	
					
					String data = json.toString();            //拼接好的json数据转换成字串
					
					byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
					String str = new String(result);                      //将byte[]转换成String
					String key = str.substring(0, 1);        //截取第一个字符
					String cipherText = str.substring(1);    //除去第一个字符
					
					params.addBodyParameter("id", "A");
					params.addBodyParameter("cipherText", cipherText);
					params.addBodyParameter("key", key);
					
					
					// Replaces the list and shows the blocking dialog while the search runs.
					searchBusiness(params, true,true);
					
							
				}
			});
			
			
			mylv_area.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					mCurrentPageNumber=0;
					lay_area.setVisibility(View.GONE);
					btn_area.setChecked(false);
					// area holds the names in the adapter's order, so position indexes it
					// directly.
					String city = area.get(position);
					// Each 区 character becomes a space and trim removes it at the ends, so a name
					// ending in 区 is sent without it. The result replaces the stored city as the
					// area sent by later requests.
					generalizeCityName=city.replace('区',' ').trim();
					
					
					RequestParams params = new RequestParams();
					
					JSONObject json = null;
					try {
						json = new JSONObject();
						
						json.put("longitude", longitude);   // 设置键值对
						json.put("latitude", latitude);
						json.put("firstResult", mCurrentPageNumber);
						json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
						
						
						json.put("keyWord",keyword);
						json.put("area",generalizeCityName);
						
						json.put("maxdistance",maxdistance);
						json.put("mindistance",mindistance);
					
					} catch (JSONException e) {
						e.printStackTrace();				}	
					
					
					String data = json.toString();            //拼接好的json数据转换成字串
					
					byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
					String str = new String(result);                      //将byte[]转换成String
					String key = str.substring(0, 1);        //截取第一个字符
					String cipherText = str.substring(1);    //除去第一个字符
					
					params.addBodyParameter("id", "A");
					params.addBodyParameter("cipherText", cipherText);
					params.addBodyParameter("key", key);
					
					
					searchBusiness(params, true, true);
					
					
									
				}
			});
			
			mylv_distance.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					lay_distance.setVisibility(View.GONE);
					btn_distance.setChecked(false);
					mCurrentPageNumber=0;
					
					//设置距离范围
					switch (position) {
					case 0:
						mindistance="0";
						maxdistance="1";
						break;
					case 1:
						mindistance="0";
						maxdistance="5";
						break;
					case 2:
						mindistance="0";
						maxdistance="10";
						break;
					case 3:
						mindistance="0";
						maxdistance="20";
						break;
					case 4:
						mindistance="0";
						maxdistance="50";
						break;
					default:
						mindistance="0";
						maxdistance="100";
						break;
					}
					
					
					RequestParams params = new RequestParams();
					
					JSONObject json = null;
					try {
						json = new JSONObject();
						
						json.put("longitude", longitude);   // 设置键值对
						json.put("latitude", latitude);
						json.put("firstResult", mCurrentPageNumber);
						json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
						
						
						json.put("keyWord",keyword);
						json.put("area",generalizeCityName);
						
						json.put("maxdistance",maxdistance);
						json.put("mindistance",mindistance);
					
					} catch (JSONException e) {
						e.printStackTrace();				}	
					
					
					String data = json.toString();            //拼接好的json数据转换成字串
					
					byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
					String str = new String(result);                          //将byte[]转换成String
					String key = str.substring(0, 1);        //截取第一个字符
					String cipherText = str.substring(1);    //除去第一个字符
					
					params.addBodyParameter("id", "A");
					params.addBodyParameter("cipherText", cipherText);
					params.addBodyParameter("key", key);
					
					
					searchBusiness(params, true, true);
				
					
				}
				
			});
			
			
		}
		/**
		 * Builds "/data" + "/data" + "/cn.caltanex.tfb/city.db", i.e. /data/data/cn.caltanex.tfb/city.db.
		 * The asset is copied only when that file is missing, so an existing copy is never
		 * replaced. If the copy throws, the partial file is deleted and the whole process exits.
		 */
		private CityDB openCityDB() {
			String path = "/data"
					+ Environment.getDataDirectory().getAbsolutePath()
					+ File.separator + "cn.caltanex.tfb" 
					+ File.separator + "city.db";
			File db = new File(path);
			if (!db.exists()) {
				try {
					InputStream is = getActivity().getAssets().open("city.db");
					FileOutputStream fos = new FileOutputStream(db);
					int len = -1;
					byte[] buffer = new byte[1024];
					// Copies in 1024-byte chunks until read returns -1, flushing after each write.
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						fos.flush();
					}
					fos.close();
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					db.delete();
					System.exit(0);
				}
			}
			// CityDB is built on this path whether the file was copied just now or already
			// existed.
			return new CityDB(getActivity(), path);
		}

	/**
	 * Backs the distance panel with the fixed labels. getItem returns the position, not the label,
	 * so callers map positions themselves, as the switch in the click handler does.
	 */
	public class MyDistanceAdapter extends BaseAdapter{
		
		Context context;
		LayoutInflater inflater;
		String[] distance;
	
		public MyDistanceAdapter(Context context,String[] distance) {
			super();
			this.context = context;
			this.distance = distance;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return distance.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A row is inflated only when the ListView has none to recycle. The ViewHolder kept as
			// the view's tag spares findViewById when a row is reused.
			if(convertView == null){
				convertView=inflater.inflate(R.layout.mylist_item, null);
				
				
				holder = new ViewHolder();
				holder.textView=(TextView) convertView.findViewById(R.id.textview);
				holder.layout=(LinearLayout) convertView.findViewById(R.id.colorlayout);
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.textView.setText(distance[position]);
			
			return convertView;
		}
		
		
		public class ViewHolder{
			public TextView textView;
			public LinearLayout layout;
			public ImageView imageView;
		}
		
	}
	
	
	/**
	 * Lists the district names produced by getlistcity. It keeps the list it was given, so init
	 * and onResume build a new adapter whenever area is replaced.
	 */
	public class MyAreaAdapter extends BaseAdapter{
		
		Context context;
		LayoutInflater inflater;
		List<String> area;
	
		public MyAreaAdapter(Context context,List<String> list) {
			super();
			this.context = context;
			this.area = list;
			this.inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return area.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				convertView=inflater.inflate(R.layout.mylist_area_item, null);
				
				
				holder = new ViewHolder();
				holder.textView=(TextView) convertView.findViewById(R.id.textview);
				
				convertView.setTag(holder);
				
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// position comes from the ListView and stays below getCount, which is area.size().
			holder.textView.setText(area.get(position));
			
			return convertView;
		}
		
		
		public class ViewHolder{
			public TextView textView;
			
		}
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// The page counter is reset on every resume. A city change reloads the list with only
		// position, page and area. keyword and distance keep their field values but are left out
		// of that request.
		mCurrentPageNumber=0;
		
		if(finishNumber==0){
			// 获取city名,传往后台
			String city = SharedPreferencesUtil.getString(getActivity(), "city", null).trim();
			
			// init set generalizeCityName from the same preference, so the first resume after
			// onCreateView finds no change and sends nothing.
			if(!generalizeCityName.equals(city)){
				generalizeCityName=city;
				
				RequestParams params = new RequestParams();
				
				JSONObject json = null;
				try {
					json = new JSONObject();
					
					json.put("longitude", longitude);   // 设置键值对
					json.put("latitude", latitude);
					json.put("firstResult", mCurrentPageNumber);
					json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
					
					json.put("area",generalizeCityName);
					
					
					
					
				} catch (JSONException e) {
					e.printStackTrace(); }	
				
				String data = json.toString();            //拼接好的json数据转换成字串
				
				byte[] result = EncryptionUtils.encode(data.getBytes());  //加密获得byte数组
				String str = new String(result);                      //将byte[]转换成String
				String key = str.substring(0, 1);        //截取第一个字符
				String cipherText = str.substring(1);    //除去第一个字符
				
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				
				
				// Replaces the list for the new city and shows the dialog.
				searchBusiness(params, true,true);
				
				// The district panel is rebuilt for the new city, so its positions match the new
				// area list used by the area click handler.
				mCityDB = openCityDB();
				area = getlistcity(generalizeCityName);    //获取集合
				MyAreaAdapter myAreaAdapter=new MyAreaAdapter(getActivity(), area);
				mylv_area.setAdapter(myAreaAdapter);
				
				
				
				
				
				
				
			}else{
				//城市没有改变
				if(finishNumber==1){
					finishNumber=0;
					
				}
			}
		}
		
		
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// requestCode 1 matches the list click's startActivityForResult. resultCode 1 equals
		// Activity.RESULT_FIRST_USER, not RESULT_OK (-1), so only that custom result triggers a
		// refresh.
		if(requestCode==1&&resultCode==1){
			mCurrentPageNumber=0;		
			//刷新求购列表
			
			RequestParams params = new RequestParams();
			
			JSONObject json = null;
			try {
				json = new JSONObject();
				
				json.put("longitude", longitude);   // 设置键值对
				json.put("latitude", latitude);
				json.put("firstResult", mCurrentPageNumber);
				json.put("maxResults", Constans.PAGE_COUNT);  //返回结果集
				
				
				json.put("keyWord",keyword);
				json.put("area",generalizeCityName);
				
				json.put("maxdistance",maxdistance);
				json.put("mindistance",mindistance);
			
			} catch (JSONException e) {
				e.printStackTrace();				}	
			
			
			String jsonData = json.toString();            //拼接好的json数据转换成字串
			
			byte[] result = EncryptionUtils.encode(jsonData.getBytes());  //加密获得byte数组
			String str = new String(result);                      //将byte[]转换成String
			String key = str.substring(0, 1);        //截取第一个字符
			String cipherText = str.substring(1);    //除去第一个字符
			
			params.addBodyParameter("id", "A");
			params.addBodyParameter("cipherText", cipherText);
			params.addBodyParameter("key", key);
			
			
			// The reload starts at page 0, keeps keyword, area and distance, replaces the list and
			// shows no dialog.
			searchBusiness(params, true, false);
			
		}
	
	}
	

	//排序
	private	void sortByDistance(){   
			// Compares every pair (i, j), n * n comparisons in all, and swaps when row j is
			// farther than row i. This leaves the list in ascending distance. Trace with 3, 1, 2:
			// at i=1 row 0 swaps with row 1, giving 1, 3, 2; at i=2 row 1 swaps with row 2, giving
			// 1, 2, 3. parseDouble throws on a non-numeric distance, and onSuccess's catch absorbs
			// it with the list only partly sorted.
			for (int i = 0; i < mListBusiness.size(); i++) {

				for (int j = 0; j < mListBusiness.size(); j++) {
					
					double d1=Double.parseDouble(mListBusiness.get(j).getBusinessdistance());
					double d2=Double.parseDouble(mListBusiness.get(i).getBusinessdistance());
					
					
					if (d1 > d2) {
						Business buss= mListBusiness.get(j);
						mListBusiness.set(j, mListBusiness.get(i));
						mListBusiness.set(i, buss);
					}
				}

			}
			// Logs each distance after the sort so the resulting order can be checked in the log.
			for(Business bus: mListBusiness){
				Log.i("ceshibus", bus.getBusinessdistance()+"");
			}
		}
	
	
	
}
