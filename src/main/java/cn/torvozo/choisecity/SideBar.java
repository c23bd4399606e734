/*
 * The static letters array drives both drawing and hit-testing. choose holds the index under the
 * finger and is -1 when nothing is touched. onTouchEvent maps the touch's y to an index, updates
 * choose, notifies the listener and redraws. onDraw paints each label centered in an equal-height
 * slot, with the chosen one in blue.
 */
package cn.torvozo.choisecity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The index bar beside the city list: "当前", "热门", then A-Z and "#". Touching or sliding over it
 * reports each newly touched entry and shows it in the linked TextView until the finger lifts.
 */
public class SideBar extends View {
	public static String[] letters = { "当前", "热门", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private int choose = -1;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView mTextDialog) {
		this.mTextDialog = mTextDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Every entry gets the same slot: the height divided by the 29 entries.
		float singleHeight = (float) getHeight() / letters.length;
		// the two-character labels must fit the bar's width as well
		paint.setTextSize(Math.min(singleHeight * 0.7f, getWidth() / 2.2f));
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.BLUE : Color.DKGRAY);
			// Subtracting half of (descent + ascent) moves the baseline so the text is centered
			// vertically in its slot.
			canvas.drawText(letters[i], getWidth() / 2f, singleHeight * (i + 0.5f) - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With a height of 580, a touch at y=45 gives 45/580*29 = 2.25, so index 2 ("A").
		int c = (int) (event.getY() / getHeight() * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			setBackgroundColor(Color.TRANSPARENT);
			if (mTextDialog != null)
				mTextDialog.setVisibility(View.INVISIBLE);
			invalidate();
			break;
		default:
			setBackgroundColor(0x22000000);
			// Skips indexes outside 0..28, which arise when the finger slides past the bar's ends,
			// and repeats of the current entry, so the listener fires once per entry change.
			if (c != choose && c >= 0 && c < letters.length) {
				choose = c;
				if (onTouchingLetterChangedListener != null)
					onTouchingLetterChangedListener.onTouchingLetterChanged(letters[c]);
				if (mTextDialog != null) {
					mTextDialog.setText(letters[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		// Returning true for every event keeps the gesture's move and up events coming to this
		// bar.
		return true;
	}
}
