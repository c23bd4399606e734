/*
 * Notice dialog that counts down three seconds in its text, then closes and finishes the hosting
 * Activity; tapping the layout or the button does the same at once. A background thread sleeps
 * between steps and posts messages to a Handler, which does all the view work on the thread that
 * built the dialog.
 */
package cn.torvozo.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.caltanex.tfb.R;

/**
 * 提示框
 */
public class DialogTextView extends AlertDialog implements View.OnClickListener {
	public RelativeLayout qd;
	private Button qdbutton;
	private Context context;
	private String textValue;
	TextView text = null;

	/**
	 * context must be an Activity, since it is cast before finish is called.
	 */
	public DialogTextView(Context context, String textvalue) {
		super(context);
		this.context = context;
		this.textValue = textvalue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promptdialogbox);
		qd = (RelativeLayout) findViewById(R.id.qd);
		qdbutton = (Button) findViewById(R.id.qdbutton);
		qd.setOnClickListener(this);
		qdbutton.setOnClickListener(this);
		setCanceledOnTouchOutside(false);
		text = (TextView) findViewById(R.id.textv);
		text.setText(textValue);

		// Started in onCreate, which runs when the dialog is first shown.
		new CountDownThread().start();
	}

	@Override
	public void onClick(View v) {
		Activity activity = (Activity) this.context;
		switch (v.getId()) {
		case R.id.qd:
			dismiss();
			activity.finish();
			break;
		case R.id.qdbutton:
			dismiss();
			activity.finish();
			break;

		}
	}

	/**
	 * 三秒后自动关闭
	 */
	private class CountDownThread extends Thread {
		@Override
		public void run() {
			super.run();
			// i runs 2, 1, 0, so arg1 is 3, 2 and 1, one second apart. Code 1 follows after the
			// third sleep, about three seconds in.
			for (int i = 2; i >= 0; i--) {
				Message msg = new Message();
				msg.arg1 = i + 1;
				msg.what = 2;
				handler.sendMessage(msg);
				// 线程睡眠1秒
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * 更新UI
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				cancel();
				Activity activity = (Activity) context;
				activity.finish();
			} else if (msg.what == 2) {
				// Example: text A with arg1 2 displays A2秒后关闭.
				text.setText(textValue + msg.arg1 + "秒后关闭");
			}
		}
	};
}
