package cn.torvozo.utlis;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

/**
 * A ScrollView whose pull-down past the top stretches the linked image by a third of the finger's
 * travel (at most half its height); on release the image springs back.
 */
public class DampView extends ScrollView {
	private ImageView imageView;
	private int imageHeight;// height when the pull began
	private int layoutHeight;// layout height to restore afterwards
	private int extra;
	private float startY = -1;

	public DampView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	private void stretch(int extra) {
		this.extra = extra;
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		lp.height = extra > 0 ? imageHeight + extra : layoutHeight;
		imageView.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (imageView != null && imageView.getLayoutParams() != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (getScrollY() == 0) {
					if (startY < 0) {
						startY = ev.getY();
						imageHeight = imageView.getHeight();
						layoutHeight = imageView.getLayoutParams().height;
					}
					int pull = (int) Math.max(0, Math.min((ev.getY() - startY) / 3, imageHeight / 2));
					if (pull != extra)
						stretch(pull);
					if (pull > 0)
						return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (startY >= 0) {
					startY = -1;
					ValueAnimator back = ValueAnimator.ofInt(extra, 0).setDuration(200);
					back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							stretch((Integer) animation.getAnimatedValue());
						}
					});
					back.start();
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}
}
