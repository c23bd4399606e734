package cn.torvozo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.caltanex.tfb.R;

import java.util.List;

/**
 * Past search keywords, one per row. The rows come from the list; the cursor and flags the caller
 * passes (null, 2) are not used.
 */
public class SearchAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> list;

	public SearchAdapter(Context context, Cursor c, int flags, List<String> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_adapter_item, null);
		}
		((TextView) convertView.findViewById(R.id.search_adapter_text)).setText(list.get(position));
		return convertView;
	}
}
