package cn.torvozo.listvireamintion;

import android.animation.ObjectAnimator;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Wraps an adapter and lets each row slide up from the bottom of the list the first time it is
 * shown. Everything else, including change notifications, goes to the wrapped adapter.
 */
public class SwingBottomInAnimationAdapter extends BaseAdapter {
	private BaseAdapter adapter;
	private ListView listView;
	private int lastAnimated = -1;

	public SwingBottomInAnimationAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	public int getCount() {
		return adapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return adapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return adapter.getItemId(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = adapter.getView(position, convertView, parent);
		// rows already seen come back without animation when scrolled to again
		if (listView != null && position > lastAnimated) {
			lastAnimated = position;
			ObjectAnimator.ofFloat(view, "translationY", listView.getHeight(), 0).setDuration(300).start();
		}
		return view;
	}
}
