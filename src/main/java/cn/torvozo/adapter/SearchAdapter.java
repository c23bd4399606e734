package cn.torvozo.adapter;

import android.content.Context;
import android.database.Cursor;
import android.widget.ArrayAdapter;

import cn.caltanex.tfb.R;

import java.util.List;

/**
 * Past search keywords, one per row. The rows come from the list; the cursor and flags the caller
 * passes (null, 2) are not used.
 */
public class SearchAdapter extends ArrayAdapter<String> {

	public SearchAdapter(Context context, Cursor c, int flags, List<String> list) {
		super(context, R.layout.search_adapter_item, list);
	}
}
