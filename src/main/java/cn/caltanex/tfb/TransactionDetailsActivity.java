/*
 * Shows a paged list of the user's transactions between a start and an end date, filtered by a
 * flag for incoming, outgoing or all. The date views, the flag popup, the search button,
 * pull-to-refresh and a "load more" footer each update shared fields (pageNo, isGetMore, flag, the
 * date texts) and then call getData. getData packs those fields into a request map for
 * MyAsyncTask. The task posts the map to the bill endpoint, Base64-decodes the reply into a JSON
 * array and appends TransactionInfo rows to listTransactions. TransactionListAdapter holds that
 * same list, so clearing or appending to it changes what the list view shows. Picked dates come
 * back through sendmsg, and isStartDate decides which date view they fill.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiseTimePopwindow;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.model.TransactionInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 交易详情
 * **/
public class TransactionDetailsActivity extends Activity implements MessageSerober {
	private ListView mListView;
	/**
	 * Rows requested per page; onPostExecute also uses it to decide whether the load-more footer
	 * stays visible.
	 */
	private final int pageSize = 10;
	/**
	 * Rows from every page loaded so far, created on the first successful response. mAdapter holds
	 * this same list object, so clearing it and notifying empties the list view.
	 */
	private List<TransactionInfo> listTransactions;

	private View contentView;
	private View listFooter;

	private TextView txtStartDate;
	private TextView txtEndDate;
	private TextView txtFlag;

	private PopupWindow popChooseFlag;


	/**
	 * Zero-based page index sent to the server. A new search or refresh resets it to 0, and the
	 * load-more button increments it.
	 */
	private int pageNo = 0;

	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	/**
	 * True when the request appends a further page. MyAsyncTask uses it to choose between the
	 * swipe spinner and the blocking dialog.
	 */
	private boolean isGetMore;

	/**
	 * Today's date as {year, month 1–12, day}, set once in initValue and used as the date picker's
	 * starting values.
	 */
	private int[] calendar;	//日期

	private int flag = 2;	//0：入账  1：出账  2：全部

	private ChoiseTimePopwindow timePopWindow;

	/**
	 * Records which date view opened the picker, so sendmsg knows which text to overwrite.
	 */
	private boolean isStartDate;

	private String token;

	private SwipeRefreshLayout mSwipeRefresh;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentView=LayoutInflater.from(this).inflate(R.layout.transaction_details, null);
		setContentView(contentView);

