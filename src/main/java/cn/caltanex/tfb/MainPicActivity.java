/*
 * Collects picture paths into per-folder lists. It first asks the media store, newest-modified
 * first. Only if that yields nothing does it walk the public Pictures and DCIM directories
 * recursively. Both sources feed add(), which groups paths by parent directory in discovery order.
 * The folder keys are frozen into a list so that a row position maps back to its folder. The
 * chosen folder's paths go to ShowImageActivity, and that screen's result code 2 is passed on to
 * this activity's caller as result 1.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Album picker: one row per picture folder (name and count). A folder opens ShowImageActivity;
 * the pictures chosen there are handed back to the caller as result 1 with "listimg".
 */
public class MainPicActivity extends Activity {
	/** Picture paths by folder, in the order the folders were found. */
	private LinkedHashMap<String, ArrayList<String>> folders = new LinkedHashMap<String, ArrayList<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_pic_activity);
		queryImages();
		if (folders.isEmpty()) {
			// The fallback runs only when the media store gave no path, for example because the
			// query was refused or returned no rows.
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
			scan(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
		}
		// The snapshot fixes the order, so row i and keys.get(i) always name the same folder.
		final List<String> keys = new ArrayList<String>(folders.keySet());
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String dir : keys) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", new File(dir).getName());
			// A folder holding 12 pictures shows "12张".
			row.put("count", folders.get(dir).size() + "张");
			rows.add(row);
		}
		ListView listView = (ListView) findViewById(R.id.main_pic_list);
		listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] { "name", "count" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainPicActivity.this, ShowImageActivity.class);
				intent.putStringArrayListExtra("data", folders.get(keys.get(position)));
				// The caller's "nowpicnumner" is forwarded unchanged.
				intent.putExtra("nowpicnumner", getIntent().getIntExtra("nowpicnumner", 0));
				startActivityForResult(intent, 1);
			}
		});
	}

	private void queryImages() {
		Cursor cursor = null;
		try {
			// The DATA column holds the file path. Sorting by DATE_MODIFIED desc makes each
			// folder's list start with its newest picture.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		} catch (SecurityException e) {
			return;
		}
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String path = cursor.getString(0);
			if (path != null) {
				add(new File(path));
			}
		}
		cursor.close();
	}

	private void scan(File dir) {
		// listFiles returns null for a missing or unreadable directory, and such a directory is
		// skipped.
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			// The extension test is case-insensitive, so "IMG.JPG" counts, while other formats
			// such as .gif are ignored.
			String name = f.getName().toLowerCase();
			if (f.isDirectory()) {
				scan(f);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				add(f);
			}
		}
	}

	private void add(File f) {
		String dir = f.getParent();
		// The first file seen in a directory creates that directory's list, and later files are
		// appended in order.
		if (!folders.containsKey(dir)) {
			folders.put(dir, new ArrayList<String>());
		}
		folders.get(dir).add(f.getPath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ShowImageActivity's "listimg" goes back as it came.
		if (requestCode == 1 && resultCode == 2) {
			setResult(1, data);
			finish();
		}
	}

	public void onAction(View v) {
		switch (v.getId()) {
		case R.id.btn_return:
			finish();
			break;
		}
	}
}
