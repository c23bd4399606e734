/*
 * Shows the comments on one product, named by the intent's "uuid" extra, with its name and rating
 * above the list. Each page request puts token, productId, pageNo and pageSize into a JSON object,
 * encodes it with EncryptionUtils and posts it through searchComment, which decodes the reply and
 * fills mListData for commentAdapter. init loads the first page behind a blocking dialog, a swipe
 * refresh reloads page 0 and replaces the list, and the footer button appends the next page.
 * mCurrentPageNumber is the state these three paths share.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.torvozo.adapter.CommentAdapter;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.model.Comment;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {
	private ImageView iv_return;
	private BlockDialog bldia;
	private TextView tv_name;
	private RatingBar rb;
	CommentAdapter commentAdapter;
	List<Comment> mListData;
	private ListView lv_comment;
	private SwipeRefreshLayout mSwipeRefresh;
	private View moreView;
	private Button bt;
	private ProgressBar pg;
	/**
	 * Zero-based index of the last page asked for: a refresh sets it to 0, the footer button adds
	 * 1, and a failed load-more takes that 1 back.
	 */
	int mCurrentPageNumber = 0;

	private String token;
	private String productId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		// findView has to run before init, because init gives lv_comment its adapter, and on older
		// Android versions a footer view must be added before setAdapter.
		findView();
		init();
		setViewListener();
	}

	private void findView() {
		tv_name = (TextView) findViewById(R.id.tv_aa);
		rb = (RatingBar) findViewById(R.id.room_ratingbar);

		iv_return = (ImageView) findViewById(R.id.iv_comment_return);

		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		mSwipeRefresh.setColorScheme(R.color.xiala, R.color.xiala, R.color.xiala, R.color.xiala);
		mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh starts again from page 0 and clears the list on success, so a later
				// load-more asks for page 1.
				mCurrentPageNumber = 0;
				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("token", token);
					json.put("productId", productId);
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				String data = json.toString();
				byte[] result = EncryptionUtils.encode(data.getBytes());
				String str = new String(result);
				// The first character of the encoded text is sent as key and the rest as
				// cipherText. onSuccess joins a reply's key and cipherText the same way before
				// decoding.
				String key = str.substring(0, 1);
				String cipherText = str.substring(1);
				params.addBodyParameter("id", "A");
				params.addBodyParameter("cipherText", cipherText);
				params.addBodyParameter("key", key);
				searchComment(params, true, false);
				mSwipeRefresh.setRefreshing(false);
			}
		});

		lv_comment = (ListView) findViewById(R.id.lv_comment_list);

		// The footer holds the load-more button and a progress bar that takes its place while a
		// page is asked for.
		moreView = LayoutInflater.from(this).inflate(R.layout.moredata, null);
		bt = (Button) moreView.findViewById(R.id.bt_load);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		lv_comment.addFooterView(moreView);
	}

	private void init() {
		bldia = new BlockDialog(this);
		mListData = new ArrayList<Comment>();
		commentAdapter = new CommentAdapter(this, mListData);
		lv_comment.setAdapter(commentAdapter);
		RequestParams params = new RequestParams();
		JSONObject json = null;
		// The token is read once here and reused by every later refresh and load-more.
		token = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TOKEN, null).trim();
		productId = this.getIntent().getStringExtra("uuid");
		tv_name.setText(getIntent().getStringExtra("name"));
		// The "userAss" extra must be a number in text form, or parseFloat throws and the screen
		// is never set up.
		rb.setRating(Float.parseFloat(getIntent().getStringExtra("userAss")));
		try {
			json = new JSONObject();
			json.put("token", token);
			json.put("productId", productId);
			json.put("pageNo", mCurrentPageNumber);
			json.put("pageSize", Constans.PAGE_COUNT);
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
		// The first page shows the blocking dialog. The list is empty at this point, so there is
		// nothing to clear.
		searchComment(params, false, true);
	}

	private void setViewListener() {

		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSwipeRefresh.setRefreshing(true);
				pg.setVisibility(View.VISIBLE);
				bt.setVisibility(View.GONE);
				// The page number goes up before the request is sent, and onFailure lowers it
				// again if the request fails.
				mCurrentPageNumber++;
				RequestParams params = new RequestParams();
				JSONObject json = null;
				try {
					json = new JSONObject();
					json.put("token", token);
					json.put("productId", productId);
					json.put("pageNo", mCurrentPageNumber);
					json.put("pageSize", Constans.PAGE_COUNT);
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
				searchComment(params, false, false);
				bt.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
				mSwipeRefresh.setRefreshing(false);
			}
		});

		iv_return.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * isClear makes a successful reply replace the list rather than add to it, and isShowLoadView
	 * shows bldia while the request runs. init passes (false, true), a refresh passes (true,
	 * false) and the footer button passes (false, false).
	 */
	private void searchComment(RequestParams params, final boolean isClear,
			final boolean isShowLoadView) {
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, Constans.QUERY_COMMENT, params,
				new RequestCallBack<Object>() {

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
					public void onFailure(HttpException error, String msg) {
						// A failure leaves the list as it is. A failed load-more (the only call
						// that neither clears nor shows the dialog) takes its page back, so the
						// next tap asks again.
						bldia.dismiss();
						if (!isClear && !isShowLoadView) {
							mCurrentPageNumber--;
						}
					}

					@Override
					public void onSuccess(ResponseInfo responseInfo) {
						bldia.dismiss();
						// A reply that isn't a JSON object with key and cipherText, or that fails
						// to decode, returns here before the list is cleared, so the rows on
						// screen stay as they were.
						Object resstr = responseInfo.result;
						String str = null;
						try {
							JSONObject json = new JSONObject(resstr.toString());
							String key = json.getString("key");
							String cipherText = json.getString("cipherText");
							String data = key + cipherText;
							byte[] result = EncryptionUtils.decode(data);
							str = new String(result);
						} catch (Exception e) {
							return;
						}
						try {
							if (isClear)
								mListData.clear();
							// The reply must be an array of objects with content and assessTime.
							// An error partway through keeps the rows already added, and the
							// list is told of them all the same.
							JSONArray array = new JSONArray(str);
							for (int i = 0; i < array.length(); i++) {
								// optJSONObject gives null for an element that isn't an object, so
								// the getString call below throws and the catch at the end handles
								// it.
								JSONObject obj = array.optJSONObject(i);
								Comment info = new Comment();
								info.content = obj.getString("content");
								info.assessTime = obj.getString("assessTime");
								mListData.add(info);
							}
							commentAdapter.notifyDataSetChanged();
						} catch (Exception e) {
							commentAdapter.notifyDataSetChanged();
						}
					}

				});
	}

}
