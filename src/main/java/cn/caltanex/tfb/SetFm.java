/*
 * Shows the personal-center tab: the user's name and avatar loaded from the server, plus entries
 * that open the buy, sold, message, collection, transaction, post, bank card, evaluation, settings
 * and login screens. onResume reloads the profile only while MainActivity.nownumber is 4. getData
 * sends the saved token to the server in an AsyncTask, or opens the login screen when there is no
 * token. The task's result is decoded into a UserInfo and drawn by setText, and isRefresh lets
 * most navigation clicks skip one reload when the user comes back.
 */
package cn.caltanex.tfb;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.model.UserInfo;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.RoundedDrawable;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetFm extends Fragment {
	private TextView txtPhoneNum;
	private ImageView imgHead;
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	private UserInfo mUser;
	/**
	 * Most navigation clicks clear it and onResume reads it; a false value skips one getData call
	 * and is reset to true, so the next resume reloads again.
	 */
	private boolean isRefresh = true;//用来判断是否刷新界面
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.setfmlayout, container, false);
		initValue(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("tfb", " setFm -- onResume --");
		// Any value other than 4 skips both the reload and the flag reset, so isRefresh stays
		// false until a resume where nownumber is 4.
		if(MainActivity.nownumber == 4){
			if(isRefresh){
				getData();
			}else{
				isRefresh = true;
			}
		}
		
	}

	private void initValue(View view) {
		txtPhoneNum = (TextView) view.findViewById(R.id.personal_txt_user_phone);
		TextView btnMessage = (TextView) view.findViewById(R.id.personal_btn_message);
		btnMessage.setOnClickListener(mOnClickListener);
		
		TextView btnSold = (TextView) view.findViewById(R.id.personal_btn_sold);
		btnSold.setOnClickListener(mOnClickListener);
		
		TextView btnBuy = (TextView) view.findViewById(R.id.personal_btn_buy);
		btnBuy.setOnClickListener(mOnClickListener);
		
		TextView btnCollect = (TextView) view.findViewById(R.id.personal_btn_collect);
		btnCollect.setOnClickListener(mOnClickListener);
		//交易明细
		LinearLayout layoutTransactionDetails = (LinearLayout) view.findViewById(R.id.personal_linear_transaction_details);
		layoutTransactionDetails.setOnClickListener(mOnClickListener);
		//我的发表
		LinearLayout layoutMyPost = (LinearLayout) view.findViewById(R.id.personal_linear_my_post);
		layoutMyPost.setOnClickListener(mOnClickListener);
		//银行卡管理
		LinearLayout layoutBankCardsManage = (LinearLayout) view.findViewById(R.id.personal_linear_bank_manage);
		layoutBankCardsManage.setOnClickListener(mOnClickListener);
		//我的评价
		LinearLayout layoutEvaluate = (LinearLayout) view.findViewById(R.id.personal_linear_evaluate);
		layoutEvaluate.setOnClickListener(mOnClickListener);
		
		LinearLayout layoutSet = (LinearLayout) view.findViewById(R.id.personal_linear_set);
		layoutSet.setOnClickListener(mOnClickListener);
		
		imgHead = (ImageView) view.findViewById(R.id.personal_img_userimage);
		imgHead.setOnClickListener(mOnClickListener);
		
		Button btnLoginOut = (Button) view.findViewById(R.id.personal_btn_login_out);
		btnLoginOut.setText("退出登录");
		btnLoginOut.setOnClickListener(mOnClickListener);
		
		
	}
	
	private View.OnClickListener mOnClickListener =new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			// The avatar, bank card and logout entries leave isRefresh true, so coming back from
			// those screens reloads the profile when nownumber is 4.
			case R.id.personal_img_userimage:
				// 头像
				intent =new Intent(getActivity(),PersonInfoActivity.class);
				SetFm.this.startActivityForResult(intent, 12);
				break;
			case R.id.personal_btn_buy:
				isRefresh =false;
				//买
				intent =new Intent(getActivity(),HaveToBuyAndSoldActivity.class);
				// Only this entry puts buy=true; the sold entry opens the same activity with no
				// extra.
				intent.putExtra("buy", true);
				SetFm.this.startActivity(intent);
				break;
			case R.id.personal_btn_sold:
				isRefresh =false;
				//卖
				intent =new Intent(getActivity(),HaveToBuyAndSoldActivity.class);
				SetFm.this.startActivity(intent);
				break;
	
			case R.id.personal_btn_message:
				// 消息
				isRefresh =false;
				intent =new Intent(getActivity(),MessageCenterActivity.class);
				SetFm.this.startActivity(intent);
				break;
				
			case R.id.personal_btn_collect:
				//收藏
				isRefresh =false;
				intent =new Intent(getActivity(),ReleaseAndCollectionActivity.class);
				// release=false is set only for collections; my posts open the same activity
				// without the extra.
				intent.putExtra("release", false);
				SetFm.this.startActivity(intent);
				break;
				
			case R.id.personal_linear_transaction_details:
				//交易明细
				isRefresh =false;
				intent =new Intent(getActivity(),TransactionDetailsActivity.class);
				SetFm.this.startActivity(intent);
				break;
				
			case R.id.personal_linear_my_post:
				
				//我发表的
				isRefresh =false;
				intent =new Intent(getActivity(),ReleaseAndCollectionActivity.class);
				SetFm.this.startActivity(intent);
				break;
				
			case R.id.personal_linear_bank_manage:
				//银行卡管理
				intent =new Intent(getActivity(),BankCardsManageActivity.class);
				SetFm.this.startActivity(intent);
				break;
			case R.id.personal_linear_evaluate:
				//评价中心
				isRefresh =false;
				intent =new Intent(getActivity(),EvaluationCenterActivity.class);
				SetFm.this.startActivity(intent);
				break;
				
			case R.id.personal_linear_set:
				// 设置
				isRefresh =false;
				intent =new Intent(getActivity(),SetActivity.class);
				SetFm.this.startActivity(intent);
				break;
				
			case R.id.personal_btn_login_out:
				// 退出登录
				SharedPreferencesUtil.putString(getActivity(), DefaultConfigs.USER_TOKEN, null);
				SharedPreferencesUtil.putString(getActivity(), DefaultConfigs.USER_ID, null);
				intent =new Intent(getActivity(),LoginActivity.class);
				SetFm.this.startActivityForResult(intent, 12);
				break;

			}
	
		}
	};
	
	private void getData(){
		String token = SharedPreferencesUtil.getString(getActivity(), DefaultConfigs.USER_TOKEN, null);
		// Without a token no request is made; the login screen opens with request code 12 and the
		// method returns.
		if(token ==null){
			Intent intent =new Intent(getActivity(),LoginActivity.class);
			startActivityForResult(intent, 12);
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		// The map holds only the token and goes through DefaultConfigs.get before it is posted.
		map.put("token", token);
		new MyAsyncTask().execute(map);
		
	}
	
	private class MyAsyncTask extends AsyncTask<Map<String, String>, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// One BlockDialog is created on first use and reused for later loads; onPostExecute
			// dismisses it before it looks at the result.
			if (bldia == null) {
				bldia = new BlockDialog(getActivity());
			}
			bldia.show();

		}
		
		@Override
		protected String doInBackground(Map<String, String>... params) {
			String info = null;
			try {
				info = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress
						+ "pc/personalCenter.html", DefaultConfigs
						.get(params[0]));

				return info;
			} catch (Exception e) {
				// Any failure returns null, which onPostExecute treats the same as an unreachable
				// server.
				return info;
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if (result == null) {
				// 连接服务器
				tsdia = new TishiDialogButton(getActivity(), "无法连接服务器");
				tsdia.show();
			}else{
				try{
					JSONObject json =new JSONObject(result);
					int code = json.getInt("code");
					Log.i("tfb", " setFm json:"+json);
					// Code 1 fills the profile, 0 and 2 show a message dialog, 3 opens the login
					// screen, and any other code does nothing beyond dismissing the loading
					// dialog.
					if(code ==1){
						// The profile arrives split across key and cipherText; they are joined in
						// that order, Base64-decoded as one string and parsed as JSON for
						// UserInfo.formatAttr.
						String steuser = json.getString("key")+json.getString("cipherText");
						String decstr =new String(Base64.decode(steuser,Base64.DEFAULT));
						mUser =new UserInfo();
						JSONObject obj = new JSONObject(decstr);
						mUser.formatAttr(obj);
						setText(mUser);
					}else if(code ==0){
						tsdia = new TishiDialogButton(getActivity(),"无数据");
						tsdia.show();
					}else if(code ==2){
						tsdia = new TishiDialogButton(getActivity(), "系统处理异常");
						tsdia.show();
					}else if(code ==3){
						//返回重新登录
						Intent intent =new Intent(getActivity(),LoginActivity.class);
						SetFm.this.startActivityForResult(intent, 12);
					}
					
				}catch(Exception ex){
					// Malformed JSON, a missing field or a bad Base64 string lands here and shows
					// the exception message.
					tsdia = new TishiDialogButton(getActivity(), "异常：" + ex.getMessage());
					tsdia.show();
				}
			}
		}
		
	}
	
	private void setText(UserInfo user){
		txtPhoneNum.setText(user.getUserName());
		String headImg = user.getHeadImg();
		// A null or empty headImg shows the bundled tx image; otherwise the image is fetched from
		// FileAddress plus headImg.
		if (headImg != null && !"".equals(headImg)) {
			BitmapUtils bitmapUtil = new BitmapUtils(getActivity());
			BitmapDisplayConfig bitmapConfig = new BitmapDisplayConfig();
			// RGB_565 and a cap at screen size keep the decoded bitmap smaller than a
			// full-resolution ARGB_8888 one.
			bitmapConfig.setBitmapConfig(Bitmap.Config.RGB_565);
			bitmapConfig.setBitmapMaxSize(BitmapCommonUtils
					.getScreenSize(getActivity()));
			bitmapUtil.display(this.imgHead, DefaultConfigs.FileAddress
					+ headImg, bitmapConfig,
					new BitmapLoadCallBack<ImageView>() {

						@Override
						public void onLoadCompleted(ImageView container,
								String uri, Bitmap bitmap,
								BitmapDisplayConfig config,
								BitmapLoadFrom from) {
							// The loaded bitmap is shown through a RoundedDrawable, not directly;
							// on failure the view keeps whatever it showed before.
							RoundedDrawable drawable = new RoundedDrawable(
									bitmap, 110, 0);
							container.setImageDrawable(drawable);

						}

						@Override
						public void onLoadFailed(ImageView container,
								String uri, Drawable logoDrawable) {
						}
					});
		} else {
			this.imgHead.setImageResource(R.drawable.tx);
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only logs and defers to the superclass; any refresh after returning from login or the
		// profile screen happens in onResume, not here.
		Log.i("tfb", " setFm -- onActivityResult --");
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
}
