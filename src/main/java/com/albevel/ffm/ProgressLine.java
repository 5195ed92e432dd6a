/*
 * Draws a filled bar in a fixed color from the view's left edge, its width following the
 * percentage that setPercentage stores before requesting a redraw.
 */
package com.albevel.ffm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ProgressLine extends View {
	
	private final int mBarColor = 0xff6fdfff;
	private final Paint mBarPaint = new Paint();
	
	private int mPercentage = 0;

	public ProgressLine(Context context) {
		super(context);
		initialize();
	}

	public ProgressLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}
   
    private void initialize() {
    	mBarPaint.setAntiAlias(true);
    	mBarPaint.setStyle(Paint.Style.FILL);
    	mBarPaint.setColor(mBarColor);
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mPercentage > 0) {
			// Width is the view's width times the percentage over 100, e.g. 300 px at 40 gives 120
			// px; zero or less draws nothing.
			canvas.drawRect(0, 0, (float) getWidth() / 100 * mPercentage, getHeight(), mBarPaint);
		}
	}
	
	public void setPercentage(int value) {
		mPercentage = value;
		invalidate();
	}

}
