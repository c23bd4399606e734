/*
 * Lists recommended businesses near the device's stored location, ten per page, with
 * pull-to-refresh and a footer button that loads the next page. Both paths go through getData,
 * which sends the location and paging fields through MyAsyncTask. The task posts them, decodes the
 * reply and appends the entries to the products list, which the adapter also holds. The refresh
 * handler, the footer button and the task all share isGetMore and pageNo. These fields choose the
 * progress indicator, decide when the footer hides, and let a failed load-more step its page back.
 * Each row shows name, phone, area and a distance band, and its call icon opens the dialer.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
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

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.ProductInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendedBusinessActivity extends Activity {

	private ListView mListView;// listview控件
	private BlockDialog bldia;// 加载对话框
	private TishiDialogButton tsdia;// 提示信息对话框
	private RecommendsAdapter mAdapter;// 列表适配器
	private List<ProductInfo> products;// 商品数据
	private SwipeRefreshLayout mSwipeRefresh;// 下拉刷新		
	/**
	 * True only for a footer-button load; it picks the swipe spinner over the blocking dialog and
	 * lets a failed load step pageNo back.
	 */
	private boolean isGetMore;//是否加载更多
	//初始分页参数
	private final int pageSize=10;//每页行数
	/**
	 * Zero-based. The footer check counts pages 0 to pageNo as filling (pageNo+1)*pageSize items.
	 */
	private int pageNo=0;//当前页码
	private View listFooter;//listView脚布局
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommended);
		initValue();
	}	
	
	private void initValue() {
		//swipe控件
		mSwipeRefresh=(SwipeRefreshLayout)this.findViewById(R.id.swipe_refresh_layout);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				//清空数据相关
				if(products!=null){
					// Cleared in place, since it is the same list object the adapter holds, so the
					// rows vanish at once and stay empty until the reply arrives.
					products.clear();
					mAdapter.notifyDataSetChanged();
				}
				//初始化分页参数
				pageNo=0;
				// Back to the first page. With isGetMore false, the blocking dialog shows and a
				// failure does not roll the page back.
				isGetMore=false;
				//进入加载数据界面
				getData();
			}
		});
		mListView=(ListView)findViewById(R.id.swipe_list);
		//listView脚布局（加载更多）
		listFooter=LayoutInflater.from(this).inflate(R.layout.moredata, null);
		Button btnMore=(Button)listFooter.findViewById(R.id.bt_load);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is advanced before the request is sent; the task steps it back if that
				// page does not arrive.
				pageNo++;
				isGetMore=true;
				getData();
			}
		});
		mListView.addFooterView(listFooter);
		getData();
	}
	
	/**
	 * 获取数据
	 */
	private void getData(){
		Map<String,String> map=new HashMap<String,String>();
		// The coordinates are read from app-wide fields at the moment of each request.
		map.put("longitude", MyApplication.lng+"");
		map.put("latitude", MyApplication.lat+"");
		map.put("pageNo", pageNo+"");
		map.put("pageSize", pageSize+"");
		new MyAsyncTask().execute(map);
	}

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
	 * @Description 异步请求数据跟新UI
	 */
	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (bldia == null) {
				bldia = new BlockDialog(RecommendedBusinessActivity.this);
			}
			// A load-more keeps the list usable with the swipe spinner, while the first load and
			// refresh block with the dialog.
			if(isGetMore){
				mSwipeRefresh.setRefreshing(true);
			}else{
				bldia.show();
			}
			
		}
		@Override
		protected String doInBackground(
				Map<String, String>... params) {
			String result = null;
			String url;
			try {
				url = DefaultConfigs.ServiceAddress+"buy/recommendSj.html";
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
			if(isGetMore){
				mSwipeRefresh.setRefreshing(false);
			}else{
				bldia.dismiss();
				// Also stopped here because a pull-to-refresh starts the spinner itself.
				mSwipeRefresh.setRefreshing(false);
			}
			// 返回后页面已关闭，不再弹出提示
			if(isFinishing()){
				return;
			}
			// A load-more that brings no page back gives its page number back, so the next tap asks
			// for the same page again.
			boolean loaded=false;
			if (result == null) {
				tsdia = new TishiDialogButton(RecommendedBusinessActivity.this, "无法连接服务器");
				tsdia.show();
			} else {
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// 返回代码：1:成功；0：无数据；2：系统处理异常
					if (code == 1) {
						// 拼接key与密文
						String steuser = json.getString("key") + json.getString("cipherText");
						// Base64 解码
						String decstr = new String(Base64.decode(steuser,
								Base64.DEFAULT));
						Log.i("tfb", " 推荐商家：result:"+decstr);	
						JSONArray resarray=new JSONArray(decstr);
					
						// Created on the first successful reply; every later page appends to this
						// same list.
						if(products==null){
							products=new ArrayList<>();
						}
						for(int i=0;i<resarray.length();i++){
							JSONObject resjson=resarray.getJSONObject(i);
							ProductInfo productInfo=new ProductInfo();
							productInfo.formatAttr(resjson);
							products.add(productInfo);
						}
						//隐藏加载更多按钮
						if(products.size()<(pageNo+1)*pageSize){
							listFooter.setVisibility(View.GONE);
						}else{
							listFooter.setVisibility(View.VISIBLE);
						}
						if(mAdapter==null){
							// The adapter gets the same list reference, so later appends and the
							// refresh clear show after notifyDataSetChanged.
							mAdapter=new RecommendsAdapter(products);
							mListView.setAdapter(mAdapter);
						}else{
							mAdapter.notifyDataSetChanged();
						}
						loaded=true;
					} else if (code == 0) {
						tsdia = new TishiDialogButton(RecommendedBusinessActivity.this, "无数据");
						tsdia.show();
					} else if (code == 2) {
						tsdia = new TishiDialogButton(RecommendedBusinessActivity.this, "系统处理异常");
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(RecommendedBusinessActivity.this, "异常："+ e.getMessage());
					tsdia.show();
					e.printStackTrace();
				}
			}
			// loaded is still false after a null result, any code other than 1, or a parse
			// exception.
			if(isGetMore&&!loaded){
				pageNo--;
			}
		}
	}

	/**
	 * @Description 列表适配器
	 */
	private class RecommendsAdapter extends BaseAdapter{
		private List<ProductInfo> list;
		
		public RecommendsAdapter(List<ProductInfo> data){
			list=data;
		}
		
		@Override
		public int getCount() {
			// Reports zero when no list was given.
			return list==null?0:list.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHoder hoder;
			// A row is inflated only when no recycled view is offered; otherwise its cached holder
			// comes back from the tag.
			if(convertView==null){
				hoder=new ViewHoder();
				convertView=LayoutInflater.from(RecommendedBusinessActivity.this).inflate(R.layout.recommended_item,null);
				hoder.title=(TextView)convertView.findViewById(R.id.recommend_txt_title);
				hoder.phone=(TextView)convertView.findViewById(R.id.recommend_txt_phone);
				hoder.area=(TextView)convertView.findViewById(R.id.recommend_txt_area);
				hoder.distance=(TextView)convertView.findViewById(R.id.recommend_txt_distance);
				hoder.call=(ImageView)convertView.findViewById(R.id.recommend_img_call);
				convertView.setTag(hoder);
			}else{
				hoder=(ViewHoder)convertView.getTag();
			}
			final ProductInfo product=list.get(position);
			hoder.title.setText(product.getName());
			hoder.phone.setText("电话   "+product.getPhoneNum());
			hoder.area.setText("区域   "+product.getArea());
			// The distance must be a numeric string. A value of 3.2 falls in the second band and
			// shows ＜5km, and 10 or more shows ＞10km.
			float distence=Float.parseFloat(product.getDistance());
			String disText;
			if(distence<1.0f){
				disText="＜1KM";
			}else if(distence<5.0f){
				disText="＜5km";
			}else if(distence<10.0f){
				disText="＜10km";
			}else{
				disText="＞10km";
			}
			hoder.distance.setText(disText);
			// Set on every bind so that a recycled row dials the product it now shows, not the one
			// it showed before.
			hoder.call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phone=product.getPhoneNum();
					// ACTION_DIAL opens the dialer with the number filled in and does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+phone));
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		/**
		 * Caches the row's views so findViewById runs only when a row is first inflated.
		 */
		private class ViewHoder{
			TextView title;//标题
			TextView phone;//电话
			TextView area;//区域
			TextView distance;//距离
			ImageView call;//打电话
		}
	}
}
