/*
 * Tests of the shared ToastRepeater instance. Start shows a toast, update swaps the toast being
 * repeated, and after stop a new start works again. Toasts are polled for, since they appear some
 * time after the call. Each test stops the repeater afterwards, because the same instance carries
 * over between tests.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertTrue;

import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastRepeaterTest {
    private final ToastRepeater repeater = ToastRepeater.getInstance();

    private static Toast toast(String text) {
        return Toast.makeText(RuntimeEnvironment.getApplication(), text, Toast.LENGTH_SHORT);
    }

    /**
     * Rechecks the latest toast text every 20 ms until millis have passed; returns false on
     * timeout.
     */
    private static boolean shownWithin(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (text.equals(ShadowToast.getTextOfLatestToast())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @After
    public void stop() {
        // Stopping here keeps a running repeater from leaking into the next test.
        repeater.stop();
    }

    @Test
    public void startsUpdatesAndStops() throws InterruptedException {
        repeater.start(toast("first"));
        assertTrue(shownWithin("first", 2000));
        // A start while already running is expected to leave the current toast in place; only
        // update changes it.
        repeater.start(toast("ignored"));
        repeater.update(toast("second"));
        // This waits longer because the new text may only show on a later repetition.
        assertTrue(shownWithin("second", 6000));

        repeater.stop();
        // After stop, start works again and shows its toast.
        repeater.start(toast("again"));
        assertTrue(shownWithin("again", 2000));
    }
}
