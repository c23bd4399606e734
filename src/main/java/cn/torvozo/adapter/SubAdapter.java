package cn.torvozo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import cn.caltanex.tfb.R;

/**
 * The right column: the sub-categories subCategories[position] of the chosen top-level category.
 */
public class SubAdapter extends ArrayAdapter<String> {

	public SubAdapter(Context context, String[][] subCategories, int position) {
		super(context, R.layout.sub_adapter_item, subCategories[position]);
	}
}
