package com.elvanix.apps.bearing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Runs every touch through the gesture detector before the children see it, and hands long presses
 * and single taps to the listener.
 */
public class BearingContainerView extends FrameLayout implements GestureDetector.OnGestureListener {
	interface LongPressListener {
		void onLongPress(MotionEvent e);
		boolean onSingleTap(MotionEvent e);
	}

	private GestureDetector gestureDetector = null;
	LongPressListener longPressListener = null;
	
	public BearingContainerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(getContext(), this);
	}

	public BearingContainerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		gestureDetector = new GestureDetector(getContext(), this);
	}	

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event only when the detector does not claim it. A listener returning
		// true from onSingleTap keeps that ACTION_UP away from them, and they get a cancel in its
		// place, so a child that took the ACTION_DOWN lets the gesture go.
		boolean ret = gestureDetector.onTouchEvent(ev);
		if (!ret) {
			ret = super.dispatchTouchEvent(ev);
		} else {
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
		}
		
		return ret;
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here leaves ACTION_DOWN unclaimed, so children still receive the start
		// of every gesture.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		if (longPressListener != null) {
			longPressListener.onLongPress(e);
		}	
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (longPressListener != null) {
			return longPressListener.onSingleTap(e);
		} else {
			return false;
		}
	}

	public void setLongPressListener(LongPressListener longPressListener) {
		this.longPressListener = longPressListener;
	}
}
