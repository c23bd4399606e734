/*
 * Shows a full-screen popup at the bottom of the screen with one picker of names from the getkd
 * rows of the local city.db, and passes the chosen name to the Singleton listener. The constructor
 * fills the picker through getKdNames, which opens the database with openCityDB and keeps the rows
 * in list. It then wires three handlers: the background and qx close the popup, and qd sends the
 * selected name before closing. show displays the popup.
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
import cn.torvozo.model.KuaiDi;
import cn.torvozo.utlis.ScrollerNumberPicker;
import cn.caltanex.tfb.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ChoiseKD {
	private Context context;
	private PopupWindow pop;
	/**
	 * Holds the KuaiDi rows shown in the picker. The picker's selected index is used directly as
	 * an index into this list.
	 */
	private List<KuaiDi> list = new ArrayList<KuaiDi>();
	
	
	CityDB mCityDB;

	public ChoiseKD(Context mcontext) {
		context = mcontext;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.choisekuaidipopwindow,
				null);
		// Casting to Activity means the context passed in must be an Activity. The popup covers
		// the full display width and height.
		WindowManager wm = ((Activity) context)
				.getWindowManager();
		int mScreenWidth = wm.getDefaultDisplay().getWidth();
		int mScreenHeight = wm.getDefaultDisplay().getHeight();
		pop = new PopupWindow(view, mScreenWidth, mScreenHeight);
		pop.setTouchable(true);
		pop.setOutsideTouchable(true);
		pop.setAnimationStyle(R.style.popuStyle);
		final ScrollerNumberPicker kdsnp = (ScrollerNumberPicker) view.findViewById(R.id.kd);
		

		// getKdNames replaces list as a side effect, so the picker index on confirm maps straight
		// into list.
		kdsnp.setData(this.getKdNames());
		kdsnp.setDefault(0);
		RelativeLayout popcaramelayout = (RelativeLayout) view.findViewById(R.id.popcaramelayout);
		// A tap on the background layout dismisses the popup and sends nothing.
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
				// If no listener is set, the selection is discarded and the popup still closes.
				if (Singleton.getInstance().getMessage() != null) {
					// Sends tag "3" with only the name. No other KuaiDi field is passed on.
					Singleton.getInstance().getMessage().sendmsg("3",list.get(kdsnp.getSelected()).getKdname());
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
	 * Returns the names in the same order as the rows that getkd returned.
	 */
	private ArrayList<String> getKdNames() {
		ArrayList<String> arrlist = new ArrayList<String>();
		mCityDB = openCityDB();
		list = mCityDB.getkd();
		for (int i = 0; i < list.size(); i++) {
			KuaiDi c = list.get(i);
			arrlist.add(c.getKdname());
		}
		return arrlist;
	}

	/**
	 * city.db is copied from assets only on first use; later calls open the existing file. With
	 * the usual "/data" data directory the path is /data/data/cn.caltanex.tfb/city.db.
	 */
	private CityDB openCityDB() {
		String path = "/data"
				+ Environment.getDataDirectory().getAbsolutePath()
				+ File.separator + "cn.caltanex.tfb" + File.separator + "city.db";
		
		File db = new File(path);
		// The copy is done in 1 KB chunks. If it fails, the half-written file is deleted and the
		// process exits before CityDB is built.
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
