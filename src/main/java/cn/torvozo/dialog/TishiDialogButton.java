/*
 * Single-button notice dialog that shows the given text and dismisses itself when its layout or
 * button is tapped, leaving the Activity running. The type popup uses it for connection and parse
 * errors.
 */
package cn.torvozo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.caltanex.tfb.R;

/**
 * 提示dialog框
 */
public class TishiDialogButton extends AlertDialog implements View.OnClickListener {
	public RelativeLayout qd;
	private Button qdbutton;
	private Context context;
	private String textValue;
	TextView text = null;

	public TishiDialogButton(Context context, String textvalue) {
		super(context);
		this.context = context;
		this.textValue = textvalue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tishidialog_button);
		// Outside taps are ignored, so one of the two views must be pressed.
		setCanceledOnTouchOutside(false);
		// These views exist only after onCreate, on first show.
		text = (TextView) findViewById(R.id.textv);
		qd = (RelativeLayout) findViewById(R.id.qd);
		qdbutton = (Button) findViewById(R.id.qdbutton);
		qd.setOnClickListener(this);
		qdbutton.setOnClickListener(this);

		text.setText(textValue);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.qd:
			dismiss();
			break;
		case R.id.qdbutton:
			dismiss();
			break;

		}
	}
}
