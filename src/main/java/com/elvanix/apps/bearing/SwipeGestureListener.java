/*
 * Reports a horizontal fling to a SwipeListener as LEFT or RIGHT and returns the listener's
 * answer; other flings return false. UP and DOWN are declared but never reported here.
 */
package com.elvanix.apps.bearing;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Simple gesture recognizer to recognize horizontal swipes
 * 
 */

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	public interface SwipeListener{
		enum SwipeDirection {
			LEFT,
			RIGHT,
			UP,
			DOWN
		}
		
		boolean onSwipe(SwipeDirection direction);
	}
	private SwipeListener swipeListener;

	public SwipeGestureListener(SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		final float swipeMinDistance 			= 120.0f;
		final float swipeMaxOffPath			= 250.0f;
		final float swipeThresholdVelocity	= 200.0f;
		
		// A fling that drifts more than 250 px vertically is ignored, whatever its horizontal
		// travel.
		if (Math.abs(e1.getY() - e2.getY()) > swipeMaxOffPath) {
			return false;
		}

		// Needs more than 120 px of travel and more than 200 px/s of horizontal speed. When e1
		// lies right of e2 the swipe is leftward, so a move from x 400 to x 200 reports LEFT.
		if(e1.getX() - e2.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {									
			return swipeListener.onSwipe(SwipeListener.SwipeDirection.LEFT);
		} else if(e2.getX() - e1.getX() > swipeMinDistance && Math.abs(velocityX) > swipeThresholdVelocity) {
			return swipeListener.onSwipe(SwipeListener.SwipeDirection.RIGHT);
		}
		
		return false;
	}

}
