package cn.caltanex.tfb;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.torvozo.appliction.MyApplication;
import cn.torvozo.choisecity.City;
import cn.torvozo.choisecity.CityDB;
import cn.torvozo.choisecity.ClearEditText;
import cn.torvozo.choisecity.PinyinComparator;
import cn.torvozo.choisecity.SideBar;
import cn.torvozo.choisecity.SortAdapter;
import cn.torvozo.listvireamintion.SwingBottomInAnimationAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as MyApplication.handler in onCreate, but both callbacks are empty. The
 * registration (its own or its SortAdapter's) is dropped in onDestroy.
 */
public class ChoisecityActivity extends Activity implements MyApplication.EventHandler {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ClearEditText mClearEditText;
	private MyApplication mApplication;
	List<City> mCityList;
	List<City> mhotCityList;
	public static int hotnumber;
	private PinyinComparator pinyinComparator;
	// true while the current city and hot cities are stripped from the head of mCityList
	private boolean hotListRemoved;

	private CityDB mCityDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choisecity);
		MyApplication.handler = this;
		initViews();
		getdate gd = new getdate();
		gd.execute();
	}

	private void initViews() {
		pinyinComparator = new PinyinComparator();
		mApplication = MyApplication.getInstance();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// These two labels jump to the header rows: 1 is the first hot city and 0 is the
				// current city.
				if (s.equals("\u70ed\u95e8")) {
					sortListView.setSelection(1);
				} else if (s.equals("\u5f53\u524d")) {
					sortListView.setSelection(0);
				} else {
					int position = adapter == null ? -1 : adapter.getPositionForSection(s.charAt(0));
					// -1 means no city starts with that letter (or none is read yet), so the list
					// stays where it is.
					if (position != -1) {
						sortListView.setSelection(position);
					}
				}
			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
		});

		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mClearEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// let go of this screen or its adapter, whichever registered last
		if (MyApplication.handler == this || MyApplication.handler == adapter) {
			MyApplication.handler = null;
		}
	}

	@Override
	public void onNetChange() {
	}

	@Override
	public void onCityComplete() {
	}

	/**
	 * Needs mCityList, mhotCityList and adapter, which are set only once getdate has finished: until
	 * then it does nothing, and getdate filters by the text typed so far when it finishes.
	 * While unfiltered, mCityList starts with the current city and then the hot cities. Hotnumber
	 * tells the adapter how many header rows lead the list: 5 hot cities give 6, and a filtered
	 * list gives 0.
	 */
	private void filterData(String filterStr) {
		if (adapter == null) {
			return;
		}
		List<City> filterDateList = new ArrayList<City>();
		int Hotnumber = 0;
		String userinput = filterStr.toLowerCase();
		if (TextUtils.isEmpty(filterStr)) {
			// put the current city and the hot cities back in front of the list
			if (hotListRemoved) {
				mCityList.addAll(0, mhotCityList);
				mCityList.add(0, getcity());
				hotListRemoved = false;
			}
			// This is the same list, not a copy, so the adapter now holds mCityList itself.
			filterDateList = mCityList;
			Hotnumber = mhotCityList.size() + 1;
		} else {
			filterDateList.clear();
			// strip the current city and the hot cities before filtering
			if (!hotListRemoved) {
				// This undoes the two inserts in filterData and onPostExecute. The first remove
				// takes the current city, then one remove per hot city, so mhotCityList must keep
				// the size it had when inserted.
				mCityList.remove(0);
				for (int i = 0; i < mhotCityList.size(); i++) {
					Log.i("testfil", filterStr.length() + "  dddddddddddd"+i+"  "+Hotnumber);
					mCityList.remove(0);
				}
				hotListRemoved = true;
			}
			for (City sortModel : mCityList) {
				String namestr = sortModel.getCity().toLowerCase();
				String namefirstpy = sortModel.getFirstPY().toLowerCase();
				String namepy = sortModel.getAllPY().toLowerCase();
				String nameallpy = sortModel.getAllFristPY().toLowerCase();
				// Initials must match exactly, while full pinyin and the name match by prefix.
				// Input "c" matches any city whose first letter is C.
				if (userinput.equals(namefirstpy) || userinput.equals(nameallpy) || namepy.startsWith(userinput)
						|| namestr.startsWith(userinput)) {
					filterDateList.add(sortModel);
				}

			}
		}
		adapter.updateListView(filterDateList, Hotnumber);

	}

	/**
	 * Only the name and province come from MyApplication; the other fields are fixed.
	 */
	private City getcity() {
		City city = new City();
		city.setAllFristPY("CQ");
		city.setAllPY("CHONGQING");
		city.setCity(MyApplication.city);
		city.setFirstPY("C");
		city.setHotcity("1");
		city.setNumber("110");
		city.setProvince(MyApplication.province);
		return city;

	}

	class getdate extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			mCityDB = openCityDB();
			mCityList = mCityDB.getAllCity();
			mhotCityList = mCityDB.getAllHotCity();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Sorting happens before the header rows are inserted, so they stay on top in the
			// order given.
			Collections.sort(mCityList, pinyinComparator);
			mCityList.addAll(0, mhotCityList);
			mCityList.add(0, getcity());
			adapter = new SortAdapter(ChoisecityActivity.this, mCityList, mhotCityList.size() + 1);
			SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(adapter);
			swingBottomInAnimationAdapter.setListView(sortListView);
			sortListView.setAdapter(swingBottomInAnimationAdapter);
			filterData(mClearEditText.getText().toString());
		}

	}

	private CityDB openCityDB() {
		String path = "/data" + Environment.getDataDirectory().getAbsolutePath() + File.separator + "cn.caltanex.tfb" + File.separator + "city.db";
		File db = new File(path);
		// The asset is copied only when no file exists yet, so a file already on disk is kept. A
		// failed copy ends the process.
		if (!db.exists()) {
			try {
				InputStream is = this.getAssets().open("city.db");
				FileOutputStream fos = new FileOutputStream(db);
				byte[] buffer = new byte[1024];
				int len = 0;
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
		return new CityDB(this, path);
	}
}
