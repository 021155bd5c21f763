/*
 * Tests the main screen's menu: that settings chosen on the settings screen change the overlay at
 * once, that help opens its page, that the satellite item toggles both the map and its icon, and
 * that back closes the drawer before finishing. Every test starts ready and uses the helpers of
 * AppTest.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MenuTest extends AppTest {
    /** Opens the settings screen from the menu and picks an entry of a setting's list. */
    private BearingPreferencesActivity settings() {
        shadowOf(activity).clickMenuItem(R.id.settings_menu);
        // The started intent is taken from the shadow and must name the settings class; the
        // settings activity is then built from that very intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BearingPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(BearingPreferencesActivity.class, intent).setup().get();
    }

    /**
     * position is the row in the settings list; a non-null entry is picked from the choice dialog
     * that the row opens, while null is for a row that acts on the click alone, as row 3 does
     * below.
     */
    private static void choose(BearingPreferencesActivity settings, int position, String entry) {
        ListView list = settings.getListView();
        shadowOf(list).performItemClick(position);
        idle();
        if (entry != null) {
            ListView choices = ((AlertDialog) dialog()).getListView();
            for (int index = 0; index < choices.getCount(); ++index) {
                if (entry.equals(choices.getItemAtPosition(index).toString())) {
                    shadowOf(choices).performItemClick(index);
                }
            }
            idle();
        }
    }

    @Test
    public void settingsApplyToTheMainScreenAtOnce() {
        startReady();
        fix(45.5, -122.6);
        target(45.5, -122.61);
        // 0.01° of longitude at 45.5° north is about 781 m.
        assertEquals("781m", label());

        BearingPreferencesActivity settings = settings();
        choose(settings, 0, "Feet");
        // The same distance in feet, about 3.28 feet to the metre.
        assertEquals("2564f", label());
        choose(settings, 1, "Position only");
        assertEquals(TrueBearing.FitMode.NO_FIT, app.getFitMode());
        float normalSize = drawOverlay().textSize;
        choose(settings, 2, "Large");
        // Large draws the text at twice the normal size.
        assertEquals(2 * normalSize, drawOverlay().textSize, 0.01);
        choose(settings, 3, null);
        // No text drawn at all means the distance label is switched off.
        assertNull("distance label switched off", label());
    }

    @Test
    public void helpShowsTheHelpPage() {
        startReady();
        shadowOf(activity).clickMenuItem(R.id.help);
        idle();
        assertTrue(dialog().isShowing());
        // The help dialog loads the help page from the app's assets.
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) dialog().findViewById(R.id.web_dialog_view)).getLastLoadedUrl());
    }

    @Test
    public void satelliteItemTogglesTheMapAndItsIcon() {
        startReady();
        Menu menu = ((android.widget.Toolbar) view(R.id.main_toolbar)).getMenu();
        menu.performIdentifierAction(R.id.satellite, 0);
        assertTrue(app.getMapState().isSatelliteOrHybrid());
        // The icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icn_sat_tog_on, shadowOf(menu.findItem(R.id.satellite).getIcon()).getCreatedFromResId());
        menu.performIdentifierAction(R.id.satellite, 0);
        assertEquals(false, app.getMapState().isSatelliteOrHybrid());
        assertEquals(R.drawable.icn_sat_tog_off, shadowOf(menu.findItem(R.id.satellite).getIcon()).getCreatedFromResId());
    }

    @Test
    public void backClosesTheDrawerFirst() {
        startReady();
        View drawer = openDrawer();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        // The first back only closes the drawer; the second one finishes the activity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, drawer.getVisibility());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }
}
