/*
 * Paints a bitmap through a BitmapShader, so one drawRoundRect both fills the shape and clips it.
 * The constructor fixes the source rectangle. onBoundsChange recomputes the inset target rectangle
 * and the shader matrix that maps source onto target, and draw only fills that rounded rectangle.
 * Until bounds are set, mRect is empty and nothing visible is drawn.
 */
package cn.torvozo.utlis;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap stretched over its bounds less the margin, with rounded corners.
 */
public class RoundedDrawable extends Drawable {
	private final float mCornerRadius;
	private final int mMargin;
	private final RectF mRect = new RectF();
	private final RectF mBitmapRect;
	private final BitmapShader mBitmapShader;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedDrawable(Bitmap bitmap, float cornerRadius, int margin) {
		mCornerRadius = cornerRadius;
		mMargin = margin;
		mBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// CLAMP repeats the edge pixels beyond the bitmap, but the FILL mapping makes the image
		// cover mRect exactly.
		mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint.setShader(mBitmapShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRect.set(bounds.left + mMargin, bounds.top + mMargin, bounds.right - mMargin, bounds.bottom - mMargin);
		Matrix matrix = new Matrix();
		// FILL scales each axis on its own, so the aspect ratio is not kept. For example, a 100×50
		// bitmap in 200×200 bounds with margin 10 is stretched to 180×180.
		matrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
		mBitmapShader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) mBitmapRect.width();
	}

	@Override
	public int getIntrinsicHeight() {
		return (int) mBitmapRect.height();
	}

	@Override
	public int getOpacity() {
		// Reported as translucent because the corners outside the rounded rectangle stay
		// transparent.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}
}
