/*
 * Checks the fling thresholds of SwipeGestureListener. Each call builds a down event and an up
 * event 100 ms apart, with no vertical velocity. The cases bound the limits from both sides: a 150
 * px move counts but 120 px does not, a speed of 500 counts but 200 does not, and a drift of 240
 * px counts but 251 px does not. Only accepted flings reach the recorder, as LEFT or RIGHT by the
 * sign of the move.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import com.elvanix.apps.bearing.SwipeGestureListener.SwipeListener.SwipeDirection;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureListenerTest {
    private final List<SwipeDirection> swipes = new ArrayList<SwipeDirection>();
    /**
     * Records every direction the listener reports, so the final list shows which flings were
     * accepted.
     */
    private final SwipeGestureListener listener = new SwipeGestureListener(direction -> swipes.add(direction));

    private boolean fling(float fromX, float fromY, float toX, float toY, float velocityX) {
        MotionEvent start = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0);
        MotionEvent end = MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, toY, 0);
        return listener.onFling(start, end, velocityX, 0);
    }

    @Test
    public void reportsOnlyLongFastLevelSwipes() {
        assertEquals(true, fling(300, 100, 150, 100, -500));
        assertEquals(true, fling(100, 100, 250, 340, 500));
        assertEquals(false, fling(100, 100, 220, 100, 500));
        assertEquals(false, fling(100, 100, 250, 100, 200));
        assertEquals(false, fling(100, 100, 250, 351, 500));
        assertEquals(false, fling(100, 100, 100, 400, 500));
        // Only the first two flings are reported: 300→150 as LEFT and 100→250 as RIGHT.
        assertEquals(List.of(SwipeDirection.LEFT, SwipeDirection.RIGHT), swipes);
    }
}
