package cn.torvozo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.caltanex.tfb.R;

/**
 * The left column of top-level categories; the row set by setSelectedPosition is highlighted.
 */
public class MyAdapter extends BaseAdapter {
	private Context mContext;
	private String[] foods;
	private int selectedPosition = -1;

	public MyAdapter(Context context, String[] foods) {
		this.mContext = context;
		this.foods = foods;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		return foods.length;
	}

	@Override
	public Object getItem(int position) {
		return foods[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.my_adapter_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.my_adapter_text);
		text.setText(foods[position]);
		text.setBackgroundColor(position == selectedPosition ? Color.WHITE : Color.parseColor("#EEEEEE"));
		text.setTextColor(position == selectedPosition ? Color.parseColor("#FF6600") : Color.BLACK);
		return convertView;
	}
}
