/*
 * Two-button confirmation dialog that shows the given text and reports the answer to the Singleton
 * message listener as code 1, with 1 for confirm or 2 for cancel. It dismisses itself either way.
 */
package cn.torvozo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.torvozo.listener.Singleton;
import cn.caltanex.tfb.R;

/**
 * 两个按钮的提示框
 */
public class DialogButton extends AlertDialog implements View.OnClickListener {
	/**
	 * Stay null until onCreate runs on first show.
	 */
	public TextView qd, qx;
	private Context context;
	private String textValue;
	private Singleton singleton;
	TextView text = null;

	public DialogButton(Context context, String textvalue) {
		super(context);
		this.context = context;
		this.textValue = textvalue;
		singleton = Singleton.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_button);
		// Outside taps are ignored, so the user must answer with one of the two buttons.
		setCanceledOnTouchOutside(false);
		text = (TextView) findViewById(R.id.textv);
		qd = (TextView) findViewById(R.id.qd);
		qx = (TextView) findViewById(R.id.qx);
		qd.setOnClickListener(this);
		qx.setOnClickListener(this);
		text.setText(textValue);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qd:
			// getMessage is used without a null check, so a listener must be registered before the
			// user taps.
			singleton.getMessage().sendmsg("1", "1");
			dismiss();
			break;
		case R.id.qx:
			singleton.getMessage().sendmsg("1", "2");
			dismiss();
			break;

		}
	}
}
