/*
 * The clear icon is recomputed on every text change while the left, top and bottom drawables are
 * kept. A touch that is released over the right padding while the icon shows wipes the text.
 */
package cn.torvozo.choisecity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText that shows a clear icon at its right end while it holds text; tapping the icon
 * empties it.
 */
public class ClearEditText extends EditText {

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		Drawable[] d = getCompoundDrawables();
		// Slot 2 is the right drawable; it is set to null once the text is empty.
		setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], text.length() > 0
				? getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel) : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() > getWidth() - getTotalPaddingRight()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
