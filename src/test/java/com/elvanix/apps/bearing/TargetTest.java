/*
 * Tests of choosing and showing a target. The compass slice turns green when the phone faces the
 * target, and the orientation sensor stands in when there is no rotation vector. Other tests cover
 * long-press selection, typed coordinates, own position as target, the centre button under each
 * fit mode, and the distance label that opens the save dialog. Positions are compared in
 * micro-degrees. Compass headings are fed in as synthetic sensor events.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Point;
import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elvanix.apps.bearing.TrueBearing.FitMode;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class TargetTest extends AppTest {
    /**
     * Expected path colours of the slice when it is off the target and when it is over the target.
     */
    private static final int RED = 0x78ff0000;
    private static final int GREEN = 0x7800c800;

    /** Sends a rotation-vector reading for a turn of the phone by degrees about the vertical. */
    private void turn(Sensor sensor, double degrees) {
        // A unit quaternion for a turn θ about the z axis is (0, 0, sin θ/2, cos θ/2); for 90° the
        // values are {0, 0, 0.7071, 0.7071}.
        double half = Math.toRadians(degrees) / 2;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {0, 0, (float) Math.sin(half), (float) Math.cos(half)}).setAccuracy(3).setTimestamp(1).build(), sensor);
    }

    private int sliceColor() {
        return drawOverlay().pathColor;
    }

    @Test
    public void compassSliceTurnsGreenOverTheTarget() {
        startReady();
        Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The target is at the same latitude and one degree further west, so its bearing is due
        // west.
        fix(45.5, -122.6);
        target(45.5, -123.6);
        turn(rotation, 0);
        assertEquals("facing north, target west", RED, sliceColor());
        // A positive turn about the vertical swings the heading from north toward west, so 90
        // faces the target.
        turn(rotation, 90);
        assertEquals("facing west", GREEN, sliceColor());
        turn(rotation, -90);
        assertEquals("facing east", RED, sliceColor());
    }

    @Test
    public void orientationSensorServesWithoutRotationVector() {
        grantLocation();
        Sensor orientation = addSensor(Sensor.TYPE_ORIENTATION);
        start();
        fix(45.5, -122.6);
        target(45.5, -123.6);
        // An orientation azimuth of 270 means facing west, the target's bearing.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                .setValues(new float[] {270, 0, 0}).setAccuracy(2).setTimestamp(1).build(), orientation);
        assertEquals(GREEN, sliceColor());
    }

    @Test
    public void longPressesPickTheMapCentre() {
        startReady();
        fix(45.5, -122.6);
        // The first long press only enters selection mode and moves the map. Point (100,100) lies
        // up and left of the centre, so the map moves north and west of the fix.
        longPress(100, 100);
        assertTrue(overlay().isSelectionMode());
        assertFalse(overlay().hasTarget());
        GeoPoint centre = mapCenter();
        assertTrue("map moved to the pressed point", centre.getMicroLat() > 45500000 && centre.getMicroLng() < -122600000);

        // The second long press sets the target to the map centre, not to the pressed point, and
        // leaves selection mode.
        longPress(200, 300);
        assertFalse(overlay().isSelectionMode());
        assertEquals(centre.getMicroLat(), overlay().getTargetPoint().getLatitude());
        assertEquals(centre.getMicroLng(), overlay().getTargetPoint().getLongitude());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(text(R.string.new_coords_msg)));
        assertTrue(label().endsWith("m"));

        longPress(100, 100);
        // Back cancels selection mode and is consumed there, so the activity does not finish.
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(overlay().isSelectionMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void typedCoordinatesBecomeTheTarget() {
        startReady();
        press(R.string.coords_button);
        Dialog dialog = dialog();
        assertEquals("", ((EditText) dialog.findViewById(R.id.latitue)).getText().toString());
        // N 45 30 15 is 45 + 30/60 + 15/3600 = 45.5041667, or 45504167 micro-degrees. W 122 40 0
        // is -(122 + 40/60) = -122666667.
        type(dialog, R.id.latitue, "N 45 30 15");
        type(dialog, R.id.longitude, "W 122 40 0");
        ok(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(45504167, overlay().getTargetPoint().getLatitude());
        assertEquals(-122666667, overlay().getTargetPoint().getLongitude());

        press(R.string.coords_button);
        dialog = dialog();
        // Reopening the dialog prefills the current target in degrees, minutes and seconds.
        assertEquals("N45° 30' 15.00\"", ((TextView) dialog.findViewById(R.id.latitue)).getText().toString());
        // An empty latitude is refused with a warning toast, and the target stays as it was.
        type(dialog, R.id.latitue, "");
        ok(dialog);
        assertTrue(ShadowToast.showedToast(text(R.string.coordinate_warning) + "\n" + text(R.string.coord_entry_unknown)));
        assertEquals(45504167, overlay().getTargetPoint().getLatitude());

        press(R.string.coords_button);
        // 75 minutes is out of range, so it is refused too.
        type(dialog(), R.id.latitue, "N 45 75");
        ok(dialog());
        assertTrue(ShadowToast.showedToast(text(R.string.coordinate_warning) + "\n" + text(R.string.mins_out_of_range)));
    }

    @Test
    public void ownPositionBecomesTheTargetOnceKnown() {
        startReady();
        press(R.string.loc2poi_button);
        // Without a fix the button only warns and sets no target.
        assertTrue(ShadowToast.showedToast(text(R.string.location_unknown_warning)));
        assertNull(overlay().getTargetPoint());

        fix(45.5, -122.6);
        press(R.string.loc2poi_button);
        assertEquals(45500000, overlay().getTargetPoint().getLatitude());
        assertEquals(-122600000, overlay().getTargetPoint().getLongitude());
    }

    private Point onScreen(double latitude, double longitude) {
        return app.getMapState().getCameraPosition().a(new com.google.android.gms.maps.model.LatLng(latitude, longitude));
    }

    /**
     * The bounds are inclusive: a point on the right or bottom edge still counts as in view.
     */
    private boolean inView(Point point) {
        return point.x >= 0 && point.y >= 0 && point.x <= overlay().getWidth() && point.y <= overlay().getHeight();
    }

    @Test
    public void centreButtonFollowsTheFitMode() {
        startReady();
        press(R.string.center_button);
        assertTrue(ShadowToast.showedToast(text(R.string.location_unknown_warning)));
        fix(45.5, -122.6);
        target(45.52, -122.64);

        for (FitMode mode : FitMode.values()) {
            // The camera is reset to 0,0 at zoom 19 before each mode, so no mode's result depends
            // on where the previous one left the map.
            app.getCameraController().moveToZoomed(new GeoPoint(0, 0), 19, null);
            app.setFitMode(mode);
            press(R.string.center_button);
            Point position = onScreen(45.5, -122.6);
            Point target = onScreen(45.52, -122.64);
            if (mode == FitMode.FULL_FIT) {
                // FULL_FIT centres on the midpoint of the fix and the target, which is (45.51,
                // -122.62).
                assertEquals(mode.name(), 45510000, mapCenter().getMicroLat(), 1);
                assertEquals(mode.name(), -122620000, mapCenter().getMicroLng(), 1);
            } else {
                assertEquals(mode.name(), 45500000, mapCenter().getMicroLat(), 10);
                assertEquals(mode.name(), -122600000, mapCenter().getMicroLng(), 1);
            }
            assertTrue(mode.name(), inView(position));
            // The target must be on screen only in FULL_FIT and CENTER_FIT; every mode must keep
            // the own position visible.
            assertEquals(mode.name(), mode == FitMode.FULL_FIT || mode == FitMode.CENTER_FIT, inView(target));
        }
    }

    @Test
    public void distanceLabelShowsTheRangeAndOpensTheSaveDialog() {
        startReady();
        fix(45.5, -122.6);
        target(45.5, -122.61);
        // A target 0.01° west at latitude 45.5 is shown as 781m.
        assertEquals("781m", label());
        // A clickable child placed in the label's container checks that a tap on the label does
        // not press what lies under it.
        View child = new View(activity);
        child.setClickable(true);
        ((ViewGroup) view(R.id.bearing_container_view)).addView(child);
        idle();
        tapLabel();
        assertFalse("the tap taken by the label lets the child under it go", child.isPressed());
        assertTrue(dialog().isShowing());
        assertEquals(text(R.string.save_poi_title), ((TextView) dialog().findViewById(R.id.title)).getText().toString());
    }
}
