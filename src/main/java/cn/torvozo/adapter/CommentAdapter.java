/*
 * Each row shows a comment's content and assessTime. getView inflates the row layout only when no
 * recycled view is passed in and otherwise reuses that view.
 */
package cn.torvozo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cn.caltanex.tfb.R;
import cn.torvozo.model.Comment;

import java.util.List;

/**
 * Lists comments, each with its text and time. It keeps the caller's list, which the caller
 * refills before notifyDataSetChanged.
 */
public class CommentAdapter extends ArrayAdapter<Comment> {

	public CommentAdapter(Context context, List<Comment> list) {
		super(context, 0, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The row is inflated without a parent, so the layout params of the XML root are not
			// applied.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.comment_adapter_item, null);
		}
		Comment comment = getItem(position);
		((TextView) convertView.findViewById(R.id.comment_content)).setText(comment.content);
		((TextView) convertView.findViewById(R.id.comment_time)).setText(comment.assessTime);
		return convertView;
	}
}
