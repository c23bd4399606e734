/*
 * Shows the settings screen, where rows open screens for the phone number, password, pay password,
 * personal info, feedback and about pages, and the update row starts CheckServices instead.
 * initValue attaches one shared listener to all seven rows, and onAction finishes the screen for
 * the back button.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.torvozo.services.CheckServices;

public class SetActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		initValue();
	}

	private void initValue() {
		// Each row must exist in R.layout.set; a missing id makes findViewById return null, and
		// the next line then throws.
		TextView txtUpdatePhone = (TextView) findViewById(R.id.set_txt_update_mobile_num);
		txtUpdatePhone.setOnClickListener(mOnClickListener);
		TextView txtUpdatePassword = (TextView) findViewById(R.id.set_txt_update_password);
		txtUpdatePassword.setOnClickListener(mOnClickListener);
		TextView txtPayPasswordManage = (TextView) findViewById(R.id.set_txt_pay_password_manage);
		txtPayPasswordManage.setOnClickListener(mOnClickListener);
		TextView txtPersonalInfo = (TextView) findViewById(R.id.set_txt_personal_formation);
		txtPersonalInfo.setOnClickListener(mOnClickListener);

		TextView txtCheckeUpdate = (TextView) findViewById(R.id.set_txt_checke_update);
		txtCheckeUpdate.setOnClickListener(mOnClickListener);
		TextView txtFeedback = (TextView) findViewById(R.id.set_txt_user_feedback);
		txtFeedback.setOnClickListener(mOnClickListener);
		TextView txtAbout = (TextView) findViewById(R.id.set_txt_about);
		txtAbout.setOnClickListener(mOnClickListener);
	}

	/**
	 * One listener is shared by all rows and dispatches on view id. set_txt_checke_update starts
	 * the update check that MainActivity starts, so intent stays null for it.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {

			case R.id.set_txt_update_mobile_num:
				intent = new Intent(SetActivity.this,
						UpdatePhoneActivity.class);
				break;
			case R.id.set_txt_update_password:
				intent = new Intent(SetActivity.this,
						UpdatePasswordActivity.class);
				break;
			case R.id.set_txt_pay_password_manage:
				intent = new Intent(SetActivity.this,
						PayPasswordManageActivity.class);
				break;
			case R.id.set_txt_personal_formation:
				intent = new Intent(SetActivity.this, PersonInfoActivity.class);
				break;
			case R.id.set_txt_user_feedback:
				intent = new Intent(SetActivity.this,
						UserFeedbackActivity.class);
				break;
			case R.id.set_txt_about:
				intent = new Intent(SetActivity.this, AboutUsActivity.class);
				break;
			case R.id.set_txt_checke_update:
				// This row starts a service, not an activity; each tap issues a fresh startService
				// call.
				startService(new Intent(SetActivity.this, CheckServices.class));
				break;
			}
			// Ids not listed in the switch also leave intent null, so nothing is started for them.
			if (intent != null) {
				startActivity(intent);
			}
		}
	};

	/**
	 * Handles only btn_return; any other id is ignored. Nothing in this class registers it.
	 */
	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:// 后退
			finish();
			break;
		}
	}
}
