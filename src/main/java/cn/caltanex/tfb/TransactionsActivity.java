/*
 * Lets the user pick one of two transaction types and returns the choice to the calling activity.
 * Tapping either layout sets result code 1 with extra "userchoise" set to 0 or 1, then finishes.
 * The return button finishes without setting any result.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * 交易类型的选择 
 * */
public class TransactionsActivity extends Activity implements View.OnClickListener{

	private LinearLayout xxjylayout,zxjylayout;
	private ImageView btn_return;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.transactions);
		initvalue();
	}

	/**
	 * 初始化控件
	 * */
	private void initvalue(){
		btn_return = (ImageView)findViewById(R.id.btn_return);
		xxjylayout = (LinearLayout)findViewById(R.id.xxjylayout);
		zxjylayout = (LinearLayout)findViewById(R.id.zxjylayout);
		xxjylayout.setOnClickListener(this);
		zxjylayout.setOnClickListener(this);
		btn_return.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent ;
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		case R.id.xxjylayout:
			intent = new Intent();
			intent.putExtra("userchoise", 0);
			// Result code 1 and the "userchoise" value are what the caller reads to tell the two
			// choices apart.
			this.setResult(1, intent);
			finish();
			break;
		case R.id.zxjylayout:
			intent = new Intent();
			intent.putExtra("userchoise", 1);
			this.setResult(1, intent);
			finish();
			break;
		default:
			break;
		}
	}

}
