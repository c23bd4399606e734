/*
 * Runs a three-page sign-up flow on one screen. Page one takes a phone number and asks the server
 * to text a code. Page two accepts the typed code. Page three takes a password and, for company
 * accounts, a name, an area and a licence photo, then posts everything. The pages share the fields
 * nowLayout, isPersonal, phoneNumberStr, captchaCode, imagePath and areaId, so the submit step
 * depends on values set by the earlier code request, the photo result and the area callback. Area
 * picks arrive through sendmsg, and photos arrive through onActivityResult.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiserPopwindow;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.HttpUtil;
import cn.torvozo.utlis.JsonUtil;
import cn.torvozo.utlis.Utils;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements MessageSerober so the Singleton registered in onCreate can deliver area-picker
 * results to sendmsg.
 */
public class RegisterActivity extends Activity implements MessageSerober{
	
	/**
	 * Current page, from 1 to 3. The back button lowers it, and "next" or a successful code
	 * request raises it. changeLayout shows only the matching page.
	 */
	private int nowLayout = 1;
	private BlockDialog bldia;
	private TishiDialogButton tsdia;
	private ChoiserPopwindow chioseWindow;
	private View mContentView;
	private PopupWindow popPhotographo;
	/**
	 * Set by onActivityResult from either the camera file or the gallery query. registerSubmit
	 * reads it only for company accounts.
	 */
	private String imagePath;											//存图片文件地址
	private File picFile;
	private TextView txtRadioPersonal;
	private TextView txtRadioCompany;
	/**
	 * When true, page three hides the company block and the request sends type "1". When false, it
	 * sends type "2" with the company fields and photo.
	 */
	private boolean isPersonal = true;
	//注册第1步
	private TextView txtPhoneNum;
	private EditText edtPhoneNum;
	private EditText edtCaptcha;
	private Button btnRegetCaptcha;
	/**
	 * Only checked for being non-empty on the phone. The server checks it as securityCode at
	 * submit.
	 */
	private String captchaCode;
	/**
	 * Stored when the code request is sent, before any reply. Later edits to the field do not
	 * change the number used for masking, submit or the upload part name.
	 */
	private String phoneNumberStr;
	private String passwordStr;
	//注册第3步
	private EditText edtPassword;
	private EditText edtRePassword;
	private LinearLayout layoutCompanyInfo;
	private EditText edtCompanyName;
	private CheckBox ckIsShouHuangjiang;
	private TextView txtCompanyArea;
	/**
	 * Null until sendmsg runs. It then holds both picker values joined by a space.
	 */
	private String areaId;
	private TextView txtCompanyAreaChecke;
	private ImageView imgCompanyLicense;
	private TextView btnCompanyLicenseUpload;
	
