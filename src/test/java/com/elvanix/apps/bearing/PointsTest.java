/*
 * End-to-end tests of the user's points through the main screen. They save the target from the
 * dialog that a tap on the distance label opens, browse folders in the drawer, sort by range and
 * pick a target, and rename, move and remove through long-press menus. They also cover points from
 * other files that can only be read, and what survives a restart. The user's point file is read
 * after each change to show that it was written.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elvanix.apps.bearing.Dataset.NodePath;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PointsTest extends AppTest {
    private final NodePath root = new NodePath();

    /**
     * The fix makes the distance label appear, and tapping it opens the save dialog.
     */
    private void targetAndSaveDialog() {
        startReady();
        fix(45.5, -122.6);
        target(45.51, -122.61);
        tapLabel();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    /** Long-presses an entry of the drawer's list: its context menu, or null when it has none. */
    private AlertDialog contextMenu(View browser, String entry) {
        // Only rows that have a child view are searched; the count of shown dialogs before and
        // after tells whether a menu opened.
        ListView list = list(browser);
        for (int index = 0; index < list.getChildCount(); ++index) {
            if (entry.equals(list.getAdapter().getItem(index).toString())) {
                int shown = ShadowDialog.getShownDialogs().size();
                list.showContextMenuForChild(list.getChildAt(index));
                idle();
                return shown == ShadowDialog.getShownDialogs().size() ? null : (AlertDialog) dialog();
            }
        }
        throw new AssertionError(entry + " not in " + entries(browser));
    }

    /** Picks an item of an entry's context menu. */
    private void contextMenu(View browser, String entry, int itemId) {
        // Throws if the entry has no menu; each item with the id is clicked.
        ListView items = contextMenu(browser, entry).getListView();
        for (int item = 0; item < items.getCount(); ++item) {
            if (((MenuItem) items.getItemAtPosition(item)).getItemId() == itemId) {
                shadowOf(items).performItemClick(item);
                idle();
            }
        }
    }

    @Test
    public void savesTheTargetInANewFolderAndKeepsItAcrossRestarts() throws Exception {
        targetAndSaveDialog();
        Dialog save = dialog();
        // A fresh save dialog lists the add-folder item and, with no points to show, the
        // empty-list placeholder.
        assertEquals(text(R.string.add_folder_list_item) + ", " + text(R.string.empty_list), entries(save.getWindow().getDecorView()));
        // The add-folder item opens an input dialog; the new folder then appears in the save
        // dialog and is clicked to browse into it.
        click(save.getWindow().getDecorView(), text(R.string.add_folder_list_item));
        type(dialog(), R.id.input_text, "Trips");
        ok(dialog());
        click(save.getWindow().getDecorView(), "Trips");
        assertEquals("Folder: /Trips", ((TextView) save.findViewById(R.id.tsd_path_text)).getText().toString());
        type(save, R.id.id_text, "Peak");
        ok(save);

        assertEquals("Peak", overlay().getTargetPoint().getId());
        // The point is written at once, inside the Trips folder, in micro-degrees.
        assertTrue(pointFile().contains("\"Trips\":{\"data\":[{\"id\":\"Peak\",\"lat\":45510000"));

        restart();
        assertEquals("Peak", overlay().getTargetPoint().getId());
        View drawer = openDrawer();
        // After the restart the drawer opens in the folder that was browsed, /Trips.
        assertEquals(text(R.string.up_folder_list_item) + ", Peak", entries(drawer));

        // Go up to the root, close the drawer with back, then open the save dialog again; OK with
        // no name typed saves the target under its current name in the folder that was browsed.
        click(drawer, text(R.string.up_folder_list_item));
        key(KeyEvent.KEYCODE_BACK);
        fix(45.5, -122.6);
        tapLabel();
        ok(dialog());
        assertNotNull("the named target moves from its folder to the one browsed", app.getCurrentUser().getItem(root, "Peak"));
        assertTrue(app.getCurrentUser().getItems(new NodePath("Trips")).isEmpty());
    }

    @Test
    public void unnamedTargetAndOtherPointFilesSurviveARestart() throws Exception {
        startReady();
        // An unnamed target, plus a second point file written into the files dir with the
        // point-file suffix, which the next start reads.
        target(45.51, -122.61);
        Dataset shared = new Dataset("Club", "1");
        shared.addNode(root, "Club huts");
        shared.putItem(root, new Waypoint("Lake", 45530000, -122630000, 0));
        shared.write(new FileOutputStream(new File(activity.getFilesDir(), "club" + text(R.string.pointfile_sufix))));

        restart();
        // The unnamed target comes back by its coordinates, still with no name.
        assertNull(overlay().getTargetPoint().getId());
        assertEquals(45510000, overlay().getTargetPoint().getLatitude());
        assertFalse("the unnamed target is not kept as a point", pointFile().contains("Lake"));
        View drawer = openDrawer();
        // The other file's folder and point show in the drawer's root.
        assertEquals("Club huts, Lake", entries(drawer));
        // Its entries belong to another file, so a long press opens no menu.
        assertNull("read-only entries have no menu", contextMenu(drawer, "Lake"));
        assertNull(contextMenu(drawer, "Club huts"));
        click(drawer, "Lake");
        assertEquals("Lake", overlay().getTargetPoint().getId());

        // Once Lake is the target, restarting saves again, and from this second save on a backup
        // of the point file exists.
        restart();
        assertEquals("Lake", overlay().getTargetPoint().getId());
        assertTrue("a second save keeps a backup", new File(activity.getFilesDir(), text(R.string.backup_pointfile_name)).exists());
    }

    @Test
    public void saveWarnsOnEmptyNameConfirmsOverwriteAndRefusesReadOnly() throws Exception {
        targetAndSaveDialog();
        // OK with an empty name only shows a warning toast; the target stays unnamed.
        ok(dialog());
        assertEquals(text(R.string.target_not_saved_warning), ShadowToast.getTextOfLatestToast());
        assertNull(overlay().getTargetPoint().getId());

        tapLabel();
        type(dialog(), R.id.id_text, "Peak");
        ok(dialog());
        target(45.52, -122.62);
        tapLabel();
        // "peak" differs from the saved "Peak" only in case, so it asks before overwriting; the
        // warning quotes the name as typed.
        type(dialog(), R.id.id_text, "peak");
        ok(dialog());
        assertEquals(String.format(text(R.string.poi_move_overwrite_warning), "peak"), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The overwrite replaces the old point: the new latitude is in the file and the old one is
        // gone.
        assertTrue(pointFile().contains("\"id\":\"peak\",\"lat\":45520000"));
        assertFalse(pointFile().contains("45510000"));

        Dataset shared = new Dataset("Club", "1");
        shared.putItem(root, new Waypoint("Lake", 45530000, -122630000, 0));
        // A dataset added straight to the users list, with no file behind it.
        app.getUsers().add(shared);
        target(45.54, -122.64);
        tapLabel();
        type(dialog(), R.id.id_text, "Lake");
        ok(dialog());
        // Its Lake cannot be overwritten, and nothing is written to the user's file.
        assertEquals(String.format(text(R.string.ro_poi_overwrite_warning), "Lake"), message(dialog()));
        assertFalse(pointFile().contains("Lake"));
    }

    @Test
    public void drawerBrowsesFoldersSortsByRangeAndPicksAPoint() {
        startReady();
        fix(45.5, -122.6);
        Dataset user = app.getCurrentUser();
        user.addNode(root, "Trips");
        // All points lie due north of the fix: Near 0.001°, Mid and Twin 0.05°, Far 0.1°.
        user.putItem(new NodePath("Trips"), new Waypoint("Near", 45501000, -122600000, 0));
        user.putItem(new NodePath("Trips"), new Waypoint("Far", 45600000, -122600000, 0));
        user.putItem(new NodePath("Trips"), new Waypoint("Mid", 45550000, -122600000, 0));
        user.putItem(new NodePath("Trips"), new Waypoint("Twin", 45550000, -122600000, 0));

        View drawer = openDrawer();
        // A folder with no points shows the placeholder after its subfolders.
        assertEquals("Trips, " + text(R.string.empty_list), entries(drawer));
        click(drawer, "Trips");
        // By default the up item comes first, then points in name order.
        assertEquals(text(R.string.up_folder_list_item) + ", Far, Mid, Near, Twin", entries(drawer));
        // Row 3 is Near: 0.001° of latitude is about 111 m, and the range text ends in a space.
        assertEquals("111m ", ((TextView) list(drawer).getAdapter().getView(3, null, list(drawer)).findViewById(R.id.range)).getText().toString());
        View sort = drawer.findViewById(R.id.tsd_sort_by_range);
        sort.performClick();
        assertTrue(sort.isSelected());
        // By range: Near at about 111 m, Mid and Twin at the same distance of about 5.6 km, then
        // Far at about 11 km.
        assertEquals(text(R.string.up_folder_list_item) + ", Near, Mid, Twin, Far", entries(drawer));
        click(drawer, text(R.string.up_folder_list_item));
        assertEquals("Folder: /", ((TextView) drawer.findViewById(R.id.tsd_path_text)).getText().toString());
        click(drawer, "Trips");
        // Picking a point makes it the target and closes the drawer.
        click(drawer, "Mid");
        assertEquals("Mid", overlay().getTargetPoint().getId());
        assertEquals(View.GONE, drawer.getVisibility());
    }

    @Test
    public void contextMenuRenamesMovesAndRemovesPoints() throws Exception {
        startReady();
        Dataset user = app.getCurrentUser();
        user.addNode(root, "Trips");
        user.putItem(root, new Waypoint("Home", 45520000, -122620000, 0));
        View drawer = openDrawer();

        // The rename is saved at once, and the folder stays listed before the point.
        contextMenu(drawer, "Home", R.id.rename_item);
        type(dialog(), R.id.input_text, "House");
        ok(dialog());
        assertEquals("Trips, House", entries(drawer));
        assertTrue(pointFile().contains("\"id\":\"House\""));

        contextMenu(drawer, "House", R.id.move_item);
        Dialog move = dialog();
        // In the move dialog the destination folder is chosen by browsing into it before OK.
        click(move.getWindow().getDecorView(), "Trips");
        ok(move);
        // Only the folder is left in the root, so the placeholder shows again.
        assertEquals("Trips, " + text(R.string.empty_list), entries(drawer));
        assertTrue(pointFile().contains("\"Trips\":{\"data\":[{\"id\":\"House\""));

        click(drawer, "Trips");
        contextMenu(drawer, "House", R.id.remove_item);
        // Removal asks first; the positive button confirms it.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.up_folder_list_item) + ", " + text(R.string.empty_list), entries(drawer));
        assertFalse(pointFile().contains("House"));
    }

    @Test
    public void movingAFolderKeepsTheTargetFolderAcrossRestarts() {
        startReady();
        Dataset user = app.getCurrentUser();
        // Builds /A/B/D holding Deep, /A/C holding Side and an empty /A/E; the missing parents are
        // created along the way.
        user.addNode(new NodePath("A", "B"), "D");
        user.addNode(new NodePath("A"), "C");
        user.addNode(new NodePath("A"), "E");
        user.putItem(new NodePath("A", "B", "D"), new Waypoint("Deep", 45520000, -122620000, 0));
        user.putItem(new NodePath("A", "C"), new Waypoint("Side", 45530000, -122630000, 0));
        View drawer = openDrawer();
        click(drawer, "A");
        click(drawer, "B");
        click(drawer, "D");
        // Picking Deep makes it the target and closes the drawer, which reopens in /A/B/D.
        click(drawer, "Deep");

        drawer = openDrawer();
        click(drawer, text(R.string.up_folder_list_item));
        click(drawer, text(R.string.up_folder_list_item));
        // From /A, B is moved up to the root, and its child D goes with it.
        contextMenu(drawer, "B", R.id.move_item);
        Dialog move = dialog();
        click(move.getWindow().getDecorView(), text(R.string.up_folder_list_item));
        ok(move);
        assertTrue(user.hasNode(new NodePath("B", "D")));

        restart();
        // The target is still Deep, found in its new folder /B/D after the restart.
        assertEquals("Deep", overlay().getTargetPoint().getId());

        // The drawer reopens in /B/D, so two ups reach the root before browsing to /A/C and
        // picking Side.
        drawer = openDrawer();
        click(drawer, text(R.string.up_folder_list_item));
        click(drawer, text(R.string.up_folder_list_item));
        click(drawer, "A");
        click(drawer, "C");
        click(drawer, "Side");
        drawer = openDrawer();
        click(drawer, text(R.string.up_folder_list_item));
        // This time a sibling, E, is moved out of /A, while the target's folder /A/C stays where
        // it is.
        contextMenu(drawer, "E", R.id.move_item);
        move = dialog();
        click(move.getWindow().getDecorView(), text(R.string.up_folder_list_item));
        ok(move);
        restart();
        assertEquals("a sibling of the moved folder stays where it is", "Side", overlay().getTargetPoint().getId());
    }
}
