/*
 * Picker wheel that keeps its scroll position pos in rows, not pixels. A drag adds the finger
 * travel divided by the row height. A release hands pixel values to a Scroller fling, and
 * computeScroll turns the Scroller's y back into rows. The state field orders the release: FLING
 * lasts until the Scroller stops, SNAP runs a short scroll onto the nearest whole row, and the
 * following frame returns to IDLE and calls endSelect. selecting fires whenever the rounded
 * position reaches a new row during a drag, fling or snap.
 */
package cn.torvozo.utlis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * One picker column: the items scroll vertically and the selected one sits in the middle. A drag or
 * fling ends by snapping to the nearest item, which then is reported through endSelect.
 */
public class ScrollerNumberPicker extends View {
	private static final int SHOW = 5;// rows visible at once
	private static final int IDLE = 0, FLING = 1, SNAP = 2;
	private List<String> data = new ArrayList<String>();
	private int selected;
	private float pos;// scroll position in rows; equals selected when at rest
	private float lastY;
	private int state = IDLE;
	private Scroller scroller;
	private VelocityTracker tracker;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnSelectListener onSelectListener;

	public interface OnSelectListener {
		void endSelect(int id, String text);

		void selecting(int id, String text);
	}

	public ScrollerNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setData(List<String> list) {
		data = list;
		setDefault(0);
	}

	/** Selects the item without user action, so no listener is called. */
	public void setDefault(int index) {
		scroller.forceFinished(true);
		state = IDLE;
		// Clamped to the valid range; with an empty list, min gives -1 and max raises it to 0.
		selected = Math.max(0, Math.min(index, data.size() - 1));
		pos = selected;
		invalidate();
	}

	public int getSelected() {
		return selected;
	}

	public String getSelectedText() {
		return data.isEmpty() ? "" : data.get(selected);
	}

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

	private int rowHeight() {
		// At least 1, so that dividing by the row height gives finite row values before layout has
		// given the view a height.
		return Math.max(1, getHeight() / SHOW);
	}

	private void moveTo(float p) {
		// pos stays between the first and last item. Rounding picks the nearest row, so 2.6
		// selects item 3.
		pos = Math.max(0, Math.min(p, data.size() - 1));
		int i = Math.round(pos);
		if (i != selected) {
			selected = i;
			if (onSelectListener != null)
				onSelectListener.selecting(i, data.get(i));
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The preferred height is five rows of 40 dp, for example 200 px at density 1 or 600 px at
		// density 3. resolveSize still lets an exact or smaller parent limit win.
		int h = (int) (SHOW * 40 * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(h, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (data.isEmpty())
			return true;
		if (tracker == null)
			tracker = VelocityTracker.obtain();
		tracker.addMovement(event);
		int h = rowHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			state = IDLE;
			// Stops an enclosing scrolling container from taking over the vertical drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving the finger up advances through the list; with 80 px rows, a 40 px upward drag
			// adds half a row.
			moveTo(pos + (lastY - event.getY()) / h);
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000);
			// The start and velocity go to the Scroller in pixels, with y bounded by the first and
			// last rows. The velocity is negated because an upward swipe has negative y velocity
			// but must increase pos.
			scroller.fling(0, (int) (pos * h), 0, (int) -tracker.getYVelocity(), 0, 0, 0, (data.size() - 1) * h);
			// The tracker is recycled and cleared, so the next gesture obtains a fresh one at its
			// first event.
			tracker.recycle();
			tracker = null;
			state = FLING;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	public void computeScroll() {
		int h = rowHeight();
		if (scroller.computeScrollOffset()) {
			moveTo((float) scroller.getCurrY() / h);
		} else if (state == FLING) {
			// the fling has stopped between two rows: glide onto the nearest one
			state = SNAP;
			int y = Math.round(pos * h);
			// Example: pos 2.3 with 80 px rows starts at 184 and scrolls -24 px to row 2 over 150
			// ms.
			scroller.startScroll(0, y, 0, Math.round(pos) * h - y, 150);
			invalidate();
		} else if (state == SNAP) {
			state = IDLE;
			// pos is set to the whole row here instead of relying on the last Scroller step.
			pos = selected;
			invalidate();
			if (onSelectListener != null)
				onSelectListener.endSelect(selected, data.get(selected));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int h = rowHeight();
		float mid = getHeight() / 2f;
		paint.setTextSize(h * 0.45f);
		// Offsetting by half of ascent plus descent centres each text vertically on its row
		// position.
		float baseline = -(paint.descent() + paint.ascent()) / 2;
		for (int i = 0; i < data.size(); i++) {
			// Row i is drawn (i - pos) rows from the centre. Rows lying more than one row beyond
			// either edge are skipped.
			float y = mid + (i - pos) * h;
			if (y > -h && y < getHeight() + h) {
				paint.setColor(i == selected ? Color.BLACK : Color.GRAY);
				canvas.drawText(data.get(i), getWidth() / 2f, y + baseline, paint);
			}
		}
		paint.setColor(Color.LTGRAY);
		// These two lines frame the middle row, which holds the selection.
		canvas.drawLine(0, mid - h / 2f, getWidth(), mid - h / 2f, paint);
		canvas.drawLine(0, mid + h / 2f, getWidth(), mid + h / 2f, paint);
	}
}
