/*
 * Offers two ways into the payment password screen, update and forgot, both opening
 * PayPasswordUpdateActivity. The forgot entry also sends a boolean extra "isForgot" set to true,
 * while update sends no extra. A return button closes the screen.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class PayPasswordManageActivity extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_password_manage);
        
        TextView txtUpdate = (TextView)findViewById(R.id.pay_password_txt_update);
        txtUpdate.setOnClickListener(mOnclickListener);
        
        TextView txtForgot = (TextView)findViewById(R.id.pay_password_txt_forget);
        txtForgot.setOnClickListener(mOnclickListener);
		
    }
	
	private View.OnClickListener mOnclickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The intent is built before the switch, so both entries share it and only the forgot
			// case adds the extra.
			Intent intent = new Intent(PayPasswordManageActivity.this, PayPasswordUpdateActivity.class);
			switch (v.getId()) {
			case R.id.pay_password_txt_update:
				break;
			case R.id.pay_password_txt_forget:
				intent.putExtra("isForgot",true);
				break;
			}
			startActivity(intent);
		}
	};

	/**
	 * Handles clicks routed here by view id; only the return button acts, by finishing this
	 * activity.
	 */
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
