package cn.torvozo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import cn.caltanex.tfb.R;

/**
 * The right column: the sub-categories cities[position] of the chosen top-level category.
 */
public class SubAdapter extends ArrayAdapter<String> {

	public SubAdapter(Context context, String[][] cities, int position) {
		super(context, R.layout.sub_adapter_item, cities[position]);
	}
}
