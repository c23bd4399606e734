/*
 * Shows the signed-in user's messages by posting the saved token to the message-center endpoint on
 * a background task. It decodes the Base64 payload into a JSON array of messages and binds them to
 * a list view, and pull-to-refresh clears the list and reloads it. Tapping a message sends a look
 * request through the same task class and may open the bought-and-sold screen. The isLookMessage
 * flag, shared by the adapter and the task, decides whether a task shows the busy dialog and
 * handles its reply; getData resets it to false before each load.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.MessageInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCenterActivity extends Activity {
	
	private SwipeRefreshLayout mSwipeRefresh;
    private ListView mListView;
    private MessageAdapter mAdapter;
    private List<MessageInfo> listMessageInfo;
    private TishiDialogButton tsdia;
    private BlockDialog bldia;
    /**
     * True while a look request was the latest action; while it is set, tasks show no dialog and
     * their responses are ignored.
     */
    private boolean isLookMessage = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.message_center);
    	initValue();
    }
    
    private void initValue() {
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala,
				R.color.xiala, R.color.xiala);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clears the list and redraws before reloading so the refreshed results are not
				// appended to the old ones; skipped on the first load, when no list exists yet.
				if (listMessageInfo != null) {
					listMessageInfo.clear();
					mAdapter.notifyDataSetChanged();
				}
				getData();
			}
		});
		mListView = (ListView) findViewById(R.id.swipe_list);
		getData();
    }
    private void getData() {
    	// Resets the flag so this load shows the busy dialog and its reply fills the list, even
    	// after a message was tapped.
    	isLookMessage = false;
    	Map<String, String> map = new HashMap<String, String>();
    	// A null token is sent unchanged when no login was stored.
    	String token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null);
		map.put("token", token);
		new MyAsyncTask("tfw/centerMsg.html").execute(map);
	}
    
    public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		default:
			break;
		}
	}
    
    private class MyAsyncTask extends AsyncTask<Map<String, String>, String, String> {
    	
    	/**
    	 * Endpoint path appended to DefaultConfigs.ServiceAddress, e.g. tfw/centerMsg.html for the
    	 * list or tfw/lookMessage.html for a look request.
    	 */
    	private String actionUrl;
    	
    	public MyAsyncTask(String action) {
			actionUrl = action;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!isLookMessage) {
				// The busy dialog is created on the first load and reused after that.
				if (bldia == null) {
					bldia = new BlockDialog(MessageCenterActivity.this);
				}
				bldia.show();
			}
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + actionUrl, DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
    	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The flag is read when the task completes, not when it starts, so a list load that
			// finishes after a message tap is skipped as well.
			if (!isLookMessage) {
				bldia.dismiss();
				mSwipeRefresh.setRefreshing(false);
				if (result == null) {
					tsdia = new TishiDialogButton(MessageCenterActivity.this, "无法连接服务器");
					tsdia.show();
				}else {
					try {
						JSONObject json = new JSONObject(result);
						int code = json.getInt("code");
						if (code == 1) {
							String steuser = json.getString("key") + json.getString("cipherText");
							String decstr = new String(Base64.decode(steuser.getBytes(), Base64.DEFAULT));
							Log.i("tfb", " 消息中心：result:" + decstr);
							if (listMessageInfo == null) {
								listMessageInfo = new ArrayList<MessageInfo>();
							}
							// The decoded text must be a JSON array of message objects; each is
							// parsed with MessageInfo.formatAttr and appended to the existing
							// list.
							JSONArray resarray = new JSONArray(decstr);
							for (int i = 0; i < resarray.length(); i++) {
								JSONObject obj = (JSONObject) resarray.get(i);
								MessageInfo msgInfo = new MessageInfo();
								msgInfo.formatAttr(obj);
								listMessageInfo.add(msgInfo);
							}
							// A new adapter over the same list is set after every successful load.
							mAdapter = new MessageAdapter(listMessageInfo);
							mListView.setAdapter(mAdapter);
						}else if (code == 0) {
							// Code 0 means there are no messages: the list is emptied and a
							// no-data prompt is shown.
							if (listMessageInfo != null) {
								listMessageInfo.clear();
							}
							tsdia = new TishiDialogButton(MessageCenterActivity.this, "无数据");
							tsdia.show();
						}else if (code == 2) {
							tsdia = new TishiDialogButton(MessageCenterActivity.this, "系统处理异常");
							tsdia.show();
						}
					} catch (Exception e) {
						tsdia = new TishiDialogButton(MessageCenterActivity.this, "异常：" + e.getMessage());
						tsdia.show();
						e.printStackTrace();
					}
				}
			}
		}
    }
    
    private class MessageAdapter extends BaseAdapter{
    	
    	private List<MessageInfo> list;
    	
    	public MessageAdapter(List<MessageInfo> data) {
			list = data;
		}

		@Override
		public int getCount() {
			// Returns 0 until a list has been supplied.
			return list != null ? list.size() : 0;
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
			if (convertView == null) {
				hoder = new ViewHoder();
				convertView = LayoutInflater.from(MessageCenterActivity.this).inflate(R.layout.message_item, null);
				hoder.content = (TextView) convertView.findViewById(R.id.message_txt_content);
				hoder.time = (TextView) convertView.findViewById(R.id.message_txt_time);
				convertView.setTag(hoder);
			}else {
				hoder = (ViewHoder) convertView.getTag();
			}
			
			// Each row's click handler keeps its own message, so it acts on the right item even
			// after the row view is recycled.
			final MessageInfo msg = list.get(position);
			hoder.content.setText(msg.getContent());
			hoder.time.setText(msg.getTime());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String messageId = msg.getId();
		    		Map<String, String> map = new HashMap<String, String>();
		    		String token = SharedPreferencesUtil.getString(MessageCenterActivity.this, DefaultConfigs.USER_TOKEN, null);
					map.put("token", token);
					map.put("uuid", messageId);
					// Set before executing so that the look request shows no dialog and its reply
					// is ignored.
					isLookMessage = true;
					new MyAsyncTask("tfw/lookMessage.html").execute(map);
					String type = msg.getType();
					// Type 1 opens HaveToBuyAndSoldActivity, adding buy=true only for a buyer's
					// message, and closes this screen; type 2 and any other type only send the
					// look request.
					if ("1".equals(type)) {
						Intent intent = new Intent(MessageCenterActivity.this,HaveToBuyAndSoldActivity.class);
						if (msg.isBuyer()) {
						intent.putExtra("buy",true);
						}
						startActivity(intent);
						finish();
					}else if ("2".equals(type)) {
						
					}
				}
			});
			return convertView;
		}
		private class ViewHoder{
    		TextView content;
    		TextView time;
    	}
    	
    }
    
}
