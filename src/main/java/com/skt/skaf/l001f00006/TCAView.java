/*
 * Abstract base view. Each constructor records the context and decodes a set of bitmaps into
 * static fields, so all instances share one copy, and only the first construction after a release
 * does the decoding. Subclasses implement init to set up their drawing state from those bitmaps
 * and may extend terminate, which recycles and nulls every shared bitmap. setVisible, setInvisible
 * and setFrozen set visibility and mActive together.
 */
package com.skt.skaf.l001f00006;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;

public abstract class TCAView extends View {
	public 	 Context 	mContext; 
	
	//-- Views Types
	public int	mViewType;
	
	//-- Views Condition
	public boolean				mActive;
	
	private static final String TAG = "TCA";
	private static final String SUBTAG = "[TCAView] ";

	// Bitmap resource
	public static Bitmap	mBmBg;
	public static Bitmap 	mBmSpinLarge, mBmSpinSmall;
	public static Bitmap 	mBmChip;
	/**
	 * The arrays hold 7, 5 and 4 frames as loadImages builds them, and the loop counts in
	 * terminate rely on those sizes.
	 */
	public static Bitmap[]	mBmChargeAni;
	public static Bitmap[] 	mBmLoadingAni;
	public static Bitmap 	mBmTcaLoadingBarBg;
	public static Bitmap[] 	mBmTcaLoadingBar;
	
	public TCAView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Must be set before loadImages, which reads mContext for most of its decodes.
		mContext = context;
		loadImages(context);
	}
	
	public TCAView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		loadImages(context);
	}
	
	public TCAView(Context context) {
		super(context);
		mContext = context;
		loadImages(context);
	}
	
	/**
	 * Subclass implementations read the shared bitmap sizes, so this must run after a constructor
	 * has loaded them and before terminate.
	 */
	protected abstract void init();
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	//    Terminate Job																				   //
	/////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void terminate() {
		// Each field is nulled after recycling, so the null checks in loadImages decode a fresh
		// copy at the next construction and a repeated terminate skips it.
		if (mBmBg != null) {
			mBmBg.recycle();
			mBmBg = null;
		}
		
		if (mBmSpinLarge != null) {
			mBmSpinLarge.recycle();
			mBmSpinLarge = null;
		}
		
		if (mBmChip != null) {
			mBmChip.recycle();
			mBmChip = null;
		}
		
		if (mBmSpinSmall != null) {
			mBmSpinSmall.recycle();
			mBmSpinSmall = null;
		}
		
		if (mBmChargeAni != null) {
			// Recycles each of the seven frames and expects every slot to be non-null, as
			// loadImages fills them all.
			for (int i=0; i < 7; i++) {
				mBmChargeAni[i].recycle();
				mBmChargeAni[i] = null;
			}
			mBmChargeAni = null;
		}
		
		if (mBmLoadingAni != null) {
			for (int i=0; i < 5; i++) {
				mBmLoadingAni[i].recycle();
				mBmLoadingAni[i] = null;
			}
			mBmLoadingAni = null;
		}
		
		if (mBmTcaLoadingBarBg != null) {
			mBmTcaLoadingBarBg.recycle();
			mBmTcaLoadingBarBg = null;
		}
		
		if (mBmTcaLoadingBar != null) {
			for (int i=0; i < 4; i++) {
				mBmTcaLoadingBar[i].recycle();
				mBmTcaLoadingBar[i] = null;
			}
			mBmTcaLoadingBar = null;
		}
	}
	
	public void setActive(boolean active) {
		mActive	= active;
	}
	
	/**
	 * Hides the view and marks it inactive; subclasses may add worker control on top of this.
	 */
	public void setInvisible() {
		setVisibility(View.INVISIBLE);
		mActive	= false;
	}

	public void setVisible() {
		this.setVisibility(View.VISIBLE);
		this.mActive = true;
	}
	
	public void setFrozen() {	// view on, but action off
		this.setVisibility(View.VISIBLE);
		this.mActive = false;
	}
	
	public void setViewType(int t) {
		mViewType = t;
	}
	/**
	 * Decodes each bitmap only when its static field is null, so later views reuse what the first
	 * one loaded. The background decode uses ctx, while the others use mContext, which each
	 * constructor sets to the same context just before the call.
	 */
	private void loadImages(Context ctx) {
		
    	if( mBmBg == null )		mBmBg = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bg);
    	
    	if( mBmSpinLarge == null )		mBmSpinLarge = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_01);

    	if( mBmSpinSmall == null )		mBmSpinSmall = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_02);
		
		if( mBmChip == null )		mBmChip = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim);
    	
		if( mBmTcaLoadingBarBg == null )		mBmTcaLoadingBarBg = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_loading_bar_bg);
		
    	// The whole array is rebuilt only when the array reference is null; single null slots are
    	// not refilled.
    	if( mBmChargeAni == null ) {
        	mBmChargeAni = new Bitmap[7];
    		
    		mBmChargeAni[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani01);
    		mBmChargeAni[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani02);
    		mBmChargeAni[2] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani03);
    		mBmChargeAni[3] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani04);
    		mBmChargeAni[4] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani05);
    		mBmChargeAni[5] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani06);
    		mBmChargeAni[6] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.charge_ani07);
    	}
    	
    	if( mBmLoadingAni == null ) {
        	mBmLoadingAni = new Bitmap[5];
    		
    		mBmLoadingAni[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_ani01);
    		mBmLoadingAni[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_ani02);
    		mBmLoadingAni[2] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_ani03);
    		mBmLoadingAni[3] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_ani04);
    		mBmLoadingAni[4] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_usim_loading_ani05);
    	}
    	
    	if( mBmTcaLoadingBar == null ) {
        	mBmTcaLoadingBar = new Bitmap[4];
    		
    		mBmTcaLoadingBar[0] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_loading_bar_ani_00);
    		mBmTcaLoadingBar[1] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_loading_bar_ani_01);
    		mBmTcaLoadingBar[2] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_loading_bar_ani_02);
    		mBmTcaLoadingBar[3] = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tca_loading_bar_ani_03);
    	}
	}
}
