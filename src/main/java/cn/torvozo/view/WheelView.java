package cn.torvozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The wheel widget named by OnWheelChangedListener and OnWheelScrollListener; nothing uses it.
 */
public class WheelView extends View {

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
