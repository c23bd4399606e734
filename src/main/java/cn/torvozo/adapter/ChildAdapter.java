package cn.torvozo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;

import cn.caltanex.tfb.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of local images, each with a check box. Thumbnails are decoded scaled down in the background
 * and set on whichever cell of the grid (the parent) still shows that path.
 */
public class ChildAdapter extends ArrayAdapter<String> {
	private static final int THUMB = 200;// thumbnail edge in pixels
	/** Checked positions in the order they were checked. */
	private List<Integer> selectItems = new ArrayList<Integer>();
	private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(60);

	public ChildAdapter(Context context, List<String> list, GridView mGridView) {
		super(context, 0, list);
	}

	public List<Integer> getSelectItems() {
		return selectItems;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.child_adapter_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.child_image);
		CheckBox check = (CheckBox) convertView.findViewById(R.id.child_checkbox);
		// the listener is dropped first so restoring a recycled box's state is not taken as a click
		check.setOnCheckedChangeListener(null);
		check.setChecked(selectItems.contains(position));
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					selectItems.add(position);
				} else {
					selectItems.remove(Integer.valueOf(position));
				}
			}
		});
		final String path = getItem(position);
		image.setTag(path);
		Bitmap cached = cache.get(path);
		image.setImageBitmap(cached);
		if (cached == null) {
			new AsyncTask<Void, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(Void... params) {
					return decode(path);
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					if (bitmap == null)
						return;
					cache.put(path, bitmap);
					ImageView view = (ImageView) parent.findViewWithTag(path);
					if (view != null)
						view.setImageBitmap(bitmap);
				}
			}.execute();
		}
		return convertView;
	}

	private static Bitmap decode(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= THUMB && opts.outHeight / (sample * 2) >= THUMB) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
