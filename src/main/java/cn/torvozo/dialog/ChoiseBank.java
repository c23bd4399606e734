/*
 * Shows a full-screen popup at the bottom of the screen with one scrolling picker of bank names
 * read from a local city.db file, and reports the chosen bank through the listener held by
 * Singleton. The constructor builds the popup and fills the picker through getBankNames, which
 * opens the database with openCityDB and stores the rows in list. It then wires three click
 * handlers: the background and qx only close the popup, while qd sends the selected bank's name
 * and code and then closes it. Nothing appears until show is called.
 */
package cn.torvozo.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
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
import cn.torvozo.model.BankInfo;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.caltanex.tfb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChoiseBank {
	private Context context;
	private PopupWindow pop;
	/**
	 * Holds the bank rows behind the picker. getBankNames replaces it in the constructor, so the
	 * empty initial list is never what qd reads.
	 */
	private List<BankInfo> list = new ArrayList<BankInfo>();

	CityDB mCityDB;

	public ChoiseBank(Context mcontext) {
		context = mcontext;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.choisekuaidipopwindow,
				null);
		// The context is cast to Activity to reach its WindowManager, so callers must pass an
		// Activity. The popup is sized to the whole display.
		WindowManager wm = ((Activity) context)
				.getWindowManager();
		int mScreenWidth = wm.getDefaultDisplay().getWidth();
		int mScreenHeight = wm.getDefaultDisplay().getHeight();
		pop = new PopupWindow(view, mScreenWidth, mScreenHeight);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popuStyle);
		final ScrollerNumberPicker banksnp = (ScrollerNumberPicker) view
				.findViewById(R.id.kd);

		// getBankNames fills list as a side effect, so picker row i and list.get(i) always describe
		// the same bank.
		banksnp.setData(this.getBankNames());
		banksnp.setDefault(0);
		RelativeLayout popcaramelayout = (RelativeLayout) view
				.findViewById(R.id.popcaramelayout);
		// Tapping the background layout closes the popup without reporting a choice.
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
				// With no listener registered, the choice is dropped but the popup still closes.
				if (Singleton.getInstance().getMessage() != null) {
					// Sends tag "7", then the name and the code, both taken from the same list
					// entry at the picker's current row.
					Singleton.getInstance().getMessage().sendmsg("7",list.get(banksnp.getSelected()).getBankName(),list.get(banksnp.getSelected()).getBankCode());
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
	 * Picker row i is the name of list.get(i), in the order getallbank returns the rows.
	 */
	private ArrayList<String> getBankNames() {
		ArrayList<String> arrlist = new ArrayList<String>();
		mCityDB = openCityDB();
		list = mCityDB.getallbank();
		for (int i = 0; i < list.size(); i++) {
			BankInfo bank = list.get(i);
			arrlist.add(bank.getBankName());
		}
		return arrlist;
	}

	/**
	 * Copies city.db out of assets only when no file exists yet; an existing file is reused
	 * unchanged. With the usual data directory "/data" the path becomes
	 * /data/data/cn.caltanex.tfb/city.db.
	 */
	private CityDB openCityDB() {
		String path = "/data"
				+ Environment.getDataDirectory().getAbsolutePath()
				+ File.separator + "cn.caltanex.tfb" + File.separator + "city.db";

		File db = new File(path);
		// The file is copied in 1 KB chunks. On an IOException the partial file is deleted and the
		// process exits, so CityDB is opened only on a finished copy or on a file that was already
		// there.
		if (!db.exists()) {
			try {
				InputStream is = context.getAssets().open("city.db");
				FileOutputStream fos = new FileOutputStream(db);
				int len;
				byte[] buffer = new byte[1024];
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					fos.flush();
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				db.delete();
				System.exit(0);
			}
		}
		return new CityDB(context, path);
	}

}