	/**
	 * Request codes that tell the two photo sources apart in onActivityResult.
	 */
	private final int activity_result_camara_with_data = 1006; 		//相机拍照
	private final int activity_result_cropimage_with_data = 1007; 		//从相册选择照片
	private Uri photoUri; 						//拍照路径
	private LinearLayout layoutOne, layoutTwo, layoutThree;
	/**
	 * Reset to 60 by getCaptcha and lowered once per handler tick.
	 */
	private int seconds = 60;						//重新获取验证码倒计时（秒）
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentView = LayoutInflater.from(this).inflate(R.layout.register,
				null);
		setContentView(mContentView);
		bldia = new BlockDialog(this);
		// Lets the area popup send its choice back to this activity via sendmsg.
		Singleton.getInstance().setMessage(this);
		initValue();
	}
	
	private void initValue() {
		layoutOne = (LinearLayout) findViewById(R.id.register_layout_a);
		layoutTwo = (LinearLayout) findViewById(R.id.register_layout_b);
		layoutThree = (LinearLayout) findViewById(R.id.register_layout_c);
		
		ImageView btnReturn = (ImageView) findViewById(R.id.btn_return);
		btnReturn.setOnClickListener(myOnClickListener);
		//注册第1步控件
		txtPhoneNum = (TextView) findViewById(R.id.register_txt_phone_number);
		txtRadioPersonal = (TextView) findViewById(R.id.register_txt_radio_personal);
		txtRadioPersonal.setOnClickListener(myOnClickListener);
		txtRadioCompany = (TextView) findViewById(R.id.register_txt_radio_company);
		txtRadioCompany.setOnClickListener(myOnClickListener);
		Button btnGetCaptcha = (Button) findViewById(R.id.register_btn_get_captcha);
		btnGetCaptcha.setText("获取手机验证码");
		btnGetCaptcha.setOnClickListener(myOnClickListener);
		edtPhoneNum = (EditText) findViewById(R.id.register_edt_phone_number);
		Button btnNext = (Button) findViewById(R.id.register_btn_next);
		btnNext.setText("下一步");
		btnNext.setOnClickListener(myOnClickListener);
		edtCaptcha = (EditText) findViewById(R.id.register_edt_captcha);
		btnRegetCaptcha = (Button) findViewById(R.id.register_btn_reget_captcha);
		// The resend button starts enabled. A successful code request greys it out until the
		// countdown ends.
		btnRegetCaptcha.setTextColor(getResources().getColor(R.color.white));
		btnRegetCaptcha.setText("重新获取验证码");
		btnRegetCaptcha.setBackgroundResource(R.color.button_background_clicked_blue);
		btnRegetCaptcha.setClickable(true);
		btnRegetCaptcha.setEnabled(true);
		btnRegetCaptcha.setOnClickListener(myOnClickListener);
		//注册第3步控件
		Button btnSubmit = (Button) findViewById(R.id.register_btn_submit);
		btnSubmit.setText("完成");
		btnSubmit.setOnClickListener(myOnClickListener);
		edtPassword = (EditText) findViewById(R.id.register_edt_password);
		edtRePassword = (EditText) findViewById(R.id.register_edt_re_password);
		layoutCompanyInfo = (LinearLayout) findViewById(R.id.register_layout_company_info);
		edtCompanyName = (EditText) findViewById(R.id.register_edt_company_name);
		ckIsShouHuangjiang = (CheckBox) findViewById(R.id.register_ck_isShiHuangjiang);
		txtCompanyArea = (TextView) findViewById(R.id.register_txt_area);
		txtCompanyArea.setOnClickListener(myOnClickListener);
		txtCompanyAreaChecke = (TextView) findViewById(R.id.register_txt_area_checke);
		txtCompanyAreaChecke.setOnClickListener(myOnClickListener);
		imgCompanyLicense = (ImageView) findViewById(R.id.register_img_business_license);
		btnCompanyLicenseUpload = (TextView) findViewById(R.id.register_txt_business_license_upload);
		btnCompanyLicenseUpload.setOnClickListener(myOnClickListener);
	}

	/**
	 * Ends with RESULT_CANCELED. The listener's return case instead steps back a page before
	 * finishing.
	 */
	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			// 返回
			setResult(RESULT_CANCELED, null);
			this.finish();
			break;
		}
	}
	
	
	

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_return:
				// On pages 2 and 3 this goes back one page. On page 1 it finishes without setting
				// a result.
				if(nowLayout > 1){
					nowLayout--;
					changeLayout(nowLayout);
				}else{
					RegisterActivity.this.finish();
				}
				break;
			case R.id.register_txt_radio_personal:
				if(!isPersonal){
					txtRadioPersonal.setTextColor(getResources().getColor(R.color.button_background_blue));
					txtRadioCompany.setTextColor(getResources().getColor(R.color.register_txt_color));
					txtRadioPersonal.setBackgroundResource(R.drawable.register_radio_bg_checked);
					txtRadioCompany.setBackgroundResource(R.drawable.register_radio_bg);
					isPersonal = true;
				}
				break;
			case R.id.register_txt_radio_company:
				if(isPersonal){
					txtRadioCompany.setTextColor(getResources().getColor(R.color.button_background_blue));
					txtRadioPersonal.setTextColor(getResources().getColor(R.color.register_txt_color));
					txtRadioPersonal.setBackgroundResource(R.drawable.register_radio_bg);
					txtRadioCompany.setBackgroundResource(R.drawable.register_radio_bg_checked);
					isPersonal = false;
				}
				break;
			case R.id.register_btn_get_captcha://获取验证码
				getCaptcha();
				break;
			case R.id.register_btn_reget_captcha://获取验证码
				getCaptcha();
				break;
			case R.id.register_btn_next:
				// Any non-empty text moves to page three. An empty field shows the error dialog
				// and stays on page two.
				String captchaStr = edtCaptcha.getText().toString();
				if(!Utils.isEmpty(captchaStr)){
					captchaCode = captchaStr;					//服务器在注册时核对验证码
					nowLayout++;
					changeLayout(nowLayout);
				}else{
					tsdia = new TishiDialogButton(RegisterActivity.this, "验证码错误");
					tsdia.show();
				}
				break;
			case R.id.register_txt_area:
			case R.id.register_txt_area_checke:
				//地区选择PopuptWindow
				chioseWindow = new ChoiserPopwindow(RegisterActivity.this);
				chioseWindow.show(mContentView);
				break;
			case R.id.register_txt_business_license_upload:
				//照相
				initPhotographPopuptWindow();
				break;
			case R.id.register_btn_submit:
				registerSubmit();
				break;
			default:
				break;

			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Drops the queued countdown tick so the handler stops reposting and touching views once
		// the activity is gone.
		mHandler.removeMessages(1);						//停止倒计时
		super.onDestroy();
	}

	/**
	 * Message 1 is a countdown tick. Each tick above zero lowers seconds and reposts itself one
	 * second later. Starting from 60, the label reads 59 down to 0 over about 60 seconds, and the
	 * next tick restores the button.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				if (seconds <= 0) {
					// Clears any other tick still queued so the restored button stays restored.
					this.removeMessages(1);
					btnRegetCaptcha.setTextColor(getResources().getColor(R.color.white));
					btnRegetCaptcha.setText("重新获取验证码");
					btnRegetCaptcha.setBackgroundResource(R.color.button_background_clicked_blue);
					btnRegetCaptcha.setClickable(true);
					btnRegetCaptcha.setEnabled(true);
				} else {
					seconds--;
					btnRegetCaptcha.setText(" （" + seconds + "）秒后           重新获取验证码");
					this.sendEmptyMessageDelayed(1, 1000);
				}
			}
		}

	};
	/**
	 * PopuptWindos设置
	 */
	@SuppressWarnings("deprecation")
	private void initPhotographPopuptWindow() {
		// Sized to the full screen so the background layout can catch taps and dismiss the popup.
		View view = LayoutInflater.from(this).inflate(R.layout.popcarame, null);
		// 获取屏幕宽、高用来设置 PopuptWindow 的大小
		int screenWidth = getWindowManager().getDefaultDisplay()
				.getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay()
				.getHeight();
		popPhotographo = new PopupWindow(view, screenWidth, screenHeight);
		popPhotographo.setTouchable(true);
		popPhotographo.setOutsideTouchable(true);
		// 设置动画
		popPhotographo.setAnimationStyle(R.style.popuStyle);

		/************ 按钮设置 ********************/
		RelativeLayout popcaramelayout = (RelativeLayout) view
				.findViewById(R.id.popcaramelayout);
		Button zjcarame = (Button) view.findViewById(R.id.zjcarame);
		Button xcxz = (Button) view.findViewById(R.id.xcxz);
		Button qx = (Button) view.findViewById(R.id.qx);
		popcaramelayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popPhotographo.dismiss();
			}
		});
		// 照相
		zjcarame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to a fixed file, TFB/upload.jpeg, on external storage.
				// onActivityResult rebuilds the same path to read it, so the two must match.
				File uploadFileDir = new File(Environment.getExternalStorageDirectory(), "/TFB");
				if(!uploadFileDir.exists()){
					uploadFileDir.mkdirs();
				}
				Uri imageUri = Uri.fromFile(new File(uploadFileDir, "upload.jpeg"));
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(openCameraIntent,
						activity_result_camara_with_data);
			}
		});
		// 从相册选择照片
		xcxz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a gallery picker. The returned content URI is resolved to a file path in
				// onActivityResult.
				Intent openAlbumIntent = new Intent(Intent.ACTION_GET_CONTENT);
				openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(openAlbumIntent,
						activity_result_cropimage_with_data);
			}
		});
		// 取消
		qx.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popPhotographo.dismiss();
			}
		});
		popPhotographo.showAtLocation(view, Gravity.BOTTOM, 0, 0);
	}
	
	/**
	 * Hides all three pages, then shows the requested one, so any value outside 1 to 3 leaves
	 * every page hidden. The company block's visibility is recomputed from isPersonal each time
	 * page three is shown.
	 */
	private void changeLayout(int page){
		layoutOne.setVisibility(View.GONE);
		layoutTwo.setVisibility(View.GONE);
		layoutThree.setVisibility(View.GONE);
		switch(page){
		case 1:
			layoutOne.setVisibility(View.VISIBLE);
			break;
		case 2:
			layoutTwo.setVisibility(View.VISIBLE);
			break;
		case 3:
			if(isPersonal){
				layoutCompanyInfo.setVisibility(View.GONE);
			}else{
				layoutCompanyInfo.setVisibility(View.VISIBLE);
			}
			layoutThree.setVisibility(View.VISIBLE);
			break;
		}
	}	
	
	/**
	 * Asks the server for an SMS code, but only when Utils.isMobile accepts the number. Otherwise
	 * it shows a prompt. The countdown is reset and any running ticks are removed first, so a
	 * repeat request starts a fresh 60-second wait once the reply arrives.
	 */
	private void getCaptcha(){
		String phoneNum = edtPhoneNum.getText().toString();
		if (Utils.isMobile(phoneNum)) {
			seconds = 60;
			mHandler.removeMessages(1);
			String currentTime = System.currentTimeMillis() + "";
			Map<String, String> map = new HashMap<>();
			map.put("userCode", phoneNum);
			map.put("isPayPass", "0");
			map.put("timeStamps", currentTime);
			new GetCaptchaAsyncTask().execute(map);
			phoneNumberStr = phoneNum;
		} else {
			tsdia = new TishiDialogButton(RegisterActivity.this, "请输入手机号码");
			tsdia.show();
		}
	}
	
	/**
	 * Builds the registration payload, encodes it, and posts it together with an optional licence
	 * image. On success the activity finishes and returns the phone number and password to its
	 * caller.
	 */
	private void registerSubmit(){
		String password = edtPassword.getText().toString();
		String rePassword = edtRePassword.getText().toString();
		// An empty password or a mismatched confirmation shows a dialog, and nothing is sent.
		if(!Utils.isEmpty(password) && password.equals(rePassword)){
			passwordStr = password;
			boolean isChecked = ckIsShouHuangjiang.isChecked();
			Map<String, String> map = new HashMap<>();
			RequestParams params = new RequestParams();
			map.put("userCode", phoneNumberStr);
			// Only the md5 digest goes into the payload. The typed password is kept in passwordStr
			// so it can be returned to the caller.
			map.put("pwd", DefaultConfigs.md5(password));
			map.put("securityCode", captchaCode);
			if(!isPersonal){
				String company = edtCompanyName.getText().toString();
				map.put("name", company);
				map.put("province", areaId);
				map.put("area", areaId);
				map.put("type", "2");
				map.put("coco", isChecked ? "1" : "0");
				// If no photo was picked, imagePath is null and new File throws. The catch then
				// lets registration continue without the file part or the img key.
				try {
					picFile = new File(imagePath);
					// The multipart field is named after the phone number, and the img entry
					// carries that same name so the server can match them.
					params.addBodyParameter(phoneNumberStr, picFile, "image/jpeg");
				    map.put("img", phoneNumberStr);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}else{
				map.put("type", "1");
			}
			// The location held in MyApplication is attached to every registration, personal or
			// company.
			map.put("longitude", MyApplication.lng + "");
			map.put("latitude", MyApplication.lat + "");
			// The map is serialised to JSON and run through EncryptionUtils. The first character
			// of the result goes out as key and the rest as cipherText. For example, an encoded
			// "Xabc" is sent as key "X" and cipherText "abc".
			String data = JsonUtil.jsonmap(map);
			
			byte[] result = EncryptionUtils.encode(data.getBytes());  
			String str = new String(result);
			String key = str.substring(0, 1);
			String cipherText = str.substring(1);
			params.addQueryStringParameter("id", "A");
			params.addQueryStringParameter("key", key);
			params.addQueryStringParameter("cipherText", cipherText);
			HttpUtils http = new HttpUtils();

			// A POST carrying the encoded query parameters plus any file body.
			http.send(HttpRequest.HttpMethod.POST, DefaultConfigs.ServiceAddress + "pc/register.html",
					params, new RequestCallBack<Object>() {

						@Override
						public void onStart() {
							super.onStart();
							bldia.show();
			    			// The busy dialog cannot be dismissed while the request is in flight.
			    			bldia.setCancelable(false);
						}

						@Override
						public void onSuccess(ResponseInfo<Object> res) {
							bldia.dismiss();
							if(res == null){
								tsdia = new TishiDialogButton(RegisterActivity.this, "无法连接服务器");
								tsdia.show();
							}else{
								try {
									
									JSONObject json = new JSONObject(res.result.toString());
									int code = json.getInt("code");
									// On code 1, key and cipherText are joined and Base64-decoded
									// only for the log line. The caller receives result code 1
									// (RESULT_FIRST_USER) with the number and the plain password.
									if (code == 1) {
										String steuser = json.getString("key") + json.getString("cipherText");
										
										byte[] bs = Base64.decode(steuser, Base64.DEFAULT);
										String decstr = new String(bs);
										Log.i("tfb", " 用户注册-提交：result:" + decstr);
										Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_LONG).show();
										Intent intent = new Intent();
										intent.putExtra(DefaultConfigs.USER_PHONE_NUMBER, phoneNumberStr);
										intent.putExtra("password", passwordStr);
										RegisterActivity.this.setResult(1, intent);
										RegisterActivity.this.finish();
									} else if (code == 2) {
										tsdia = new TishiDialogButton(RegisterActivity.this, "操作超时");
										tsdia.show();

									} else if (5 == code) {
										tsdia = new TishiDialogButton(RegisterActivity.this, "验证码错误");
										tsdia.show();
									} else {
										tsdia = new TishiDialogButton(RegisterActivity.this, "code："
												+ code);
										tsdia.show();
									}
								} catch (Exception e) {
									tsdia = new TishiDialogButton(RegisterActivity.this, "Exception:" + e.getMessage());
									tsdia.show();
									e.printStackTrace();
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							bldia.dismiss();
							tsdia = new TishiDialogButton(RegisterActivity.this, "无法连接服务器");
							tsdia.show();
						}

					});
		}else{
			tsdia = new TishiDialogButton(RegisterActivity.this, "确认密码必须和密码一致");
			tsdia.show();
		}
	}
	

	/**
	 * 请求获取短信验证码AsyncTask
	 * 
	 */
	private class GetCaptchaAsyncTask extends
			AsyncTask<Map<String, String>, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bldia.show();
		}

		@Override
		protected String doInBackground(Map<String, String>... params) {
			String result = null;
			try {
				result = HttpUtil.sendPostMapData(DefaultConfigs.ServiceAddress + "pc/authcode.html",
						DefaultConfigs.get(params[0]));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bldia.dismiss();
			if(result == null){
				tsdia = new TishiDialogButton(RegisterActivity.this, "无法连接服务器");
				tsdia.show();
			}else{
				try {
					JSONObject json = new JSONObject(result);
					int code = json.getInt("code");
					// Code 1 advances the page only from page 1, so a resend from page 2 stays on
					// page 2.
					if (code == 1) {
						String steuser = json.getString("key") + json.getString("cipherText");
						byte[] bs = Base64.decode(steuser, Base64.DEFAULT);
						String decstr = new String(bs);
						// 验证码只以短信发到手机，结果中没有验证码
						Log.i("tfb", " 用户注册-手机验证码：result received");
						// Parsing here sends a decoded body that is not JSON to the catch before
						// the page changes.
						JSONObject obj = new JSONObject(decstr);
						if(nowLayout == 1)
						{
							nowLayout++;
							changeLayout(nowLayout);
						}
						// Masks the middle of the number. For example, "13812345678" is shown as
						// "138****5678", keeping the first three characters and everything from
						// index 7.
						txtPhoneNum.setText("验证码已发送到："
								+ phoneNumberStr.substring(0, 3) + "****"
								+ phoneNumberStr.substring(7));
						btnRegetCaptcha.setTextColor(getResources().getColor(R.color.black_txt));
						btnRegetCaptcha.setBackgroundResource(R.color.rectangle_border);
						btnRegetCaptcha.setClickable(false);
						btnRegetCaptcha.setEnabled(false);
						// Starts the countdown, with the resend button disabled until it reaches
						// zero.
						mHandler.sendEmptyMessage(1);
					} else if (code == 0) {
						btnRegetCaptcha.setBackgroundResource(R.drawable.button_background);
						btnRegetCaptcha.setEnabled(true);
					} else if (3 == code || 4 == code) {
						tsdia = new TishiDialogButton(RegisterActivity.this, "手机号已注册，请登录");
						tsdia.show();
					} else {
						tsdia = new TishiDialogButton(RegisterActivity.this, "错误：" + code);
						tsdia.show();
					}
				} catch (Exception e) {
					tsdia = new TishiDialogButton(RegisterActivity.this, "异常：" + e.getMessage());
					tsdia.show();
				}
				
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Closes the photo chooser before handling either result.
		popPhotographo.dismiss();
		switch (requestCode) {
		case activity_result_camara_with_data: // 照相
			if (resultCode != RESULT_OK) {		// 取消拍照
				break;
			}
			// Rebuilds the file path given to the camera as EXTRA_OUTPUT, because the camera
			// returns no path itself.
			imagePath = Environment.getExternalStorageDirectory()
			+ "/TFB/upload.jpeg";
			imgCompanyLicense.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			break;
		case activity_result_cropimage_with_data: // 从相册选择照片
			// 取消选择时没有返回数据
			if (data == null || data.getData() == null) {
				break;
			}
			Uri selectedImage = data.getData();
			// Looks up the file path in the MediaStore DATA column. If the cursor is empty or
			// lacks the column, imagePath keeps its earlier value.
			String[] filePathColumns = { MediaStore.Images.Media.DATA };
			Cursor c = this.getContentResolver().query(selectedImage,
					filePathColumns, null, null, null);
			if (c == null) {		// 没有可读的图片路径
				break;
			}
			try {
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				if (c.moveToFirst() && columnIndex >= 0) {
					imagePath = c.getString(columnIndex);
				}
			} finally {
				// The cursor is closed even if reading the column throws.
				c.close();
			}
			imgCompanyLicense.setImageBitmap(BitmapFactory.decodeFile(imagePath));  
			break;
		default:
			break;

		}
	}

	@Override
	public void sendmsg(String... tex) {
		if ("1".equals(tex[0])) {
			areaId = tex[1] + " " + tex[2];
			txtCompanyArea.setText(tex[1] + " " + tex[2]);
		} 
	}
}
