/*
 * Password input dialog. Confirming with at least six characters sends code 21, result 1 and the
 * text to the Singleton listener; cancel sends 21 and 2. Both paths then dismiss the dialog.
 */
package cn.torvozo.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.Utils;
import cn.caltanex.tfb.R;

/**
 * 输入密码框
 */
public class DialogInput extends Dialog implements View.OnClickListener {
	private EditText edtInput;
	public TextView qd, qx;
	private Context context;
	private String textValue;
	private Singleton singleton;
	TextView text = null;

	public DialogInput(Context context, String textvalue) {
		super(context);
		this.context = context;
		this.textValue = textvalue;
		singleton = Singleton.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Dialog默认的标题
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		// Must come before setContentView, because window features cannot be requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_input);
		setCanceledOnTouchOutside(false);
		text = (TextView) findViewById(R.id.textv);
		edtInput = (EditText) findViewById(R.id.edt_input);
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
			String edtText = edtInput.getText().toString();
			// When Utils.isEmpty reports the input as empty, the tap does nothing and the dialog
			// stays open.
			if (!Utils.isEmpty(edtText)) {
				// Example: 12345 has length 5, so the prompt is replaced by the warning and the
				// dialog stays open; 123456 is sent.
				if (edtText.length() < 6) {
					text.setText("为了您的银行卡安全，密码至少为6位");
				} else {
					singleton.getMessage().sendmsg("21", "1", edtText);
					dismiss();
				}
			}
			break;
		case R.id.qx:
			// Cancel sends no text, so the listener tells the two cases apart by the second
			// argument.
			singleton.getMessage().sendmsg("21", "2");
			dismiss();
			break;

		}
	}
}
