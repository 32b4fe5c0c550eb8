package com.jj.base.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The download mask of a font row: the part that is not downloaded yet stays shaded.
 */
public class FillBarView extends View {
	private final Paint paint = new Paint();
	private float progress = 0;

	public FillBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.argb(160, 0, 0, 0));
	}

	/**
	 * progress runs from 0 (nothing downloaded) to 1 (done).
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawRect(getWidth() * progress, 0, getWidth(), getHeight(), paint);
	}
}
