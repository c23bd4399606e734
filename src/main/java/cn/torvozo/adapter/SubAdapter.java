package cn.torvozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.caltanex.tfb.R;

/**
 * The right column: the sub-categories cities[position] of the chosen top-level category.
 */
public class SubAdapter extends BaseAdapter {
	private Context mContext;
	private String[][] cities;
	private int position;

	public SubAdapter(Context context, String[][] cities, int position) {
		this.mContext = context;
		this.cities = cities;
		this.position = position;
	}

	@Override
	public int getCount() {
		return cities[position].length;
	}

	@Override
	public Object getItem(int row) {
		return cities[position][row];
	}

	@Override
	public long getItemId(int row) {
		return row;
	}

	@Override
	public View getView(int row, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.sub_adapter_item, null);
		}
		((TextView) convertView.findViewById(R.id.sub_adapter_text)).setText(cities[position][row]);
		return convertView;
	}
}
