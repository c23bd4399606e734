package cn.torvozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.caltanex.tfb.R;
import cn.torvozo.model.Comment;

import java.util.List;

/**
 * Lists comments, each with its text and time. It keeps the caller's list, which the caller
 * refills before notifyDataSetChanged.
 */
public class CommentAdapter extends BaseAdapter {
	private Context mContext;
	private List<Comment> list;

	public CommentAdapter(Context context, List<Comment> list) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.comment_adapter_item, null);
		}
		Comment comment = list.get(position);
		((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.content);
		((TextView) convertView.findViewById(R.id.comment_time)).setText(comment.assessTime);
		return convertView;
	}
}
