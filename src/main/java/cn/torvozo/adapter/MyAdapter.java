/*
 * selectedPosition starts at -1, so no row is highlighted until a caller sets one. The setter does
 * not redraw, so the caller must refresh the list for the colors to change.
 */
package cn.torvozo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.caltanex.tfb.R;

/**
 * The left column of top-level categories; the row set by setSelectedPosition is highlighted.
 */
public class MyAdapter extends ArrayAdapter<String> {
	private int selectedPosition = -1;

	public MyAdapter(Context context, String[] categories) {
		super(context, R.layout.my_adapter_item, categories);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Both colors are set on every call, so a recycled row loses a stale highlight.
		TextView text = (TextView) super.getView(position, convertView, parent);
		text.setBackgroundColor(position == selectedPosition ? Color.WHITE : Color.parseColor("#EEEEEE"));
		text.setTextColor(position == selectedPosition ? Color.parseColor("#FF6600") : Color.BLACK);
		return text;
	}
}
