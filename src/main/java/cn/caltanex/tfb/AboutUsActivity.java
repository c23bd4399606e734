/*
 * Builds the about screen once in onCreate; the only button onAction handles, btn_return, closes
 * it.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Static about page: the app name and the installed version.
 */
public class AboutUsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us_activity);
		TextView txtVersion = (TextView) findViewById(R.id.about_us_txt_version);
		// The label is the app name, a space, then whatever UpdateActivity.getAppVersion returns
		// for this context.
		txtVersion.setText(getString(R.string.app_name) + " " + UpdateActivity.getAppVersion(this));
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}
}