		token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
		bldia = new BlockDialog(this);
		// Registers this activity with Singleton so that sendmsg receives messages; only those
		// tagged "2" are used, as a picked date.
		Singleton.getInstance().setMessage(this);
		initValue();
	}



	private void initValue() {

		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so adding 1 gives 1–12 for display and for the picker.
		int month = cal.get(Calendar.MONTH) + 1; 
		int day = cal.get(Calendar.DATE);

		calendar = new int[]{year,month,day};

		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala,
				R.color.xiala, R.color.xiala);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// onPostExecute only appends, so old rows must be cleared before page 0 is fetched
				// again. The list is still null before the first successful response.
				if(listTransactions != null){
					listTransactions.clear();
					mAdapter.notifyDataSetChanged();
				}
				pageNo=0;
				isGetMore = false;
				getData();
			}
		});



		txtStartDate = (TextView) findViewById(R.id.transaction_start_date);
		// The start date defaults to the first of the current month, with the month zero-padded
		// (month 3 gives "-03-01").
		txtStartDate.setText(calendar[0]+"-"+(calendar[1]<10? "0" + calendar[1]:calendar[1]) + "-01");
		txtStartDate.setOnClickListener(mOnClickListener);

		txtEndDate = (TextView) findViewById(R.id.transaction_end_date);
		// The end date defaults to today, with the month and day both zero-padded to two digits.
		txtEndDate.setText(calendar[0]+"-"+(calendar[1]<10? "0" + calendar[1]:calendar[1])+"-"
				+(calendar[2]<10? "0" + calendar[2]:calendar[2]));
		txtEndDate.setOnClickListener(mOnClickListener);

		txtFlag = (TextView) findViewById(R.id.transaction_type);
		txtFlag.setOnClickListener(mOnClickListener);

		ImageView btnSearch = (ImageView) findViewById(R.id.transaction_btn_search);
		btnSearch.setOnClickListener(mOnClickListener);

		mListView = (ListView) findViewById(R.id.swipe_list);
		listFooter = LayoutInflater.from(this).inflate(R.layout.moredata, null);
		Button btnMore = (Button) listFooter.findViewById(R.id.bt_load);
		btnMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pageNo++;
				isGetMore = true;
				getData();
			}
		});
		// The footer is added before any adapter is set, which older ListView versions require.
		mListView.addFooterView(listFooter);
		getData();
	}





	/**
	 * Reads the dates from the text views, so whatever the picker or the defaults wrote there is
	 * exactly what gets sent.
	 */
	private void getData() {
		String startDate = txtStartDate.getText().toString();
		String endDate = txtEndDate.getText().toString();

		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		map.put("startTime", startDate);
		map.put("endTime", endDate);
		map.put("flag", flag+"");
		map.put("pageNo", pageNo+"");
		map.put("pageSize",pageSize+"");
		new MyAsyncTask().execute(map);
	}







	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}



	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.transaction_start_date:
				// The start picker opens at day "1" of the current month, matching the default
				// start text; the end picker below opens at today.
				timePopWindow = new ChoiseTimePopwindow(TransactionDetailsActivity.this,calendar[0]+"",calendar[1]+"","1");
				timePopWindow.show(contentView);
				isStartDate = true;
				break;
			case R.id.transaction_end_date:
				timePopWindow = new ChoiseTimePopwindow(TransactionDetailsActivity.this,calendar[0]+"",calendar[1]+"",calendar[2]+"");
				timePopWindow.show(contentView);
				isStartDate = false;
				break;
			case R.id.transaction_type:
				initChooseFlagPopWindow();
				break;
			// Searching starts over at page 0 with the current dates and flag; changing the flag
			// alone sends no request.
			case R.id.transaction_btn_search:
				if(listTransactions != null){
					listTransactions.clear();
					mAdapter.notifyDataSetChanged();
				}
				pageNo=0;
				isGetMore= false;
				getData();
				break;
			}
		}
	};


	/**
	 * Builds the flag popup on the first call and reuses it afterwards. Each choice only sets flag
	 * and the label text; the new filter applies on the next search.
	 */
	private void initChooseFlagPopWindow() {

		int mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();

		if(popChooseFlag == null){

			View view = LayoutInflater.from(this).inflate(R.layout.transaction_details_flag_pop, null);

			int mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();

			popChooseFlag = new PopupWindow(view,mScreenWidth/4,mScreenHeight/4);

			// PopupWindow needs a background drawable for outside touches to dismiss it.
			ColorDrawable dw = new ColorDrawable(2000000000);
			// 设置弹出窗体的背景
			popChooseFlag.setBackgroundDrawable(dw);
			popChooseFlag.setTouchable(true);
			popChooseFlag.setOutsideTouchable(true);
			popChooseFlag.setAnimationStyle(R.style.TransactionDetailPop);

			TextView txtAll = (TextView) view.findViewById(R.id.transaction_details_flag_all);
			txtAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtFlag.setText("全部类别");
					flag = 2;
					popChooseFlag.dismiss();
				}
			});
			TextView txtIn = (TextView) view.findViewById(R.id.transaction_details_flag_in);
			txtIn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtFlag.setText("入账");
					flag = 0;
					popChooseFlag.dismiss();
				}
			});

			TextView txtOut = (TextView) view.findViewById(R.id.transaction_details_flag_out);
			txtOut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtFlag.setText("出账");
					flag = 1;
					popChooseFlag.dismiss();
				}
			});

		}


		if(!popChooseFlag.isShowing()){

			// Anchored at the top right, offset a quarter of the screen width from that edge and
			// 110 pixels down.
			popChooseFlag.showAtLocation(contentView, Gravity.RIGHT | Gravity.TOP, mScreenWidth/4,110);
		}

	}



	@Override
	public void sendmsg(String... tex) {
		// Only messages whose first element is "2" are handled. Elements 1–3 are joined with
		// hyphens exactly as received, so any padding comes from the sender.
		if("2".equals(tex[0])){
			if(isStartDate){
				txtStartDate.setText(tex[1]+"-"+tex[2]+"-"+tex[3]);
			}else{
				txtEndDate.setText(tex[1]+"-"+tex[2]+"-"+tex[3]);
			}
		}
	}






	private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String>{


		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Load-more shows the swipe spinner; a fresh search or refresh shows the blocking
			// dialog instead.
			if(isGetMore){
				mSwipeRefresh.setRefreshing(true);
			}else{
				bldia.show();
			}
		}

		@Override
		protected String doInBackground(Map<String,String>... params) {

			String result = null;
			try {
				// Any exception leaves result null, which onPostExecute reports as being unable to
				// reach the server.
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress+"pc/userBill.html", DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}


		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The spinner is always stopped, but the dialog is dismissed only on the path that
			// showed it.
			mSwipeRefresh.setRefreshing(false);
			if(!isGetMore){
				bldia.dismiss();
			}

			if(result == null){
				tsdia = new TishiDialogButton(TransactionDetailsActivity.this, "无法连接服务器");
				tsdia.show();
			}else{
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					if(code == 1){
						// The "key" and "cipherText" strings are joined, then Base64-decoded as
						// one string into the JSON array text.
						String steuser = json.getString("key") + json.getString("cipherText");
						String decstr = new String(Base64.decode(steuser, Base64.DEFAULT));
						Log.i("tfb", " 交易详情：result:" + decstr);
						JSONArray resarray = new JSONArray(decstr);

						if(listTransactions == null){
							listTransactions = new ArrayList<TransactionInfo>();
						}

						for (int i = 0; i < resarray.length(); i++) {
							JSONObject resjson = resarray.getJSONObject(i);
							TransactionInfo transaction = new TransactionInfo();
							transaction.formatAttr(resjson);
							listTransactions.add(transaction);
						}

						// The footer is hidden when the total rows fall short of full pages. With
						// pageNo 1 and pageSize 10, 17 rows hide it; exactly 20 keep it visible
						// even if no further rows exist.
						if(listTransactions.size() < (pageNo+1)*pageSize){
							listFooter.setVisibility(View.GONE);
						}else{
							listFooter.setVisibility(View.VISIBLE);
						}

						// The adapter is created once around the shared list; later pages only
						// need a change notification.
						if(mAdapter == null){
							mAdapter = new TransactionListAdapter(listTransactions);
							mListView.setAdapter(mAdapter);
						}else{
							mAdapter.notifyDataSetChanged();
						}

					}else if(code == 0){
						tsdia = new TishiDialogButton(TransactionDetailsActivity.this, "无数据");
						tsdia.show();
					}else if(code == 2){
						tsdia = new TishiDialogButton(TransactionDetailsActivity.this, "系统处理异常");
						tsdia.show();
					}else if(code == 3){
						Intent intent = new Intent(TransactionDetailsActivity.this,LoginActivity.class);
						startActivity(intent);
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(TransactionDetailsActivity.this, "异常："
							+ e.getMessage());
					tsdia.show();
				}
			}
		}

	}



	private TransactionListAdapter mAdapter;

	private class TransactionListAdapter extends BaseAdapter{
		private List<TransactionInfo> list;  

		public TransactionListAdapter(List<TransactionInfo> data){
			this.list = data;
		}

		@Override  
		public int getCount() {  
			return list.size();  
		} 

		/**
		 * getItemId and getItem return placeholders; getView reads rows straight from the list
		 * instead.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override  
		public View getView(int position, View convertView, ViewGroup parent) {  

			ViewHoder viewHoder;
			// Inflates a row only when there is no view to recycle, and keeps its text views in a
			// tag so recycled rows skip the lookups.
			if(convertView == null){
				viewHoder = new ViewHoder();
				convertView = LayoutInflater.from(TransactionDetailsActivity.this).inflate(R.layout.transaction_item, null);
				viewHoder.time = (TextView) convertView.findViewById(R.id.transaction_item_txt_date);
				viewHoder.summary = (TextView) convertView.findViewById(R.id.transaction_item_txt_summary);
				viewHoder.money = (TextView) convertView.findViewById(R.id.transaction_item_txt_money);

				convertView.setTag(viewHoder);
			}else{
				viewHoder = (ViewHoder) convertView.getTag();
			}

			TransactionInfo info = list.get(position);
			viewHoder.time.setText(info.getTime());
			viewHoder.summary.setText(info.getFlagStr());
			viewHoder.money.setText(info.getMoney()+" 元");


			return convertView;  
		}

		class ViewHoder{
			TextView time,summary,money;
		}

	}








}
