/*
 * Tests of the activity's startup as seen through Robolectric shadows. They cover the welcome or
 * update page chosen by the stored version, and the location permission request with its
 * rationale, denial toast and grant. They also cover the first fix that recentres the map and the
 * alert raised when GPS is turned off. Each test begins through the shared start helpers. Toasts
 * are polled for rather than read once, because they can appear after the step that caused them.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {
    /**
     * The fine and coarse location permissions, in the order the activity is expected to request
     * them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * URL last loaded into the web view of the dialog now showing; the startup page is told apart
     * by this URL.
     */
    private static String page() {
        return shadowOf((WebView) dialog().findViewById(R.id.web_dialog_view)).getLastLoadedUrl();
    }

    /**
     * Rechecks the latest toast every 20 ms until millis have passed, so a toast posted later than
     * the triggering call is still seen; returns false on timeout.
     */
    private static boolean toastWithin(String part, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            String latest = ShadowToast.getTextOfLatestToast();
            if (latest != null && latest.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsMainScreenWelcomeAndWaitingToast() throws InterruptedException {
        grantLocation();
        start();
        // The subtitle is set through the activity's action bar and read back from the toolbar
        // view, which passes only if the toolbar is the action bar.
        activity.getActionBar().setSubtitle("toolbar");
        assertEquals("toolbar", ((android.widget.Toolbar) view(R.id.main_toolbar)).getSubtitle());
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.mapview_fragment).getView());
        assertNotNull(overlay());
        // A fresh install shows the new-install page in the startup dialog.
        assertEquals("file:///android_asset/new_install.html", page());
        assertTrue(toastWithin(text(R.string.waiting_for_fix), 2000));

        // Dismissing with the neutral button marks the page as read, so a restart must add no
        // dialog.
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
        int shown = ShadowDialog.getShownDialogs().size();
        restart();
        assertEquals("no welcome page once read", shown, ShadowDialog.getShownDialogs().size());

        // Storing an older version, 0.9, in the preferences makes the next start show the update
        // page instead.
        app.getPreferences().edit().putString("version", "0.9").commit();
        restart();
        assertEquals("file:///android_asset/new_update.html", page());
    }

    @Test
    public void locationPermissionIsAskedForAndGrantStartsUpdates() throws InterruptedException {
        start();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 42 is the request code the activity uses, and the same code is passed back in the
        // results below.
        assertEquals(42, request.requestCode);
        assertEquals(LOCATION[0], request.requestedPermissions[0]);
        // No location listener is registered until the permission is granted.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // The results are delivered while the activity is paused, as they would be behind the
        // system permission dialog.
        controller.pause();
        activity.onRequestPermissionsResult(42, new String[] {LOCATION[0]}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(toastWithin(LOCATION[0], 2000));

        grantLocation();
        activity.onRequestPermissionsResult(42, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The activity itself is registered as the location listener, and the grant also starts
        // the compass sensors.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().contains(activity));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());

        controller.resume().pause();
        assertTrue("a pause stops the compass that the grant and the resume started", shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void rationaleComesBeforeTheRequest() {
        // When a rationale is due, start must show it and hold back the request until the positive
        // button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        start();
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) dialog();
        assertEquals(text(R.string.fine_location_rationale), ((TextView) rationale.findViewById(R.id.message_text)).getText().toString());
        click(rationale, AlertDialog.BUTTON_POSITIVE);
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    /**
     * Flips the GPS provider, then idles so the change is handled before the next assertion.
     */
    private void gps(boolean enabled) {
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        idle();
    }

    @Test
    public void firstFixRecentresAndGpsOffAsksOnce() {
        startReady();
        fix(45.5, -122.6);
        // Positions are held in micro-degrees: 45.5 becomes 45500000 and -122.6 becomes
        // -122600000.
        assertEquals(45500000, overlay().getPosition().getLatitude());
        assertEquals(45500000, mapCenter().getMicroLat());
        assertEquals(-122600000, mapCenter().getMicroLng());
        fix(45.6, -122.6);
        assertEquals("later fixes leave the map", 45500000, mapCenter().getMicroLat());

        // Off, on, off must raise only one alert while the first is still unanswered; after it is
        // answered, a new off event asks again.
        int shown = ShadowDialog.getShownDialogs().size();
        gps(false);
        gps(true);
        gps(false);
        assertEquals("one alert for repeated GPS-off events", shown + 1, ShadowDialog.getShownDialogs().size());
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        gps(true);
        gps(false);
        // Declining the second alert finishes the activity.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }
}
