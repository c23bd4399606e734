/*
 * Reads four stored values once in onCreate and fills the labels; nothing refreshes them later.
 * The head image is loaded from DefaultConfigs.FileAddress with the stored value appended when one
 * exists, and otherwise the bundled tx drawable is shown.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torvozo.utlis.DefaultConfigs;
import cn.torvozo.utlis.SharedPreferencesUtil;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.SimpleBitmapLoadCallBack;

/**
 * Shows the signed-in user's name, phone, type and head image as stored at login.
 */
public class PersonInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_info_activity);
		// Each key falls back to "", so an absent value leaves only the label prefix, such as
		// "用户名：".
		String name = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_NAME, "");
		String phone = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_PHONE_NUMBER, "");
		String type = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_TYPE, "");
		String headImg = SharedPreferencesUtil.getString(this, DefaultConfigs.USER_HEAD_IMG, "");
		((TextView) findViewById(R.id.person_info_txt_name)).setText("用户名：" + name);
		((TextView) findViewById(R.id.person_info_txt_phone)).setText("手机号：" + phone);
		// USER_TYPE holds the UserInfo.UserType name: personal or company.
		String typeText = "personal".equals(type) ? "个人" : "company".equals(type) ? "企业" : "";
		((TextView) findViewById(R.id.person_info_txt_type)).setText("用户类型：" + typeText);
		ImageView imgHead = (ImageView) findViewById(R.id.person_info_img_head);
		// "" means no head image was saved, since that is the default passed to getString above.
		if (!"".equals(headImg)) {
			new BitmapUtils(this).display(imgHead, DefaultConfigs.FileAddress + headImg, new BitmapDisplayConfig(),
					new SimpleBitmapLoadCallBack<ImageView>());
		} else {
			imgHead.setImageResource(R.drawable.tx);
		}
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}
}
