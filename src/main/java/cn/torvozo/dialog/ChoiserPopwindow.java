/*
 * Shows a full-screen popup at the bottom of the screen with two linked pickers, provinces and the
 * cities of the selected province, both read from a local city.db through CityDB. The constructor
 * fills the province column through getlist, which opens the database and stores the rows in
 * listprvince. It then fills the city column for "重庆" through getlistcity, which queries mCityDB
 * and stores the rows in listcity. When the province scroll ends, the listener reloads the cities
 * for that province. On qd, tag "1" is sent with the province and city names taken from these
 * lists at the pickers' current indexes.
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

import cn.torvozo.choisecity.City;
import cn.torvozo.choisecity.CityDB;
import cn.torvozo.listener.Singleton;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.caltanex.tfb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChoiserPopwindow {
	private Context context;
	private PopupWindow pop;
	/**
	 * Province rows behind the left picker, set once by getlist.
	 */
	private List<City> listprvince;
	/**
	 * City rows currently shown in the right picker. Each getlistcity call replaces them, so they
	 * always match the city column.
	 */
	private List<City> listcity;
	CityDB mCityDB;

	public ChoiserPopwindow(Context mcontext) {
		context = mcontext;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.citychoisepickerview, null);
		// Casting to Activity requires an Activity context. The popup spans the full display.
		WindowManager wm = ((Activity) context)
				.getWindowManager();
		int mScreenWidth = wm.getDefaultDisplay().getWidth();
		int mScreenHeight = wm.getDefaultDisplay().getHeight();
		pop = new PopupWindow(view, mScreenWidth, mScreenHeight);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popuStyle);
		final ScrollerNumberPicker snp = (ScrollerNumberPicker) view
				.findViewById(R.id.province);

		final ScrollerNumberPicker snpcity = (ScrollerNumberPicker) view
				.findViewById(R.id.city);

		// getlist must run first because it opens mCityDB and fills listprvince. getprovinceinx and
		// getlistcity both depend on them.
		snp.setData(this.getlist());
		// Preselects the province named "重庆". getprovinceinx returns index 0 when no province has
		// that name.
		snp.setDefault(this.getprovinceinx("重庆"));
		// The city column is always filled for "重庆", even when getprovinceinx did not find it and
		// left row 0 selected.
		snpcity.setData(this.getlistcity("重庆"));
		snpcity.setDefault(0);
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
				// Both indexes are read when qd is tapped, so they reflect the latest scroll of
				// each column.
				int provincedex = snp.getSelected();
				int citydex = snpcity.getSelected();
				if (Singleton.getInstance().getMessage() != null) {
					Singleton
							.getInstance()
							.getMessage()
							.sendmsg("1",
									listprvince.get(provincedex).getProvince(),
									listcity.get(citydex).getCity());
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
		snp.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
			@Override
			public void endSelect(int id,  String text) {
				// text is the province name shown on the chosen row. Reloading also replaces
				// listcity, which keeps later confirm lookups aligned, and the city selection goes
				// back to the first row.
				snpcity.setData(getlistcity(text));
				snpcity.setDefault(0);
			}
			@Override
			public void selecting(int id, String text) {
			}

		});

	}

	public void show(View showview) {
		pop.showAtLocation(showview, Gravity.BOTTOM, 0, 0);
	}

	private ArrayList<String> getlist() {
		ArrayList<String> arrlist = new ArrayList<String>();
		mCityDB = openCityDB();
		listprvince = mCityDB.getallprivce();
		for (int i = 0; i < listprvince.size(); i++) {
			City c = listprvince.get(i);
			String name = c.getProvince();
			arrlist.add(name);
		}
		return arrlist;
	}

	/**
	 * Needs mCityDB, which getlist opens, so it must not be called before getlist.
	 */
	private ArrayList<String> getlistcity(String province) {
		ArrayList<String> arrlist = new ArrayList<String>();
	
		listcity = mCityDB.getselect(province);
		for (int i = 0; i < listcity.size(); i++) {
			City c = listcity.get(i);
			arrlist.add(c.getCity());
		}
		return arrlist;
	}

	/**
	 * Copies city.db from assets only if it is missing. With the usual "/data" data directory this
	 * is /data/data/cn.caltanex.tfb/city.db.
	 */
	private CityDB openCityDB() {
		String path = "/data"
				+ Environment.getDataDirectory().getAbsolutePath()
				+ File.separator + "cn.caltanex.tfb" + File.separator + "city.db";
		
		File db = new File(path);
		// The file is written in 1 KB chunks. A failed copy deletes the file and exits the
		// process.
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
				db.delete(); // 不留下半个文件，下次启动重新复制
				System.exit(0);
			}
		}
		return new CityDB(context, path);
	}

	/**
	 * Returns the row of the first province whose name equals name, or 0 if none does.
	 */
	private int getprovinceinx(String name) {
		int countnumber = 0;
		for (int i = 0; i < listprvince.size(); i++) {
			City c = listprvince.get(i);
			if (c.getProvince().equals(name)) {
				countnumber = i;
				break;
			}
		}
		return countnumber;
	}

}
