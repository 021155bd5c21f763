/*
 * Checks two overlay rules without a screen: how a distance in metres is written in each unit, and
 * how AngleSmoother averages samples over a time window. The overlay is built with a null
 * attribute set.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;

import com.elvanix.apps.bearing.BearingOverlay.DistanceUnits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayRulesTest {
    private final BearingOverlay overlay = new BearingOverlay(RuntimeEnvironment.getApplication(), null);

    @Test
    public void formatsDistanceInEachUnit() {
        // 100 m is 328.08 ft and 109.36 yd, shown whole; 1234.9 m shows as 1234m, so metres are
        // cut, not rounded; 1234 m is 1.234 km → 1.2km, 0.767 mi → 0.8mi and 0.666 nm → 0.7nm, so
        // one-decimal units round.
        assertEquals("328f", overlay.formatDistance(100, DistanceUnits.FEET));
        assertEquals("109y", overlay.formatDistance(100, DistanceUnits.YARDS));
        assertEquals("1234m", overlay.formatDistance(1234.9, DistanceUnits.METERS));
        assertEquals("1.2km", overlay.formatDistance(1234, DistanceUnits.KILOMETERS));
        assertEquals("0.8mi", overlay.formatDistance(1234, DistanceUnits.MILES));
        assertEquals("0.7nm", overlay.formatDistance(1234, DistanceUnits.NAUTICAL_MILES));
    }

    @Test
    public void smoothsSliceWidthOncePerWindow() {
        BearingOverlay.AngleSmoother smoother = overlay.new AngleSmoother(5000);
        // With no samples yet the average is 45.
        assertEquals(45, smoother.getAverage());
        smoother.addSample(30, 1000);
        assertEquals(30, smoother.getAverage());
        // At 3000 only 2000 ms have passed since the average was set at 1000, inside the 5000 ms
        // window, so it stays 30.
        smoother.addSample(10, 3000);
        assertEquals(30, smoother.getAverage());
        smoother.addSample(11, 6001);
        // At 6001 more than 5000 ms have passed, so the average is taken again: (30 + 10 + 11) / 3
        // = 17.
        assertEquals(17, smoother.getAverage());
        // Only the newest thirty samples count.
        for (int sample = 0; sample < 30; ++sample) {
            smoother.addSample(20, 7000);
        }
        // 12000 is 5999 ms after the last update at 6001, so the average is recomputed, and the
        // newest samples are all 20.
        smoother.addSample(20, 12000);
        assertEquals(20, smoother.getAverage());
    }
}
