/*
 * Runs a form for publishing a product for sale: it collects text fields, an area, a
 * classification, a unit and up to six images, then posts everything to the server. Images come
 * from the camera (request 2) or a picker activity (request 1). Each image path is copied and
 * recompressed on an impathyasuo worker thread, which posts the new path to handler; handler
 * appends it to listimguser and shows it in the next ImageView slot. listimguser is the shared
 * state that the click checks, the image viewer round trip (request 3), releaseSubmit and
 * resetValue all read or replace. Area, classification and unit choices arrive through sendmsg
 * after onResume registers this fragment with Singleton.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.dialog.BlockDialog;
import cn.torvozo.dialog.ChoiseUnit;
import cn.torvozo.dialog.ChoiserPopwindow;
import cn.torvozo.dialog.ChoisetyePopwindow;
import cn.torvozo.dialog.TishiDialogButton;
import cn.torvozo.listener.MessageSerober;
import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.Bimp;
import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.EncryptionUtils;
import cn.torvozo.utlis.FileUtils;
import cn.torvozo.utlis.JsonUtil;
import cn.torvozo.utlis.SharedPreferencesUtil;
import cn.torvozo.utlis.Utils;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PostFm extends Fragment implements MessageSerober {
	private View view;
	private PopupWindow popClassificationChoose;
	private EditText edtProductName;
	private EditText edtPrice;
	private EditText edtNumber;
	private EditText edtDescribe;
	private EditText edtAddress;
	private EditText edtContacts;
	private EditText edtPhoneNum;
	private PopupWindow popPhotographo;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ImageView img5;
	private ImageView img6;

	/**
	 * Sent as the "unit" field when no unit has been picked; only sendmsg code "5" replaces it.
	 */
	private String unitStr = "吨";
	// 保存到sd路径
	private String caramepath = "";
	/**
	 * Local paths of the compressed image copies in slot order, so index i is shown in
	 * getimgeview(i + 1). It is capped at six by handler and the photograph click check, and is
	 * replaced as a whole when the viewer returns with request 3.
	 */
	List<String> listimguser = new ArrayList<String>();
	// 选择发布分类
	private String classificationId;
	/**
	 * Kept so the classification popup can reopen on the last choice; only sendmsg code "4" sets
	 * these.
	 */
	private String classificationParent;
	private String classificationChild;
	/**
	 * Holds the two area names from sendmsg code "1" joined by a space, and is sent unchanged as
	 * the "area" field.
	 */
	private String areaId;
	private ChoiserPopwindow chioseWindow;
	private ChoisetyePopwindow choiseTypePop;
	private ChoiseUnit choiseUnit;
	private TextView txtClassification;
	private TextView txtChooseArea;
	private TextView txtUnit;
	private BlockDialog bldia;
	/**
	 * Created in init and shared by every showimg call, so it must exist before any image is
	 * shown.
	 */
	private BitmapUtils bitmapUtils = null;
	/**
	 * Reused for every image; showimg sets its format and size cap again on each call.
	 */
	private BitmapDisplayConfig bigPicDisplayConfig;
	/**
	 * Kept and reused so a new message replaces the text of the showing toast instead of queueing
	 * another one.
	 */
	private Toast toast;
	private TishiDialogButton tsdia;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.release_product, container, false);
		// The blocking dialog is shown while the submit upload runs and is dismissed by both HTTP
		// callbacks.
		bldia = new BlockDialog(getActivity());
		init(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("tfb", " postFm -- onResume --");
		// The login check and the contact prefill run only when MainActivity.nownumber equals 3;
		// otherwise only the Singleton registration below happens.
		if (MainActivity.nownumber == 3) {
			// 判断是否登录
			String token = SharedPreferencesUtil.getString(getActivity(),
					DefaultConfigs.USER_TOKEN, null);
			if (token == null) {
				// 立即登录
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				// onActivityResult handles no request 12, so returning from login only resumes
				// this fragment, and onResume then runs this check again.
				startActivityForResult(intent, 12);
			} else {
				String phone = SharedPreferencesUtil.getString(getActivity(),
						DefaultConfigs.USER_PHONE_NUMBER, null);
				String name = SharedPreferencesUtil.getString(getActivity(),
						DefaultConfigs.USER_NAME, null);
				// Name and phone are reloaded from saved preferences on each such resume, so edits
				// to these two fields are replaced whenever the fragment resumes.
				edtContacts.setText(name);
				edtPhoneNum.setText(phone);
			}
		}
		// Re-registers on every resume, so sendmsg calls from the choice popups reach this
		// instance.
		Singleton.getInstance().setMessage(this);
	}

	private void init(View view) {
		// These two must be created before any image arrives, because showimg uses both.
		bitmapUtils = new BitmapUtils(getActivity());
		bigPicDisplayConfig = new BitmapDisplayConfig();
		TextView btnToBuy = (TextView) view.findViewById(R.id.release_to_buy);
		btnToBuy.setOnClickListener(mOnclickListener);
		Button btnSubmit = (Button) view.findViewById(R.id.release_btn_submit);
		btnSubmit.setText("发布");
		btnSubmit.setOnClickListener(mOnclickListener);
		// 分类专区
		txtClassification = (TextView) view.findViewById(R.id.release_txt_classification);
		txtClassification.setOnClickListener(mOnclickListener);
		TextView txtClassificationCheck = (TextView) view.findViewById(R.id.release_txt_classification_checke);
		txtClassificationCheck.setOnClickListener(mOnclickListener);
		txtChooseArea = (TextView) view.findViewById(R.id.release_txt_area);
		txtChooseArea.setOnClickListener(mOnclickListener);
		TextView txtChooseAreaChecke = (TextView) view.findViewById(R.id.release_txt_area_checke);
		txtChooseAreaChecke.setOnClickListener(mOnclickListener);
		// 产品名称
		edtProductName = (EditText) view.findViewById(R.id.release_edt_product_name);
		// 单价
		edtPrice = (EditText) view.findViewById(R.id.release_edt_price);
		// 数量
		edtNumber = (EditText) view.findViewById(R.id.release_edt_number);
		// 描述
		edtDescribe = (EditText) view.findViewById(R.id.release_edt_describe);
		// 所在地
		edtAddress = (EditText) view.findViewById(R.id.release_edt_address);
		// 联系人
		edtContacts = (EditText) view.findViewById(R.id.release_edt_contacts);
		// 联系人电话
		edtPhoneNum = (EditText) view.findViewById(R.id.release_edt_phonenum);
		// 单位
		txtUnit = (TextView) view.findViewById(R.id.release_txt_unit);
		txtUnit.setOnClickListener(mOnclickListener);
		// 照相机
		ImageView imgPhotograph = (ImageView) view.findViewById(R.id.release_img_photograph);
		imgPhotograph.setOnClickListener(mOnclickListener);
		// 图片
		img1 = (ImageView) view.findViewById(R.id.img1);
		img2 = (ImageView) view.findViewById(R.id.img2);
		img3 = (ImageView) view.findViewById(R.id.img3);
		img4 = (ImageView) view.findViewById(R.id.img4);
		img5 = (ImageView) view.findViewById(R.id.img5);
		img6 = (ImageView) view.findViewById(R.id.img6);
	}

	/**
	 * Shared by every clickable view in the form and by each filled image slot; it dispatches on
	 * the view id.
	 */
	private OnClickListener mOnclickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.release_to_buy:
				// 去采购
				Intent intent = new Intent(getActivity(), WantToBuyActivity.class);
				startActivity(intent);
				break;
			case R.id.release_img_photograph:
				// 添加照片
				hideInput();
				// Checks the count before opening the popup; handler checks again, because one
				// batch from the picker can add several images.
				if (listimguser != null && listimguser.size() >= 6) {
					showToast("最多只能传6张图片");
				} else {
					initPhotographPopuptWindow();
				}
				break;
			case R.id.release_txt_area_checke:
			case R.id.release_txt_area:// 选择地区
				hideInput();
				// A new popup is built for each tap, and the chosen area comes back through
				// sendmsg code "1".
				chioseWindow = new ChoiserPopwindow(getActivity());
				chioseWindow.show(view);
				break;
			case R.id.release_txt_classification:
			case R.id.release_txt_classification_checke:
				// 选择分类
				hideInput();
				choiseTypePop = new ChoisetyePopwindow(getActivity());
				// Once a classification has been chosen, the popup opens on the stored parent and
				// child; the result arrives through sendmsg code "4".
				if (classificationParent != null) {
					choiseTypePop.show(view, classificationParent, classificationChild);
				} else {
					choiseTypePop.show(view);
				}
				break;
			case R.id.release_txt_unit:
				// 选择单位
				hideInput();
				// The chosen unit comes back through sendmsg code "5".
				choiseUnit = new ChoiseUnit(getActivity());
				choiseUnit.show(view);
				break;
			case R.id.release_btn_submit:
				// 提交
				releaseSubmit();
				break;
			case R.id.img1:// 图片1
				Intent intentimg1 = new Intent(getActivity(), ImagePagerActivity.class);
				// Each slot passes the whole list plus its own 0-based position; the viewer can
				// return an edited list with result code 3, which onActivityResult applies.
				intentimg1.putExtra("listimguser", (Serializable) listimguser);
				intentimg1.putExtra("pagerPosition", 0);
				startActivityForResult(intentimg1, 3);
				break;
			case R.id.img2:// 图片2
				Intent intentimg2 = new Intent(getActivity(), ImagePagerActivity.class);
				intentimg2.putExtra("listimguser", (Serializable) listimguser);
				intentimg2.putExtra("pagerPosition", 1);
				startActivityForResult(intentimg2, 3);
				break;
			case R.id.img3:// 图片3
				Intent intentimg3 = new Intent(getActivity(), ImagePagerActivity.class);
				intentimg3.putExtra("listimguser", (Serializable) listimguser);
				intentimg3.putExtra("pagerPosition", 2);
				startActivityForResult(intentimg3, 3);
				break;
			case R.id.img4:// 图片4
				Intent intentimg4 = new Intent(getActivity(), ImagePagerActivity.class);
				intentimg4.putExtra("listimguser", (Serializable) listimguser);
				intentimg4.putExtra("pagerPosition", 3);
				startActivityForResult(intentimg4, 3);
				break;
			case R.id.img5:// 图片5
				Intent intentimg5 = new Intent(getActivity(), ImagePagerActivity.class);
				intentimg5.putExtra("listimguser", (Serializable) listimguser);
				intentimg5.putExtra("pagerPosition", 4);
				startActivityForResult(intentimg5, 3);
				break;
			case R.id.img6:// 图片6
				Intent intentimg6 = new Intent(getActivity(), ImagePagerActivity.class);
				intentimg6.putExtra("listimguser", (Serializable) listimguser);
				intentimg6.putExtra("pagerPosition", 5);
				startActivityForResult(intentimg6, 3);
				break;
			case R.id.pop_caramelayout:
				popClassificationChoose.dismiss();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Receives each compressed path posted by impathyasuo; the worker only sends messages, and all
	 * list and view changes are made here. Example: with two images stored, adding a third makes
	 * the size 3, so getimgeview(3) returns img3.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// With five images stored and two picked, the first fills img6 and the second is
			// dropped with the limit toast.
			if (listimguser.size() < 6) {
				listimguser.add(msg.obj.toString());
				ImageView img = getimgeview(listimguser.size());
				showimg(msg.obj.toString(), img);
				// Only filled slots become clickable, so tapping one opens the viewer at that
				// slot's position.
				img.setOnClickListener(mOnclickListener);
			} else {
				showToast("最多只能传6张图片");
			}
		};
	};

	/**
	 * Called after a successful publish; contacts, phone, unit and the stored classification names
	 * keep their values.
	 */
	private void resetValue() {
		txtClassification.setText("");
		txtChooseArea.setText("");
		// The chained assignment clears both ids, so the next submit sends null for them unless
		// the user picks again.
		classificationId = areaId = null;
		edtProductName.setText("");
		edtPrice.setText("");
		edtNumber.setText("");
		edtDescribe.setText("");
		edtAddress.setText("");
		listimguser.clear();
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		img3.setVisibility(View.GONE);
		img4.setVisibility(View.GONE);
		img5.setVisibility(View.GONE);
		img6.setVisibility(View.GONE);
	}

	/***
	 * 选择照片
	 */
	private void initPhotographPopuptWindow() {
		// The popup covers the whole screen, so a tap on the outer popcaramelayout outside the
		// three buttons dismisses it.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.popcarame, null);
		int mScreenWidth = getActivity().getWindowManager().getDefaultDisplay()
				.getWidth();
		int mScreenHeight = getActivity().getWindowManager().getDefaultDisplay()
				.getHeight();
		popPhotographo = new PopupWindow(view, mScreenWidth, mScreenHeight);
		// 设置popupWindow可触摸
		popPhotographo.setTouchable(true);
		popPhotographo.setOutsideTouchable(true);
		// 设置PopupWindow的动画
		popPhotographo.setAnimationStyle(R.style.popuStyle);
		RelativeLayout popcaramelayout = (RelativeLayout) view
				.findViewById(R.id.popcaramelayout);
		Button zjcarame = (Button) view.findViewById(R.id.zjcarame);
		Button xcxz = (Button) view.findViewById(R.id.xcxz);
		Button qx = (Button) view.findViewById(R.id.qx);
		// 整体布局监听
		popcaramelayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popPhotographo.dismiss();
			}
		});
		// 拍照
		zjcarame.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A millisecond timestamp names the file. The path is kept in caramepath because
				// request 2 in onActivityResult reads it from there rather than from the result
				// intent.
				File file = new File(FileUtils.SDPATH, System.currentTimeMillis() + ".JPEG");
				caramepath = file.getPath();
				Uri imageUri = Uri.fromFile(file);
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				// 将拍照结果保存至file的Uri中
				startActivityForResult(openCameraIntent, 2);
				popPhotographo.dismiss();
			}
		});
		// 相册选择
		xcxz.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), MainPicActivity.class);
				// The picker receives the current count; it is expected to return result code 1
				// with a "listimg" extra.
				intent.putExtra("nowpicnumner", listimguser.size());
				startActivityForResult(intent, 1);
			}
		});
		qx.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				popPhotographo.dismiss();
			}
		});
		// This handler does not dismiss the popup; onActivityResult dismisses it when the picker
		// returns.
		popPhotographo.showAtLocation(view, Gravity.BOTTOM, 0, 0);// 设置layout在popPhotographo中位置
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("tfb", " PostFm -- onActivityResult --");
		// The picker reports success with result code 1, while the camera uses RESULT_OK; both
		// hand their paths to a new worker thread.
		if (requestCode == 1 && resultCode == 1) {
			popPhotographo.dismiss();
			List<String> listimg = (List<String>) data.getSerializableExtra("listimg");
			impathyasuo it = new impathyasuo(listimg);
			it.start();
		} else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// 拍照
			popPhotographo.dismiss();
			List<String> listimg = new ArrayList<String>();
			listimg.add(caramepath);
			impathyasuo it = new impathyasuo(listimg);
			it.start();
		} else if (requestCode == 3 && resultCode == 3) {
			// The viewer's list replaces the stored one. All slots are hidden and then refilled
			// from slot 1, so removals leave no gaps: four images with one removed show in img1 to
			// img3, and img4 stays hidden.
			listimguser = data.getStringArrayListExtra("listimguser");
			hiddimg();
			for (int i = 0; i < listimguser.size(); i++) {
				showimg(listimguser.get(i), getimgeview(i + 1));
			}
		}
	}

	/**
	 * Hides all six slots, so the caller can redraw only as many as the list holds.
	 */
	private void hiddimg() {
		img1.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		img3.setVisibility(View.GONE);
		img4.setVisibility(View.GONE);
		img5.setVisibility(View.GONE);
		img6.setVisibility(View.GONE);
	}

	/**
	 * Maps a 1-based slot number to its view; any number outside 1 to 6 falls back to img1.
	 */
	private ImageView getimgeview(int i) {
		ImageView img;
		switch (i) {
		case 1:
			img = img1;
			break;
		case 2:
			img = img2;
			break;
		case 3:
			img = img3;
			break;
		case 4:
			img = img4;
			break;
		case 5:
			img = img5;
			break;
		case 6:
			img = img6;
			break;
		default:
			img = img1;
			break;
		}
		return img;
	}

	/**
	 * 在imageview上显示图片
	 * @param imgstr
	 * @param img
	 */
	private void showimg(String imgstr, ImageView img) {
		img.setVisibility(View.VISIBLE);
		// RGB_565 stores 2 bytes per pixel instead of 4, and the size cap keeps each decoded
		// bitmap no larger than the screen.
		bigPicDisplayConfig.setBitmapConfig(Bitmap.Config.RGB_565);
		bigPicDisplayConfig.setBitmapMaxSize(BitmapCommonUtils.getScreenSize(getActivity()));
		BitmapLoadCallBack<ImageView> callback = new SimpleBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadStarted(ImageView container, String uri, BitmapDisplayConfig config) {
				super.onLoadStarted(container, uri, config);
			}
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap,
					BitmapDisplayConfig config, BitmapLoadFrom from) {
				super.onLoadCompleted(container, uri, bitmap, config, from);
				// The bitmap is set as the background and the foreground image is cleared, so the
				// loaded picture fills the view as its background.
				Drawable drawable = new BitmapDrawable(bitmap);
				container.setImageBitmap(null);
				container.setBackgroundDrawable(drawable);
			}
		};
		bitmapUtils.display(img, imgstr, bigPicDisplayConfig, callback);
	}
	
	/**
	 * Runs the copy and compress work for one batch of paths off the main thread and reports each
	 * result to handler in input order.
	 */
	private class impathyasuo extends Thread {
		private List<String> listimg;

		public impathyasuo(List<String> listimg) {
			super();
			this.listimg = listimg;
		}

		@Override
		public void run() {
			super.run();
			for (int i = 0; i < listimg.size(); i++) {
				String imgpath = listimg.get(i);
				FileOutputStream out = null;
				String path = "";
				try {
					// 保存文件
					File f = new File(FileUtils.SDPATH);
					// Creates the cache folder on first use; mkdir creates only the last level of
					// the path.
					if (!f.exists()) {
						f.mkdir();
					}
					String filename = System.currentTimeMillis() + "";
					// 复制文件
					path = FileUtils.SDPATH + "/" + filename + ".JPEG";
					// The source image is copied first, so the picked or captured original is
					// never rewritten; only the copy is resized and recompressed.
					Bimp.copyFile(imgpath, path);
					// 压缩图片
					Bitmap bit = Bimp.revitionImageSize(path);
					out = new FileOutputStream(path);
					// JPEG quality 10 out of 100 overwrites the copy with a heavily compressed
					// version to keep uploads small.
					bit.compress(Bitmap.CompressFormat.JPEG, 10, out);
					FileUtils.saveBitmap(bit, filename);
				} catch (IOException e) {
					e.printStackTrace();
					// The finally block still closes the stream before the loop moves on, and no
					// message is sent for this path.
					continue; // 复制或压缩失败的图片不加入
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				// One message is posted per input path whose copy and compress step succeeded, so
				// images reach the slots in the order they were chosen.
				Message msg = new Message();
				msg.obj = path;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * 发布
	 */
	private void releaseSubmit() {
		// Checks run in order: required fields, then at least one image, then the phone format;
		// the request is built only when all three pass.
		String productName = edtProductName.getText().toString();
		String price = edtPrice.getText().toString();
		String number = edtNumber.getText().toString();
		String describe = edtDescribe.getText().toString();
		String address = edtAddress.getText().toString();
		String contacts = edtContacts.getText().toString();
		String phoneNum = edtPhoneNum.getText().toString();
		String txtUnitvalue = txtUnit.getText().toString();
		
		// Description, address, area and classification are not checked here, so the area and type
		// fields can be null in the map.
		if (Utils.isEmpty(productName) || Utils.isEmpty(price)
				|| Utils.isEmpty(number) || Utils.isEmpty(contacts)
				|| Utils.isEmpty(phoneNum)) {// address地址可为空
			tsdia = new TishiDialogButton(getActivity(), "请将信息填写完整");
			tsdia.show();
		} else if (listimguser.size() <= 0) {
			tsdia = new TishiDialogButton(getActivity(), "至少有一张图片");
			tsdia.show();
		} else if (!Utils.isMobile(phoneNum)) {
			tsdia = new TishiDialogButton(getActivity(), "请输入正确的电话号码");
			tsdia.show();
		} else {
			String token = SharedPreferencesUtil.getString(getActivity(),
					DefaultConfigs.USER_TOKEN, null);
			String userId = SharedPreferencesUtil.getString(getActivity(),
					DefaultConfigs.USER_ID, null);
			// 文字参数
			Map<String, String> json = new HashMap<String, String>();
			json.put("token", token);
			json.put("userId", userId);
			json.put("name", productName);
			json.put("description", describe);
			json.put("area", areaId);
			json.put("address", address);
			// Concatenation with an empty string sends whatever MyApplication holds in text form.
			json.put("longitude", MyApplication.lng + "");
			json.put("latitude", MyApplication.lat + "");
			json.put("type", classificationId);
			json.put("salePrice", price);
			json.put("amount", number);
			json.put("unit", unitStr);
			json.put("contact", contacts);
			json.put("phoneNumber", phoneNum);
			json.put("payFlag", "2");

			// 图片参数
			RequestParams map = new RequestParams();
			try {
				String strfile = "";
				// The loop names the file parts img0 to imgN and joins the names with commas:
				// three images give "img0,img1,img2", which goes into the "img" field so the
				// server can find each part.
				for (int i = 0; i < listimguser.size(); i++) {
					File file = new File(listimguser.get(i));
					map.addBodyParameter("img" + i, file, "image/jpeg");
					if (i == listimguser.size() - 1) {
						strfile += "img" + i;
					} else {
						strfile += "img" + i + ",";
					}
				}
				json.put("img", strfile);
			} catch (Exception e) {
				e.printStackTrace();// 记录异常
			}
			// The JSON string is encoded and the result is split: the first character is sent as
			// "key" and the rest as "cipherText"; an empty encoded result would make substring
			// throw.
			String data = JsonUtil.jsonmap(json);
			byte[] result = EncryptionUtils.encode(data.getBytes());
			String str = new String(result);
			String key = str.substring(0, 1);
			String cipherText = str.substring(1);
			// The encoded fields travel as query parameters, while the image files go in the
			// multipart body of the same POST.
			map.addQueryStringParameter("id", "A");
			map.addQueryStringParameter("key", key);
			map.addQueryStringParameter("cipherText", cipherText);
			HttpUtils http = new HttpUtils();
			http.send(HttpRequest.HttpMethod.POST, DefaultConfigs.ServiceAddress
					+ "sell/publishproduct.html", map, new RequestCallBack<Object>() {

				@Override
				public void onStart() {
					super.onStart();
					// Made non-cancelable so the user cannot leave the dialog before a callback
					// dismisses it.
					bldia.show();
					bldia.setCancelable(false);
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					bldia.dismiss();
					tsdia = new TishiDialogButton(getActivity(), "无法连接服务器");
					tsdia.show();
				}

				@Override
				public void onSuccess(ResponseInfo<Object> res) {
					bldia.dismiss();
					if (res == null) {
						tsdia = new TishiDialogButton(getActivity(), "无法连接服务器");
						tsdia.show();
					} else {
						Object obje = res.result;
						try {
							JSONObject json = new JSONObject(obje.toString());
							// The server reply is JSON with an integer "code": 1 means published,
							// 3 leads to the login screen, 2 shows a processing error, and any
							// other value shows a publish failure.
							int code = json.getInt("code");
							if (code == 1) {
								// 删除缓存
								FileUtils.deleteDir();
								showToast("发布成功");
								// 跳转到推荐企业
								Intent intent = new Intent(getActivity(),
										RecommendedBusinessActivity.class);
								startActivity(intent);
								resetValue();
							} else if (code == 3) {
								// 重新登录
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								startActivity(intent);
							} else if (code == 2) {
								tsdia = new TishiDialogButton(getActivity(), "系统处理异常");
								tsdia.show();
							} else if (code == 3) {
								// 重新登录
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								startActivity(intent);
							} else {
								tsdia = new TishiDialogButton(getActivity(), "发布失败");
								tsdia.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							tsdia = new TishiDialogButton(getActivity(), "异常："
									+ e.getMessage());
							tsdia.show();
						}
					}
				}
			});
		}
	}

	/**
	 * 隐藏输入法
	 */
	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the fragment's root view token, so it works no matter which field has focus.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 隐藏键盘
	}

	/** 删除缓存的文件 **/
	private void deletefilename() {
		// Deletes everything under FileUtils.SDPATH, where the worker thread and the camera write
		// their files.
		FileUtils.delAllFile(FileUtils.SDPATH);
	}

	@Override
	public void sendmsg(String... tex) {
		// The first element selects the kind of choice. "1" gives two area names in elements 1 and
		// 2. "4" gives the parent in element 1 and the child in element 3, with the id in element
		// 4, or in element 2 when element 4 is empty. "5" gives the unit in element 1. Callers
		// must pass at least that many elements.
		if ("1".equals(tex[0])) {
			areaId = tex[1] + " " + tex[2];
			txtChooseArea.setText(tex[1] + " " + tex[2]);
		} else if ("4".equals(tex[0])) {
			classificationId = tex[4];
			if (classificationId == null || "".equals(classificationId)) {
				classificationId = tex[2];
			}
			classificationParent = tex[1];
			classificationChild = tex[3];
			txtClassification.setText(classificationParent + " "
					+ classificationChild);
		} else if ("5".equals(tex[0])) {
			unitStr = tex[1];
			txtUnit.setText(unitStr + " 〉");
		}
	}

	private void showToast(String text) {
		// The toast is created once and then only its text changes, so rapid messages reuse the
		// same toast.
		if (toast == null) {
			toast = Toast.makeText(getActivity(), text, 3000);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
