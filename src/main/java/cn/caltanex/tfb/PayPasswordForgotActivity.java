/*
 * Shows the forgotten-payment-password layout; its only handled action is the return button, which
 * closes the screen.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class PayPasswordForgotActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_password_forgot);
    }

    public void onAction(View v){
		switch (v.getId()) {
		case R.id.btn_return://"返回"按钮
			finish();
			break;
		default:
			break;
		}
	}
}
