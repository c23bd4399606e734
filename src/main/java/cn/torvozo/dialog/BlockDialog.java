package cn.torvozo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import cn.caltanex.tfb.R;

/**
 * 加载中的等待框
 */
public class BlockDialog extends AlertDialog {

	/**
	 * Shown around network calls. Outside touches do not close it; the back key does unless the
	 * caller sets it not cancelable.
	 */
	public BlockDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.block_dialog);
		setCanceledOnTouchOutside(false);
	}
}
