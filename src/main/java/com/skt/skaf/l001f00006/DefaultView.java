/*
 * Shows the shared background bitmap from TCAView at the top-left corner, using a plain paint that
 * init creates. terminate recycles and clears only that background, which every TCAView instance
 * shares.
 */
package com.skt.skaf.l001f00006;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

public class DefaultView extends TCAView {
	private Handler mHandler;
	private Paint mPaint;
	
	public DefaultView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DefaultView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DefaultView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(mBmBg, 0, 0, mPaint);
	}

	@Override
	protected void init() {
		mPaint = new Paint();
	}

	@Override
	protected void terminate() {
		// Nulls the static field so that the next TCAView constructor decodes the background
		// again.
		if (mBmBg != null) {
			mBmBg.recycle();
			mBmBg = null;
		}
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
}
