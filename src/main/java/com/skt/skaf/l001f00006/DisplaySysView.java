/*
 * Draws a progress screen for a running job: a background, a caption, a looping seven-frame charge
 * animation, a percentage and two fixed notice lines. The worker thread that startJob creates only
 * posts invalidate messages to the handler. All drawing happens in onDraw on the view's thread,
 * and each draw advances the animation by one frame. setVisible starts the worker, setInvisible
 * stops it, and terminate stops it before the shared bitmaps are released. setHandler must be
 * called before startJob, and init must run so that the paint and sizes exist.
 */
package com.skt.skaf.l001f00006;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

/**
 * While the job runs, a worker thread posts MSG_DISPLAYSYS_INVALIDATE to the set handler every 100
 * ms, until pauseJob or terminate sets mIsJobEnd.
 */
public class DisplaySysView extends TCAView implements Runnable {
	private static final String TAG = "TCA";
	private static final String SUBTAG = "[DisplaySysView] ";
    private static final int COLOR_LABEL1 = 0xFF09B9E1;
    private int mCount, mBarAniCount;
    private int mStep;
    private int mBarWidth, mBarHeight, mChargeAniHeight;
    private int mNumScheduledItem;
    private String mText;
    private String[] mScheduledItems;
    private Paint mPaint;
    private Thread mThread;
    private volatile boolean mIsJobEnd;
    private Handler mHandler;
    private String mJobTitle;
    
	public DisplaySysView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DisplaySysView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DisplaySysView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawAType(canvas);
	}

//-------- A Type View
	private void drawAType(Canvas canvas) {
		int canvasW = canvas.getWidth();
		int canvasH = canvas.getHeight();
		
		// The top 70% holds the animation and the bottom 30% holds the notices; with a height of
		// 800, barAreaH is 560 and infoAreaH is 240.
		int barAreaH = (int) (canvasH * 0.7);
		int infoAreaH = (int) (canvasH * 0.3);
		
		// Nothing is drawn until init creates the paint, so the view stays blank.
		if (mPaint != null) {
			mPaint.setTextSize(34f);
			canvas.drawBitmap(mBmBg, 0, 0, mPaint);	// draw Bg Image
			
			// draw text
			if (mText != null) {
				mPaint.setColor(COLOR_LABEL1);
				canvas.drawText(mText, canvasW/2, canvasH/4, mPaint);
			}
	
			// draw animation image
			int aniChargeY = (canvasH - mBmChargeAni[mCount].getHeight()) / 2 - 20;
			int aniChargeX = (canvasW - mBmChargeAni[mCount].getWidth()) / 2;
			canvas.drawBitmap(mBmChargeAni[mCount], aniChargeX, aniChargeY, mPaint);
			mCount++;
			// Wraps after the seventh frame so that the index stays inside the seven-element
			// charge array.
			if (mCount == 7) mCount = 0;
	
			// draw %
			canvas.drawText("("+Integer.toString(mStep)+"%)", canvasW/2, aniChargeY+60+mBmChargeAni[mCount].getHeight(), mPaint);
			
			// draw bottom info msg
			int infoY = barAreaH + infoAreaH/2;
			mPaint.setColor(0xFFFFFFFF);
			mPaint.setTextSize(24f);
			canvas.drawText("USIM 작업이 진행중입니다.", getWidth()/2, (infoY-mPaint.getTextSize()-3), mPaint);
			canvas.drawText("작업진행중 중지하지 말아주세요.", getWidth()/2, (infoY+3), mPaint);
		}
	}

//-------- B Type View
	private void drawBType(Canvas canvas) {
	}
	
//---- Thread method
	public void run() {
		while (!Thread.currentThread().isInterrupted() && !mIsJobEnd) {
			Message msg = Message.obtain();
			msg.what = MainActivity.MSG_DISPLAYSYS_INVALIDATE;
			
			mHandler.sendMessage(msg);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so that the loop condition ends the thread.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	protected void init() {
		mChargeAniHeight = mBmChargeAni[0].getHeight();
		mBarWidth = mBmTcaLoadingBarBg.getWidth();
		mBarHeight = mBmTcaLoadingBarBg.getHeight();
    	mCount = 0;
    	mBarAniCount = 0;
    	mStep = 0;
    	
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	protected void terminate() {
		// stopping thread job
		mIsJobEnd = true;
		try {
			if (mThread != null) {
				// Waits at most one second for the worker to see mIsJobEnd, then releases the
				// shared bitmaps either way.
				mThread.join(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		super.terminate();

	}
	
	public void startJob() {
		// Each call starts a new thread and interrupts any earlier one, so one worker posts.
		if (mThread != null) mThread.interrupt();
		mIsJobEnd = false;
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void pauseJob() {
		mIsJobEnd = true;
	}
	
	public void setText(String t) {
		mText = t;
	}
	
	public void setText(int i) {
		// Requires setmScheduledItems to have been called and i to be a valid index into that
		// array.
		mText = mScheduledItems[i];
	}
	
	public String getText() {
		return mText;
	}
	
	public void setStep(int step) {
		mStep = step;
	}
	
	public int getmStep() {
		return mStep;
	}

	public int getmCount() {
		return mCount;
	}
	
	public int getmBarAniCount() {
		return mBarAniCount;
	}

	public void setmNumScheduledItem(int numScheduledItem) {
		this.mNumScheduledItem = numScheduledItem;
	}

	public void setmScheduledItems(String[] scheduledItems) {
		this.mScheduledItems = scheduledItems;
	}

	public void setmJobTitle(String jobTitle) {
		this.mJobTitle = jobTitle;
	}
	
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	public void setInvisible()
	{
		super.setInvisible();
		pauseJob();
	}
	
	public void setVisible()
	{
		super.setVisible();
		startJob();
	}

	
	
}
