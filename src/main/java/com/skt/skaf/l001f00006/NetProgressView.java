/*
 * Shows a network-wait screen driven by a worker thread that only posts invalidate messages; each
 * resulting onDraw advances one animation step. Before the first dismiss it draws a spinner
 * rotated in 30-degree steps, with a caption and two notices. After that it draws the same
 * charge-animation and percentage layout as the job screen. Both animations share mCount.
 * setHandler must precede startJob, and init must run before any drawing.
 */
package com.skt.skaf.l001f00006;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

/**
 * The worker posts MSG_NETPROGRESS_INVALIDATE every 100 ms. The view shows a spinner until the
 * first dismiss, then the charge animation with a percentage.
 */
public class NetProgressView extends TCAView implements Runnable {
	private static final String SUBTAG = "[NetProgressView] ";
	private static final String TAG = "TCA";
	private static final int COLOR_LABEL1 = 0xFF09B9E1;
	private int mSpinImageW, mSpinImageH;
	private int mCount, mBarAniCount;
	private int mBarWidth, mBarHeight, mChargeAniHeight;
    private int mStep;
    private int mSpinX, mSpinY;
    private boolean mIsFirstConnection;
    private String mText;
    private Paint mPaint;
    private Thread mThread;
    private volatile boolean mIsJobEnd;
	private Handler mHandler;
	private float mSpinExtraX, mSpinExtraY;
	
	public NetProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public NetProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public NetProgressView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// init sets mIsFirstConnection and the first dismiss clears it, so the spinner appears
		// only until that dismiss.
		if (mIsFirstConnection) drawATypeInit(canvas);
		else drawAType(canvas);
	}
	
	//-------- NetProgress View A Type : 최초 Boot Loading Progress
	private void drawATypeInit(Canvas canvas) {
		int canvasW = getWidth();
		int canvasH = getHeight();
		
		// draw BG
		canvas.drawBitmap(mBmBg, 0, 0, mPaint);	// draw Bg Image
		
		// draw spinning large image
		mSpinX = (canvasW - mSpinImageW)/2;
		mSpinY = (canvasH - mSpinImageH)/2;
		// save and restore confine the rotation to the spinner, so the text below is drawn
		// upright.
		canvas.save();
		canvas.rotate(mCount*30, mSpinX + mSpinExtraX, mSpinY + mSpinExtraY);
		mCount++;
		// Twelve steps of 30 degrees make one full turn before the counter wraps.
		if (mCount == 12) mCount = 0;
		canvas.drawBitmap(mBmSpinLarge, mSpinX, mSpinY, mPaint);
		canvas.restore();
		
		// draw text
        mPaint.setColor(COLOR_LABEL1);
        mPaint.setTextSize(34f);
        int textY = canvasH/4;
		canvas.drawText(mText, getWidth()/2, textY, mPaint);
        
		// draw bottom info msg
        int infoY = (int) ((int) (canvasH - canvasH * 0.3) + canvasH * 0.3 / 2.0);
		mPaint.setColor(0xFFFFFFFF);
		mPaint.setTextSize(24f);
		canvas.drawText("서버와 통신중입니다.", getWidth()/2, (infoY-mPaint.getTextSize()-3), mPaint);
		canvas.drawText("잠시만 기다려 주세요.", getWidth()/2, (infoY+3), mPaint);
	}
	
	private void drawBTypeInit(Canvas canvas) {
	}
	
	private void drawAType(Canvas canvas) {
		int canvasW = canvas.getWidth();
		int canvasH = canvas.getHeight();
		
		int infoAreaH = (int) (canvasH * 0.3);
		int barAreaH = canvasH - infoAreaH;
		
		if (mPaint != null) {
			// draw BG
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
			// Wraps after the seventh frame, whereas the spinner uses twelve steps.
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

	private void drawBType(Canvas canvas) {
	}
	
//---- Thread method
	public void run() {
		while (!Thread.currentThread().isInterrupted() && !mIsJobEnd) {
			Message msg = Message.obtain();
			msg.what = MainActivity.MSG_NETPROGRESS_INVALIDATE;
			
			mHandler.sendMessage(msg);
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
    			// Restoring the interrupt flag ends the loop at its next check.
    			Thread.currentThread().interrupt();
			}
		}
	}
	
	protected void init() {
		mSpinImageW	= mBmSpinLarge.getWidth();
		mSpinImageH	= mBmSpinLarge.getHeight();
		mChargeAniHeight = mBmChargeAni[0].getHeight();
		mBarWidth = mBmTcaLoadingBarBg.getWidth();
		mBarHeight = mBmTcaLoadingBarBg.getHeight();
    	mBarAniCount = 0;
    	mStep = 0;
    	// These are integer halves of the spinner size, so a 101 px wide image gives a pivot
    	// offset of 50.
    	mSpinExtraX = mSpinImageW / 2;
    	mSpinExtraY = mSpinImageH / 2;
		
    	mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mCount = 0;
    	// Starts in spinner mode, which only dismiss leaves.
    	mIsFirstConnection = true;
    	
    	// Default Text
    	mText = "통신중";
	}
	
	protected void terminate() {
		// stopping thread job
		mIsJobEnd = true;
		try {
			if (mThread != null) {
				// Gives the worker at most one second to notice mIsJobEnd before the shared
				// bitmaps are recycled.
				mThread.join(1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		super.terminate();
	}

	public void startJob() {
		if (mThread != null) mThread.interrupt();	// one worker posts at a time
		mIsJobEnd = false;
		mThread = new Thread(this);
		mThread.start();
	}
	
	public void setText(String t) {
		// Null or empty text is ignored and the previous caption is kept, so drawATypeInit always
		// has text to draw.
		if (t != null && t.length() > 0) 
			mText = t;
	}
	
	public void setmStep(int s) {
		mStep = s;
	}
	
	public void setmCount(int c) {
		mCount = c;
	}
	
	public void setmBarAniCount(int b) {
		mBarAniCount = b;
	}
    
    public void dismiss() {
    	// Stops the posting loop without joining the thread, unlike terminate.
    	mIsJobEnd = true;
    	mActive	= false;
		setVisibility(View.INVISIBLE);
		
		// first Connection End
		if (mIsFirstConnection) {
			mIsFirstConnection = false;
		}
    }

	public void setHandler(Handler handler) {
		mHandler = handler;
	}	
}
