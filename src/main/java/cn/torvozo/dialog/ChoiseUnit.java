/*
 * Shows a full-screen popup at the bottom of the screen, reusing the choisekuaidipopwindow layout,
 * with one picker over a fixed list of five unit strings built by getunit. The picker starts on
 * the first unit. On qd the string at the selected row is sent to the Singleton listener, and
 * every button closes the popup. Call show to display it.
 */
package cn.torvozo.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.torvozo.choisecity.CityDB;
import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.caltanex.tfb.R;

import java.util.ArrayList;
import java.util.List;

public class ChoiseUnit {
	private Context context;
	private PopupWindow pop;
	/**
	 * getunit points this at the same list the picker receives, so the selected index matches an
	 * entry here.
	 */
	private List<String> listunit = new ArrayList<String>();

	CityDB mCityDB;

	public ChoiseUnit(Context mcontext) {
		context = mcontext;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.choisekuaidipopwindow,
				null);
		// The context must be an Activity, since its WindowManager gives the full display size
		// used for the popup.
		WindowManager wm = ((Activity) context)
				.getWindowManager();
		int mScreenWidth = wm.getDefaultDisplay().getWidth();
		int mScreenHeight = wm.getDefaultDisplay().getHeight();
		pop = new PopupWindow(view, mScreenWidth, mScreenHeight);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popuStyle);
		final ScrollerNumberPicker kdsnp = (ScrollerNumberPicker) view
				.findViewById(R.id.kd);

		kdsnp.setData(this.getunit());
		kdsnp.setDefault(0);
		RelativeLayout popcaramelayout = (RelativeLayout) view
				.findViewById(R.id.popcaramelayout);
		popcaramelayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});
		TextView qd = (TextView) view.findViewById(R.id.qd);
		qd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends tag "5" with the unit string. With no listener, the popup just closes.
				if (Singleton.getInstance().getMessage() != null) {
					Singleton.getInstance().getMessage().sendmsg("5",
							listunit.get(kdsnp.getSelected()));
				}
				pop.dismiss();
			}
		});
		TextView qx = (TextView) view.findViewById(R.id.qx);
		qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

	}

	public void show(View showview) {
		pop.showAtLocation(showview, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Returns the units in fixed order, so row 0 is always "斤".
	 */
	private ArrayList getunit() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("斤");
		list.add("吨");
		list.add("件");
		list.add("个");
		list.add("克");
		listunit = list;
		return list;
	}
}
