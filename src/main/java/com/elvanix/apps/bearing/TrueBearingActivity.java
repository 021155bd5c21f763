/*
 * Runs the main screen of a bearing app. A map carries an overlay that relates the device position
 * to a target point, and a folder tree of saved points is held in one editable user dataset plus
 * any number of read-only datasets. GPS locations and compass readings are pushed into the
 * overlay, while taps, the drawer list, context menus and dialogs pick, save, rename, move or
 * remove points, and persistPoints writes the user dataset back after such edits. The application
 * object holds the shared state: the datasets, the user location (folder being browsed), the last
 * location (folder of the target), the fit mode, the overlay and the camera controller. onCreate
 * wires views, loads points and preferences, onResume checks location permissions and starts
 * updates, onPause stops them, and onDestroy saves the target and points; welcome, help and GPS
 * notices go through a queue so only one shows at a time.
 */
package com.elvanix.apps.bearing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.elvanix.apps.bearing.BearingOverlay.DistanceUnits;
import com.elvanix.apps.bearing.BearingOverlay.LabelSize;
import com.elvanix.apps.bearing.BearingOverlay.PointListener;
import com.elvanix.apps.bearing.BearingOverlay.PositionListener;
import com.elvanix.apps.bearing.BearingOverlay.TapListener;
import com.elvanix.apps.bearing.Dataset.NodePath;
import com.elvanix.apps.bearing.GeoUtils.CoordFormatException;
import com.elvanix.apps.bearing.MapCameraController.CameraReturnCallbackHandler;
import com.elvanix.apps.bearing.SensorContract.SensorData;
import com.elvanix.apps.bearing.SensorContract.SensorInfo;
import com.elvanix.apps.bearing.SensorContract.SensorListener;
import com.elvanix.apps.bearing.SwipeGestureListener.SwipeListener;
import com.elvanix.apps.bearing.SwipeGestureListener.SwipeListener.SwipeDirection;
import com.elvanix.apps.bearing.TrueBearing.FitMode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;

public class TrueBearingActivity extends android.support.v7.app.e
        implements GpsStatus.Listener, LocationListener, android.support.v4.b.a.a_2, SensorListener {

    /**
     * Preference key holding the id of the target at shutdown; saveState writes it and loadPoints
     * reads it, defaulting to saveMarker when absent.
     */
    private final String lastPoiKey = "last_poi";
    /**
     * Preference key holding the target's folder path as text; saveState stores null for the root
     * folder, and loadPoints drops the first character and splits the rest back into a NodePath.
     */
    private final String lastPathKey = "last_path";
    /**
     * Placeholder id given to an unnamed target so saveState can store it at the root of the user
     * dataset; loadPoints looks it up, removes it again and clears the id, so it never stays
     * visible as a named point.
     */
    private final String saveMarker = "*save*";
    /**
     * Empty path standing for the top folder. The same instance is handed to the application as
     * user and last location in several places, so it must not be mutated through those
     * references.
     */
    private final NodePath rootPath = new NodePath();
    private TrueBearing app;
    private Toolbar toolbar = null;
    private DrawerLayout drawerLayout = null;
    /**
     * Head of the queue is the dialog currently on screen. enqueueDialog shows a dialog only when
     * the queue was empty, and dismissListener removes the head and shows the next one, so notices
     * appear strictly one after another.
     */
    Queue<DialogType> dialogQueue = new LinkedList<DialogType>();
    private Dialog savePoiDialog = null;
    private Dialog geoCoordDialog = null;
    /**
     * Chosen in startLocationUpdates, either the rotation-vector sensor or the orientation sensor;
     * onAccuracyChanged compares against it by identity.
     */
    SensorInfo compassSensor = null;
    /**
     * One handler shared by every list view registered in setupListViews; its listener is replaced
     * on each registration, and onDestroy removes its entries from the process-wide registry.
     */
    ContextMenuHandler contextMenuHandler = new PoiContextMenuHandler();
    /**
     * Attached by createDialog to every queued dialog. Polling before peeking matters: the
     * dismissed dialog is still the head, so peek alone would show it again.
     */
    DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Drops the dialog that just closed from the head of the queue.
            TrueBearingActivity.this.dialogQueue.poll();
            DialogType type = dialogQueue.peek();
            if (type != null) {
                Dialog d = createDialog(type);
                d.show();
            }
        }
    };
    /**
     * Passed along with the permission request in onResume and matched in
     * onRequestPermissionsResult; being a final int initialised with a constant, it can serve as a
     * switch case label.
     */
    final int permissionRequestCode = 42;
    /**
     * Last azimuth in degrees that was passed on to the overlay; onSensorChanged uses it to drop a
     * north reading that follows a south reading.
     */
    private float lastAzimuth = 0;

    /**
     * Builds a non-cancelable dialog that loads the given page into a WebView under the given
     * title. Its only way out is the OK button, which also records the installed version name, so
     * checkWelcomeDialogs stops offering the welcome page until the app's versionName changes.
     */
    private AlertDialog createWebDialog(final String url, final int title) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_web, null);
        WebView wv = (WebView) dialogLayout.findViewById(R.id.web_dialog_view);
        wv.loadUrl(url);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Help dialogs go through this builder too, so closing help also records the
                // current versionName.
                Editor edit = app.getPreferences().edit();
                edit.putString("version", app.getPackageInfo().versionName);
                edit.commit();
                // Cancelling closes the dialog, which fires the dismiss listener set by
                // createDialog and lets the next queued dialog appear.
                dialog.cancel();
            }
        });

        return builder.create();
    }

    /**
     * Builds a translucent dialog with a folder browser, used to save the target under a name
     * (ADD) or to choose a destination folder (MOVE). folder[0] tracks the folder the browser is
     * in and id_text[0] the name to report. On dismiss the outer listener gets onConfirm with both
     * only if a name was set by the OK button or the keyboard action and the dialog was not
     * cancelled, and then always gets onDismiss. A null actionFolder starts the browser at the
     * application's user location; disabledFolder names a folder to show greyed out, such as the
     * one being moved.
     */
    private Dialog createPoiActionDialog(
            final int title,
            final ActionMode actionMode,
            final ItemKind itemKind,
            final NodePath actionFolder,
            final NodePath disabledFolder,
            final SelectionListener listener) {

        // One-element array so the anonymous listeners below can replace the current folder.
        final NodePath[] folder = new NodePath[] { actionFolder };
        if (folder[0] == null) {
            folder[0] = app.getUserLocation();
        }

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View xmlLayoutView = inflater.inflate(R.layout.dialog_poi_action, (ViewGroup) findViewById(R.id.poi_action_root));
        assert xmlLayoutView != null;

        TextView titleText = (TextView) xmlLayoutView.findViewById(R.id.title);
        // A title of 0 means none; the view is made invisible, not gone, so it still takes its
        // space in the layout.
        if (title != 0) {
            titleText.setText(title);
        }
        else {
            titleText.setVisibility(View.INVISIBLE);
        }

        final Dialog thisDialog = new Dialog(this, R.style.TranslucentDalogStyle);
        thisDialog.setContentView(xmlLayoutView);

        // Stays null until OK or the keyboard action sets it; the cancel listener resets it, so a
        // dialog closed by back reports no confirm.
        final String[] id_text = new String[] { null };
        final EditText text = (EditText) xmlLayoutView.findViewById(R.id.id_text);
        // Only ADD shows the name field. In MOVE the field stays hidden and empty, so pressing OK
        // still reports an empty id, which the move listeners ignore.
        if (actionMode == ActionMode.ADD) {
            View text_barView = xmlLayoutView.findViewById(R.id.id_text_layout);
            text_barView.setVisibility(View.VISIBLE);
            BearingOverlay overlay = app.getOverlay();
            // Prefills the field with the target's current name; an unnamed target leaves it
            // empty.
            String defaultId = overlay.getTargetPoint().getId();
            if (defaultId != null) {
                text.setText(defaultId);
            }
            // The keyboard action only records the name and hides the keyboard; the dialog stays
            // open until OK or cancel.
            text.setOnEditorActionListener(new OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    String id = view.getText().toString();
                    id_text[0] = id;
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return true;
                }
            });
        }

        Button done_btn = (Button) xmlLayoutView.findViewById(R.id.ok_btn);
        done_btn.setVisibility(View.VISIBLE);
        // OK reads the field as it is now, which may be empty, and closes the dialog; the dismiss
        // listener then reports it.
        done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = text.getText().toString();
                id_text[0] = id;
                thisDialog.dismiss();
            }
        });

        // Navigation only records the folder here; the outer listener hears about it on dismiss.
        // onNewFolder is forwarded immediately, so a new folder exists even if the dialog is then
        // cancelled.
        setupListViews(xmlLayoutView, thisDialog, actionMode, itemKind, false, folder[0], disabledFolder, new SelectionListener() {
            public void onDismiss() {
            }

            // Folder changes arrive with a null id and only move folder[0]. Picking a point in ADD
            // mode copies its name into the field, so saving there would reuse that name.
            public void onConfirm(NodePath selected, String id) {
                if (actionMode == ActionMode.ADD && id != null) {
                    text.setText(id);
                }
                folder[0] = selected;
            }

            // New folders are passed on at once rather than on dismiss.
            public void onNewFolder(NodePath folder, String id) {
                listener.onNewFolder(folder, id);
            }
        });

        // Runs before the dismiss listener when the dialog is cancelled, which is what suppresses
        // the confirm.
        thisDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                id_text[0] = null;
            }
        });

        // Fires for OK and cancel alike; the listener's onDismiss always runs so callers can clear
        // their reference to this dialog.
        thisDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) {
                    if (id_text[0] != null) {
                        listener.onConfirm(folder[0], id_text[0]);
                    }
                    listener.onDismiss();
                }
            }
        });

        return thisDialog;
    }

    /**
     * Builds the dialog for typing a latitude and longitude, prefilled from the current target by
     * GeoCoordEditor. A valid entry becomes a new unnamed target and the map recenters; a parse
     * error shows a warning and closes the dialog as well. dismissHook, when given, is the dismiss
     * listener the caller uses to forget the dialog.
     */
    private Dialog createGeoCoordDialog(OnDismissListener dismissHook) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View geoCoordLayoutView = inflater.inflate(R.layout.dialog_geo_coord, (ViewGroup) findViewById(R.id.gps_widget));

        assert geoCoordLayoutView != null;

        final Dialog thisDialog = new Dialog(this, R.style.TranslucentDalogStyle);
        thisDialog.setContentView(geoCoordLayoutView);

        // No completion listener is passed, so focus changes in the two fields have no further
        // effect.
        final GeoCoordEditor editor = new GeoCoordEditor(geoCoordLayoutView, null);

        if (dismissHook != null) {
            thisDialog.setOnDismissListener(dismissHook);
        }

        Button gps_done_btn = (Button) geoCoordLayoutView.findViewById(R.id.ok_btn);
        gps_done_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                try {

                    // Throws CoordFormatException when either field cannot be parsed; the catch
                    // below carries the message resource to show.
                    GeoPoint targetCoords = editor.readCoordinate();

                    // The new target has no id, so saving it later goes through the saveMarker
                    // placeholder unless the user names it.
                    Waypoint target = new Waypoint(null, targetCoords, 0);
                    setTargetPoint(target);
                    thisDialog.dismiss();

                    // Recentering after the target is set lets the fit mode frame the new target.
                    TrueBearingActivity.this.recenterMap();
                }
                catch (CoordFormatException e) {

                    String alertString = getString(R.string.coordinate_warning) + "\n" +
                            getString(e.getMessageResId());

                    Toast toast = Toast.makeText(TrueBearingActivity.this, alertString, Toast.LENGTH_SHORT);
                    toast.show();
                    // The toast is re-shown on each tick, keeping it on screen longer than
                    // LENGTH_SHORT: about 5 seconds when the format was not recognised, about 2
                    // seconds for other errors, ticking every 500 ms.
                    CountDownTimer timer = null;
                    if (e.getMessageResId() == R.string.coord_entry_unknown) {
                        timer = new CountDownTimer(5000, 500) {

                            public void onTick(long millisUntilFinished) {
                                toast.show();
                            }

                            public void onFinish() {
                                toast.show();
                            }
                        };
                    }
                    else {
                        timer = new CountDownTimer(2000, 500) {

                            public void onTick(long millisUntilFinished) {
                                toast.show();
                            }

                            public void onFinish() {
                                toast.show();
                            }
                        };

                    }
                    timer.start();

                    // The dialog closes even after a bad entry; the user reopens it to try again,
                    // starting from the target's coordinates.
                    thisDialog.dismiss();
                }
            }
        });

        return thisDialog;
    }

    /**
     * Builds a one-field text dialog with the given title, optional label and optional prefilled
     * text. Both the keyboard action and the OK button pass the current text, empty or not, to
     * listener.onInput and close the dialog; cancelling calls nothing.
     */
    private Dialog createTextInputDialog(String title, String label, String defaultText, TextInputListener listener) {

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertDialogLayout = inflater.inflate(R.layout.dialog_text_input, (ViewGroup) findViewById(R.id.text_input_dialog));

        assert alertDialogLayout != null;

        final EditText inputField = (EditText) alertDialogLayout.findViewById(R.id.input_text);
        if (defaultText != null) {
            inputField.setText(defaultText);
        }
        ((TextView) alertDialogLayout.findViewById(R.id.title)).setText(title);
        if (label != null) {
            ((TextView) alertDialogLayout.findViewById(R.id.label)).setText(label);
        }

        final Dialog thisDialog = new Dialog(this, R.style.TranslucentDalogStyle);
        thisDialog.setContentView(alertDialogLayout);

        thisDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Any editor action counts, whatever its actionId, so pressing enter submits.
        inputField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                String inputText = inputField.getText().toString();
                listener.onInput(inputText);
                thisDialog.dismiss();
                return true;
            }
        });

        Button done_btn = (Button) alertDialogLayout.findViewById(R.id.ok_btn);
        done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = inputField.getText().toString();
                listener.onInput(inputText);
                thisDialog.dismiss();
            }
        });

        return thisDialog;
    }

    /**
     * Builds the list content for one folder in a fixed order: an up entry unless at the top, a
     * new-folder entry in ADD and MOVE modes, all subfolders in case-insensitive name order, then
     * the points ordered by name or by distance, or a single empty entry when the folder has no
     * points. Folders of the user dataset are editable; folders and points from the other datasets
     * are locked, and in ADD and MOVE their folders use the disabled read-only layout. With
     * ItemKind.FOLDER every point is built as a disabled entry so only folders can be chosen.
     */
    private ArrayAdapter<ListEntry> buildListAdapter(
            final NodePath currentFolder,
            boolean orderByDistance,
            final ActionMode actionMode,
            final ItemKind itemKind,
            final NodePath disabledFolder) {

        // When disabledFolder sits under this folder, its last name is the entry to grey out;
        // moving [a, b] while browsing [a] shows b as disabled.
        String disabledEntry = null;
        if (disabledFolder != null && currentFolder.isParentOf(disabledFolder)) {
            disabledEntry = disabledFolder.get(disabledFolder.size() - 1);
        }

        final ArrayAdapter<ListEntry> rootPathAdapter = new ItemAdapter(this);

        // add the children of the current folder

        Map<String, ListEntry> sortedList = new TreeMap<String, ListEntry>(String.CASE_INSENSITIVE_ORDER);

        // Names that differ only in case share one map slot and the later put wins; read-only
        // datasets are added after the user dataset, so a read-only folder "trails" replaces a
        // user folder "Trails" in the list.
        for (String kid : app.getCurrentUser().listChildren(currentFolder)) {
            if (disabledEntry == null || !disabledEntry.equals(kid)) {
                sortedList.put(kid, new FolderItem(kid, currentFolder));
            }
            else {
                sortedList.put(kid, new DisabledFolderItem(kid, currentFolder));
            }
        }

        // Read-only folders still extend FolderItem, so in every mode a click opens them; the mode
        // only changes their layout.
        if (actionMode == ActionMode.ADD || actionMode == ActionMode.MOVE) {

            for (Dataset dataset : app.getUsers()) {
                for (String mapKid : dataset.listChildren(currentFolder)) {
                    sortedList.put(mapKid, new DisabledReadOnlyFolderItem(mapKid, currentFolder));
                }
            }

        }
        else {

            for (Dataset dataset : app.getUsers()) {
                for (String mapKid : dataset.listChildren(currentFolder)) {
                    sortedList.put(mapKid, new ReadOnlyFolderItem(mapKid, currentFolder));
                }
            }

        }

        // The up entry carries a copy of the path minus its last name; removing from the copy
        // leaves currentFolder untouched. [a, b] gives [a].
        if (!currentFolder.isEmpty()) {
            NodePath upFolder = new NodePath(currentFolder);
            upFolder.remove(upFolder.size() - 1);
            rootPathAdapter.add(new UpFolderItem(upFolder));
        }

        // A null label makes NewFolderItem show the add_folder_list_item text.
        if (actionMode == ActionMode.ADD || actionMode == ActionMode.MOVE) {
            rootPathAdapter.add(new NewFolderItem(null));
        }

        for (ListEntry kid : sortedList.values()) {
            rootPathAdapter.add(kid);
        }

        // Before the first location arrives the overlay has no position; ranges then stay null and
        // distance ordering is not possible.
        Waypoint pos = app.getOverlay().getPosition();
        GeoPoint geoPoint = null;
        if (pos != null) {
            geoPoint = pos.getPosition();
        }

        Map<?, ListEntry> pointEntries;
        // Distance order is used only when asked for and a position is known; otherwise the
        // name-ordered branch below runs.
        if (orderByDistance && geoPoint != null) {
            Map<Long, ListEntry> byRange = new TreeMap<Long, ListEntry>();

            for (Waypoint point : app.getCurrentUser().getItems(currentFolder).values()) {
                // The range in meters fills the high 32 bits of the key and the running count the
                // low bits; two points both 120 m away get keys 120·2^32 + 0 and 120·2^32 + 1, so
                // they sort after anything nearer and keep their meeting order.
                Integer range = (int) GeoUtils.distanceMeters(point.getPosition(), geoPoint);
                // The order met breaks ties, so points at the same range all stay.
                Long key = ((long) range << 32) + byRange.size();
                if (itemKind == ItemKind.POI) {
                    byRange.put(key, new PoiItem(point.getId(), range, currentFolder));
                }
                else {
                    byRange.put(key, new DisabledPoiItem(point.getId(), range, currentFolder));
                }
            }

            // Points from read-only datasets become ActivePoiItem: selectable in the list but
            // locked, so they get no context menu.
            for (Dataset dataset : app.getUsers()) {
                for (Waypoint point : dataset.getItems(currentFolder).values()) {
                    Integer range = (int) GeoUtils.distanceMeters(point.getPosition(), geoPoint);
                    Long key = ((long) range << 32) + byRange.size();
                    if (itemKind == ItemKind.POI) {
                        byRange.put(key, new ActivePoiItem(point.getId(), range, currentFolder));
                    }
                    else {
                        byRange.put(key, new DisabledPoiItem(point.getId(), range, currentFolder));
                    }
                }
            }

            pointEntries = byRange;
        }
        else {
            // Keys are point ids compared case-insensitively, so a read-only point whose id
            // matches a user point, ignoring case, replaces it in the list.
            Map<String, ListEntry> byName = new TreeMap<String, ListEntry>(String.CASE_INSENSITIVE_ORDER);

            for (Waypoint point : app.getCurrentUser().getItems(currentFolder).values()) {
                Integer range = null;
                if (geoPoint != null) {
                    range = (int) GeoUtils.distanceMeters(point.getPosition(), geoPoint);
                }

                if (itemKind == ItemKind.POI) {
                    byName.put(point.getId(), new PoiItem(point.getId(), range, currentFolder));
                }
                else {
                    byName.put(point.getId(), new DisabledPoiItem(point.getId(), range, currentFolder));
                }
            }

            for (Dataset dataset : app.getUsers()) {
                for (Waypoint point : dataset.getItems(currentFolder).values()) {
                    Integer range = null;
                    if (geoPoint != null) {
                        range = (int) GeoUtils.distanceMeters(point.getPosition(), geoPoint);
                    }

                    if (itemKind == ItemKind.POI) {
                        byName.put(point.getId(), new ActivePoiItem(point.getId(), range, currentFolder));
                    }
                    else {
                        byName.put(point.getId(), new DisabledPoiItem(point.getId(), range, currentFolder));
                    }
                }
            }

            pointEntries = byName;
        }

        // Only points count here; a folder with subfolders but no points still ends with the empty
        // entry.
        if (pointEntries.isEmpty()) {
            rootPathAdapter.add(new EmptyItem());
        }
        else {
            for (ListEntry entry : pointEntries.values()) {
                rootPathAdapter.add(entry);
            }
        }

        return rootPathAdapter;
    }

    /**
     * Builds the short toast used while waiting for a location. A null message becomes empty, the
     * waiting_for_fix text is appended, and position_warning is appended too when the application
     * already reports a position.
     */
    private Toast makeWaitingToast(String message)
    {
        String msg = message != null? message : "";

        msg += getString(R.string.waiting_for_fix);
        if (app.hasPosition()) {
            msg += getString(R.string.position_warning);
        }

        return Toast.makeText(this, msg, Toast.LENGTH_SHORT);
    }

    /**
     * Looks the id up in the user dataset first and then in the other datasets in iteration order;
     * the first match wins and null means no dataset has it.
     */
    private Waypoint findPoi(NodePath folder, String id) {
        assert folder != null;
        assert id != null;

        Waypoint poi = app.getCurrentUser().getItem(folder, id);
        if (poi == null) {
            Iterator<Dataset> iterator = app.getUsers().iterator();
            while (iterator.hasNext() && poi == null) {
                Dataset dataset = iterator.next();
                poi = dataset.getItem(folder, id);
            }
        }
        return poi;
    }

    /**
     * Shows a one-button alert with a title resource and a message string; a null listener lets
     * the OK button just close it.
     */
    private void showAlert(int title_rid, String message, DialogInterface.OnClickListener listener) {
        View alertDialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_alert, null);
        TextView tv = (TextView) alertDialogLayout.findViewById(R.id.message_text);
        tv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertDialogLayout);
        builder.setTitle(title_rid);
        builder.setPositiveButton(R.string.ok, listener);

        builder.show();
    }

    /**
     * Shows a two-button confirmation; only the ok listener performs the action, and a null cancel
     * listener just closes the dialog.
     */
    private void showConfirm(int title_rid, String message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
        View alertDialogLayout = LayoutInflater.from(this).inflate(R.layout.dialog_confirm, null);
        TextView tv = (TextView) alertDialogLayout.findViewById(R.id.message_text);
        tv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(alertDialogLayout);
        builder.setTitle(title_rid);
        builder.setPositiveButton(R.string.ok, ok);
        builder.setNegativeButton(R.string.cancel, cancel);

        builder.show();
    }

    private void checkPlayServices(Context context) {
        // the availability result is not acted upon
        com.google.android.gms.common.c.a().a(context);
    }

    /**
     * Wires a ViewSwitcher holding two list views into a folder browser. The shown list holds the
     * current folder; going into a folder or up fills the hidden list with the new folder's
     * adapter and flips to it with a slide. folder is a private copy of actionFolder that
     * navigation edits in place. listener.onConfirm gets it with a null id on each folder change
     * and with a name when a selectable point is clicked, and onNewFolder gets names typed for new
     * folders. ordered turns on the rename, remove and move context menu.
     */
    private void setupListViews(View rootView, final Dialog dialogWindow,
                                final ActionMode actionMode,
                                final ItemKind itemKind,
                                boolean ordered,
                                final NodePath actionFolder,
                                final NodePath disabledFolder,
                                final SelectionListener listener) {

        final String[] id_text = new String[] { null };
        // Copying keeps navigation from editing the caller's path, such as the application's user
        // location.
        final NodePath folder = new NodePath(actionFolder);
        final String pathString = getString(R.string.std_id_list_path);
        final ViewSwitcher switcher = (ViewSwitcher) rootView.findViewById(R.id.list_switcher);

        final ImageButton sortButton = (ImageButton) rootView.findViewById(R.id.tsd_sort_by_range);
        // The sort toggle works only in SELECT mode. In other modes it gets no click listener, so
        // it stays unselected and lists are ordered by name. In the drawer the same button is
        // reused on every opening, so its state carries over.
        if (actionMode == ActionMode.SELECT) {
            sortButton.setVisibility(View.VISIBLE);
            sortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Flips the selected state and rebuilds the shown list in the new order.
                    ImageButton b = (ImageButton) view;
                    boolean toggle = !b.isSelected();
                    b.setSelected(toggle);
                    ListView listView = (ListView) switcher.getCurrentView();
                    ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, toggle, actionMode, itemKind, disabledFolder);
                    listView.setAdapter(rootPathAdapter);
                }
            });
        }

        ListView currentListView = (ListView) switcher.getCurrentView();
        ListView nextListView = (ListView) switcher.getNextView();

        // Both list views map to the shared handler so either can show the context menu.
        // setListener replaces any earlier listener, so after a context-menu action the list that
        // gets rebuilt belongs to the browser set up most recently with ordered true.
        if (ordered) {
            ContextMenuRegistry.getInstance().register(this, currentListView, contextMenuHandler);
            ContextMenuRegistry.getInstance().register(this, nextListView, contextMenuHandler);

            contextMenuHandler.setListener(new ContextMenuHandler.ViewClickListener() {
                @Override
                public void onClick(View view) {
                    ListView listView = (ListView) view;
                    boolean reindex = false;
                    // Distance order survives the rebuild only in SELECT mode with the sort toggle
                    // on.
                    if (actionMode == ActionMode.SELECT) {
                        reindex = sortButton.isSelected();
                    }
                    ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, reindex, actionMode, itemKind, disabledFolder);
                    listView.setAdapter(rootPathAdapter);
                }
            });
        }

        // Shows the std_id_list_path text followed by the folder path; every navigation step below
        // refreshes it.
        final TextView pathText = (TextView) rootView.findViewById(R.id.tsd_path_text);
        pathText.setText(pathString + folder.toString());

        ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, sortButton.isSelected(), actionMode, itemKind, disabledFolder);
        currentListView.setAdapter(rootPathAdapter);

        final OnItemClickListener listSelectionListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked list's parent is the switcher that holds both lists.
                ViewSwitcher switcher = (ViewSwitcher) parent.getParent();
                // Only the list on show reacts; a click reaching the hidden list is dropped.
                if (parent != switcher.getCurrentView()) {
                    return;
                }

                ListEntry item = (ListEntry) parent.getItemAtPosition(position);

                // The up entry must be tested before FolderItem because UpFolderItem is a
                // subclass; in the other order, going up would try to open a folder named after
                // the up label.
                if (item instanceof UpFolderItem) {

                    // Going up removes the last name; going into a folder appends one. [a, b]
                    // becomes [a] here.
                    folder.remove(folder.size() - 1);
                    ListView nextView = (ListView) switcher.getNextView();
                    ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, sortButton.isSelected(), actionMode, itemKind, disabledFolder);
                    nextView.setAdapter(rootPathAdapter);

                    pathText.setText(pathString + folder);

                    switcher.setInAnimation(TrueBearingActivity.this, R.anim.slide_right_in);
                    switcher.setOutAnimation(TrueBearingActivity.this, R.anim.slide_right_out);
                    switcher.showNext();
                    // A null id tells the listener only the folder changed. The NodePath passed is
                    // the same instance that later navigation keeps mutating.
                    listener.onConfirm(folder, null);
                }
                else if (item instanceof FolderItem) {

                    // Opens any FolderItem subclass, including read-only and disabled folders, by
                    // appending its name.
                    folder.add(item.getLabel());
                    ListView nextView = (ListView) switcher.getNextView();
                    ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, sortButton.isSelected(), actionMode, itemKind, disabledFolder);
                    nextView.setAdapter(rootPathAdapter);

                    pathText.setText(pathString + folder);

                    switcher.setInAnimation(TrueBearingActivity.this, R.anim.slide_left_in);
                    switcher.setOutAnimation(TrueBearingActivity.this, R.anim.slide_left_out);
                    switcher.showNext();
                    listener.onConfirm(folder, null);
                }
                else if (item instanceof NewFolderItem) {

                    // Empty input is ignored. The entered name goes to listener.onNewFolder, and
                    // every listener passed in this file creates a folder of that name there. The
                    // list is then rebuilt in the current view.
                    createTextInputDialog(
                            getString(R.string.std_new_cat),
                            "Specify folder:",
                            null,
                            new TextInputListener() {
                                @Override
                                public void onInput(String f) {
                                    if (f != null && f.length() > 0) {
                                        listener.onNewFolder(folder, f);
                                        pathText.setText(pathString + folder);

                                        ListView view = (ListView) switcher.getCurrentView();
                                        ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, sortButton.isSelected(), actionMode, itemKind, disabledFolder) ;
                                        view.setAdapter(rootPathAdapter);
                                    }
                                }
                            }).show();
                }
                else {
                    // DisabledPoiItem is tested first because it extends PoiItem; ActivePoiItem
                    // also extends PoiItem, so points from read-only datasets can be picked.
                    if (item instanceof DisabledPoiItem) {
                        // disabled entries cannot be picked
                    }
                    else if (item instanceof PoiItem) {
                        id_text[0] = item.getLabel();
                        if (id_text[0] != null) {
                            listener.onConfirm(folder, id_text[0]);
                        }
                    }
                }
            }

        };
        // The two lists take turns being shown, so both need the same click handling.
        currentListView.setOnItemClickListener(listSelectionListener);
        nextListView.setOnItemClickListener(listSelectionListener);

        // A right swipe goes up one folder, like the up entry. Other directions are not consumed,
        // so normal list scrolling still works.
        final GestureDetector detector = new GestureDetector(TrueBearingActivity.this, new SwipeGestureListener(new SwipeListener() {
            public boolean onSwipe(SwipeDirection direction) {
                if (direction == SwipeDirection.RIGHT) {

                    switcher.setInAnimation(TrueBearingActivity.this, R.anim.slide_right_in);
                    switcher.setOutAnimation(TrueBearingActivity.this, R.anim.slide_right_out);

                    // The touch listener never passes events to this detector at the top folder,
                    // so the path here is never empty when the last name is removed.
                    folder.remove(folder.size() - 1);
                    ListView nextView = (ListView) switcher.getNextView();
                    View contentView = (View) switcher.getParent();
                    // The sort button is looked up through the switcher's parent rather than the
                    // captured one; in every layout used here both are the same view.
                    ImageButton sortButton = (ImageButton) contentView.findViewById(R.id.tsd_sort_by_range);
                    ArrayAdapter<ListEntry> rootPathAdapter = buildListAdapter(folder, sortButton.isSelected(), actionMode, itemKind, disabledFolder);
                    nextView.setAdapter(rootPathAdapter);
                    switcher.showNext();
                    listener.onConfirm(folder, null);
                    return true;
                }
                return false;
            }
        }));

        OnTouchListener touchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // At the top folder the detector is skipped and the event passes to the list
                // unchanged.
                if (folder.size() == 0) {
                    return false;
                }
                else if (detector.onTouchEvent(event)) {
                    pathText.setText(pathString + folder);
                    return true;
                }
                return false;
            }
        };

        currentListView.setOnTouchListener(touchListener);
        nextListView.setOnTouchListener(touchListener);
    }

    /**
     * Fills the drawer content with a browser in the given mode that starts at the user location,
     * has context menus on and greys out no folder.
     */
    private void setupPoiSwitcher(View rootView, ActionMode actionMode, SelectionListener listener) {
        setupListViews(rootView, null, actionMode, ItemKind.POI, true, app.getUserLocation(), null, listener);
    }

    /**
     * Moves the camera to the overlay's current position. When the target is more than a few units
     * away, it then widens the view around the center using 2.3 times each coordinate difference.
     * Coordinates are integers of degrees times one million, as onLocationChanged builds them. A
     * target 10 units north gives deltaLat 23 and deltaLng 0; 23 exceeds 5, so the widening runs
     * once the move ends.
     */
    private void fitCenter(GeoPoint gps, GeoPoint target) {
        Waypoint gpsPos = app.getOverlay().getPosition();
        if (gpsPos != null) {

            final double deltaLat = Math.abs(gps.getMicroLat() - target.getMicroLat()) * 2.3;
            final double deltaLng = Math.abs(gps.getMicroLng() - target.getMicroLng()) * 2.3;

            CameraReturnCallbackHandler cameraCallbackHandler = null;
            // Differences summing to 5 or less leave the zoom as it is after the move.
            if (deltaLat + deltaLng > 5 ) {
                cameraCallbackHandler = new CameraReturnCallbackHandler() {
                    @Override
                    public void onCameraReturn() {
                        app.getCameraController().animateAroundCenter((int) deltaLat, (int) deltaLng, null);
                    }
                };
            }

            // Only the difference uses the gps argument; the camera goes to the overlay's
            // position, which is where that argument comes from in recenterMap.
            app.getCameraController().moveTo(gpsPos.getPosition(), cameraCallbackHandler);
        }
    }

    private void setTargetPoint(Waypoint position)
    {
        app.getOverlay().setTargetPoint(position);
    }

    /**
     * Reports whether the folder exists as a node in the user dataset or in any other dataset,
     * stopping at the first match.
     */
    private boolean hasFolderContent(NodePath folder) {
        boolean result = false;
        Dataset user = app.getCurrentUser();
        if (user.hasNode(folder)) {
            result = true;
        }
        else {
            Iterator<Dataset> iterator = app.getUsers().iterator();
            while (!result && iterator.hasNext()) {
                Dataset ds = iterator.next();
                if (ds.hasNode(folder)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * The dialog is shown at once only when nothing is queued, and it stays at the head while on
     * screen. Otherwise the type is appended unless it is already waiting or showing, so pressing
     * help twice queues it once.
     */
    private void enqueueDialog(DialogType type) {
        if (dialogQueue.isEmpty()) {
            dialogQueue.add(type);
            Dialog dlg = createDialog(type);
            dlg.show();
        }
        else if (!dialogQueue.contains(type)) {
            dialogQueue.add(type);
        }
    }

    /**
     * Centers the camera on the midpoint between position and target, then widens around it by 1.4
     * times the latitude difference and 2 times the longitude difference when their sum exceeds
     * 20. For gps (10000000, 20000000) and target (10000100, 20000300) the center is (10000050,
     * 20000150), deltaLat 140, deltaLng 600, and the sum 740 triggers the widening.
     */
    private void fitBounds(GeoPoint gps, GeoPoint target) {
        // Integer division truncates toward zero, so an odd sum loses half a unit.
        int midLat = (gps.getMicroLat() + target.getMicroLat()) / 2;
        int midLng = (gps.getMicroLng() + target.getMicroLng()) / 2;
        GeoPoint bounds = new GeoPoint(midLat, midLng);

        final double deltaLat = Math.abs(gps.getMicroLat() - target.getMicroLat()) * 1.4;
        final double deltaLng = Math.abs(gps.getMicroLng() - target.getMicroLng()) * 2;

        CameraReturnCallbackHandler cameraCallbackHandler = null;
        if (deltaLat + deltaLng > 20 ) {
            cameraCallbackHandler = new CameraReturnCallbackHandler() {
                @Override
                public void onCameraReturn() {
                    app.getCameraController().animateAroundCenter((int) deltaLat, (int) deltaLng, null);
                }
            };
        }

        app.getCameraController().moveTo(bounds, cameraCallbackHandler);
    }

    /**
     * Gives the GPS dialog's anonymous listener a way to end this activity.
     */
    private void finishActivity()
    {
        finish();
    }

    /**
     * Builds the non-cancelable prompt shown when GPS is switched off. Yes opens the system
     * location settings, and No closes the dialog and finishes the activity, so the app does not
     * run without GPS being offered first.
     */
    private AlertDialog createGpsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.enable_gps_message_title);
        dialogBuilder.setMessage(R.string.enable_gps_message)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openLocationSettings();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finishActivity();
                    }
                });
        return dialogBuilder.create();
    }

    /**
     * Records this app's PackageInfo on the application, then compares the stored "version"
     * preference with the installed versionName: none stored queues the new-install welcome, a
     * different one queues the update welcome, and a match queues nothing. The package name is
     * fixed in the call; if it cannot be found the activity fails with a RuntimeException.
     */
    private void checkWelcomeDialogs()
    {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    "com.elvanix.apps.bearing", 0);

            app.setPackageInfo(packageInfo);

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // When the current preferences hold no version, an older preferences file named
        // TrueBearing.xml is checked; its stored version is read and the file is deleted, so this
        // lookup happens at most once.
        String version = app.getPreferences().getString("version", null);
        if (version == null) {
            // check if upgrading
            File filesDir = getFilesDir();
            // The shared_prefs directory is found as a sibling of the app's files directory.
            File parentFile = filesDir.getParentFile();
            File sharedPrefsDir = new File(parentFile, "shared_prefs");
            File oldSettingsPath = new File(sharedPrefsDir, "TrueBearing.xml");
            if (oldSettingsPath.exists()) {
                SharedPreferences oldSettings = getSharedPreferences("TrueBearing", Context.MODE_PRIVATE);
                version = oldSettings.getString("version", null);
                oldSettingsPath.delete();
            }
        }

        String installedVersion = app.getPackageInfo().versionName;
        if (version == null) {
            enqueueDialog(DialogType.WELCOME_ALERT_NEW);
        }
        else if (!version.equals(installedVersion)) {
            enqueueDialog(DialogType.WELCOME_ALERT_UPDATE);
        }
    }

    /**
     * Loads every file whose name ends with the point-file suffix. The file named pointfile_name
     * becomes the editable user dataset and every other one is added to the read-only list. It
     * then restores the last target from preferences: the folder path from lastPathKey and the id
     * from lastPoiKey. The target found is returned, with its id cleared when it was the
     * saveMarker placeholder, or null when nothing matches.
     */
    private Waypoint loadPoints() {
        String[] fileList = getFilesDir().list(
                new FilenameFilter() {
                    public boolean accept(File dir, String filename)
                    {
                        return filename.endsWith(getString(R.string.pointfile_sufix));
                    }
                });

        // A file that cannot be opened is skipped without notice.
        for (int i = 0; i < fileList.length; ++i) {
            try {
                FileInputStream fis = openFileInput(fileList[i]);
                if (fileList[i].equals(getString(R.string.pointfile_name))) {
                    Dataset mainDataset = Dataset.read(fis);
                    app.setCurrentUser(mainDataset);
                }
                else {
                    Dataset dataset = Dataset.read(fis);
                    app.getUsers().add(dataset);
                }
            } catch (FileNotFoundException e) {
            }
        }

        // Marks the freshly loaded user dataset as unmodified so persistPoints does not rewrite it
        // unless something changes.
        app.getCurrentUser().setModified(false);

        SharedPreferences appPrefs = app.getPreferences();
        // With no stored id the saveMarker default is tried, which finds a placeholder saved at
        // the root by saveState.
        String savedPoi = appPrefs.getString(lastPoiKey, saveMarker);

        String folderString = appPrefs.getString(lastPathKey, null);
        if (folderString != null) {
            // The first character is dropped and the rest split on runs of commas, slashes or
            // spaces: "/a/b" gives "a/b" and then [a, b]. A path of one character leaves nothing
            // and keeps the root folder.
            folderString = folderString.substring(1, folderString.length());
            if (folderString.length() > 0) {
                String[] folderArray = folderString.split("[,/ ]+");
                NodePath lastFolder = new NodePath(folderArray);
                app.setLastLocation(lastFolder);
                // A stored folder that no dataset has any more falls back to the root and cancels
                // the saved id, so no target is restored.
                if (!hasFolderContent(app.getLastLocation())) {
                    app.setLastLocation(rootPath);
                    savedPoi = null;
                }
                // The browser starts where the target lives.
                app.setUserLocation(app.getLastLocation());
            }
        }

        Waypoint savedTarget = null;
        // The user dataset is searched before the read-only ones, as in findPoi.
        if (savedPoi != null) {
            savedTarget = app.getCurrentUser().getItem(app.getLastLocation(), savedPoi);
            if (savedTarget == null) {
                Iterator<Dataset> iterator = app.getUsers().iterator();
                while (iterator.hasNext() && savedTarget == null) {
                    Dataset dataset = iterator.next();
                    savedTarget = dataset.getItem(app.getLastLocation(), savedPoi);
                }
            }
        }

        // Removing the placeholder from the root each time keeps it out of the lists; it is stored
        // again only when saveState finds an unnamed target.
        app.getCurrentUser().removeItem(rootPath, saveMarker);

        // savedPoi cannot be null here, because savedTarget is only set when it is not. Clearing
        // the id makes the restored target unnamed again.
        if (savedTarget != null && savedPoi.equals(saveMarker)) {
            savedTarget.setId(null);
        }

        return savedTarget;
    }

    /**
     * Does nothing unless the user dataset is marked modified. It writes the dataset to a
     * temporary file, renames the current point file to the backup name after deleting any older
     * backup, then renames the temporary file to the point file. A write error returns before any
     * file is renamed, so the current file is only replaced after a complete write.
     */
    private void persistPoints() {
        if (app.getCurrentUser().isModified()) {
            try
            {
                // MODE_PRIVATE replaces any temporary file left from an earlier run.
                FileOutputStream fos = openFileOutput("tempNew", MODE_PRIVATE);
                try {
                    app.getCurrentUser().write(fos);
                }
                finally {
                    fos.close();
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
                return;
            }

            File fileDir = getFilesDir();
            File bckFile = new File(fileDir, getString(R.string.backup_pointfile_name));
            File currFile = new File(fileDir, getString(R.string.pointfile_name));

            // With no current file, as on first use, no backup is made and the temporary file is
            // renamed straight into place.
            if (currFile.exists()) {
                if (bckFile.exists()) {
                    bckFile.delete();
                }
                // If the current file cannot be moved aside, the new data stays in the temporary
                // file and the current file is left as it is.
                if (!currFile.renameTo(bckFile)) {
                    return;
                }
            }

            File targetFile = new File(fileDir, getString(R.string.pointfile_name));
            File tempFile = new File(fileDir, "tempNew");
            if (tempFile.exists()) {
                if (!tempFile.renameTo(targetFile)) {
                    return;
                }
            }
        }
    }

    /**
     * Frames the map for the current state. With a position, a target and no selection mode, the
     * fit mode decides: CENTER_FIT uses fitCenter, FULL_FIT uses fitBounds, CENTER_NO_FIT only
     * moves to the position, and NO_FIT moves nothing but still redraws the overlay. With no
     * target, or in selection mode, the camera simply moves to the position. Without a position,
     * nothing happens.
     */
    private void recenterMap() {
        BearingOverlay overlay = app.getOverlay();

        if (overlay != null) {
            Waypoint location = overlay.getPosition();
            if (location != null) {
                if (overlay.hasTarget() && !overlay.isSelectionMode()) {
                    GeoPoint gps = location.getPosition();
                    GeoPoint target = overlay.getTargetPoint().getPosition();

                    // NO_FIT has no case, so a target with that mode leaves the camera where it
                    // is; onCenteringButton moves it separately for that mode.
                    switch (app.getFitMode()) {
                        case CENTER_FIT:
                            fitCenter(gps, target);
                            break;
                        case FULL_FIT:
                            fitBounds(gps, target);
                            break;
                        case CENTER_NO_FIT:
                            if (app.getCameraController() != null) {
                                app.getCameraController().moveTo(gps, null);
                            }
                            break;
                    }
                    app.getOverlay().invalidate();
                }
                else {
                    // The camera controller exists only once the map is ready, so it is checked
                    // here.
                    if (app.getCameraController() != null) {
                        app.getCameraController().moveTo(location.getPosition(), null);
                    }
                }
            }
        }
    }

    /**
     * Requests GPS updates at most every 5000 ms with no minimum distance, delivered to this
     * activity, and registers the compass. Called from onResume when permission is already
     * granted, or from onRequestPermissionsResult once fine location is granted.
     */
    private void startLocationUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, TrueBearingActivity.this);

        // Orientation tracking is on until the first location arrives, so the waiting toast
        // restarts while that is still pending.
        if (app.isOrientationTracking()) {
            ToastRepeater.getInstance().start(makeWaitingToast(null));
        }

        // prefer the rotation vector sensor, fall back to the orientation sensor
        compassSensor = app.getSensorSource().getSensor(Sensor.TYPE_ROTATION_VECTOR);
        // A returned sensor of type 0 is taken to mean no rotation-vector sensor, and the
        // orientation sensor is used instead.
        if (compassSensor.getType() == 0) {
            compassSensor = app.getSensorSource().getSensor(Sensor.TYPE_ORIENTATION);
        }
        // SENSOR_DELAY_GAME gives a faster rate than the default, keeping the arrows responsive;
        // onPause unregisters.
        app.getSensorSource().register(this, compassSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Saves the target's id and folder to preferences and writes the point file. An unnamed target
     * is first stored at the root under saveMarker, with the last location moved to the root, so
     * loadPoints can find it again. With no target both keys are cleared.
     */
    private void saveState()
    {
        Waypoint target = app.getOverlay().getTargetPoint();
        Editor saveEdit = app.getPreferences().edit();
        if (target != null) {
            // A coordinate-dialog target with no id becomes "*save*" at the root; the saved keys
            // are then "*save*" and a null path.
            if (target.getId() == null) {
                target.setId(saveMarker);

                app.getCurrentUser().putItem(rootPath, target);
                app.setLastLocation(rootPath);
            }
            saveEdit.putString(lastPoiKey, target.getId());
            // The root folder is stored as null, which removes the key, so loadPoints keeps the
            // root.
            String lastPath = app.getLastLocation().size() > 0 ? app.getLastLocation().toString() : null;
            saveEdit.putString(lastPathKey, lastPath);
            saveEdit.commit();
        }
        else {
            // Null values remove both keys; on the next start the id default saveMarker is tried
            // at the root.
            saveEdit.putString(lastPoiKey, null);
            saveEdit.putString(lastPathKey, null);
            saveEdit.commit();
        }

        // Runs in every case, so point edits not yet written are saved on shutdown.
        persistPoints();
    }

    private void openLocationSettings()
    {
        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(settingsIntent);
    }

    /**
     * Builds the dialog for a queued type: the two welcome pages, the GPS prompt and the help
     * page. Every dialog built here gets dismissListener so closing it advances dialogQueue.
     */
    protected Dialog createDialog(DialogType type) {
        Dialog dialog = null;
        switch (type ) {
        case WELCOME_ALERT_NEW:
            dialog = createWebDialog("file:///android_asset/new_install.html", R.string.welcome_title);
            break;
        case WELCOME_ALERT_UPDATE:
            dialog = createWebDialog("file:///android_asset/new_update.html", R.string.welcome_title);
            break;
        case GPS_ENABLE_ALERT:
            dialog = createGpsDialog();
            break;
        case HELP_DIALOG:
            dialog = createWebDialog("file:///android_asset/help.html", R.string.help_lable);
            break;
        default:
            break;
        }
        dialog.setOnDismissListener(dismissListener);
        return dialog;
    }

    /**
     * Feeds compass readings to the overlay's arrows. Orientation-sensor values are passed as they
     * arrive. Rotation-vector values are turned into a rotation matrix, then into azimuth, pitch
     * and roll in radians, and the azimuth is rewritten in degrees.
     */
    @Override
    public void onSensorChanged(SensorData data) {
        // The two checks are independent; a reading matches at most one, since each sensor has a
        // single type.
        if (data.getSensor().getType() == Sensor.TYPE_ORIENTATION) {
            float[] values = data.getValues();
            app.getOverlay().updateArrows(values, data.getAccuracy());
        }
        if (data.getSensor().getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Convert the rotation-vector to a 3x3 matrix.
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, data.getValues());
            float[] orientation = new float[3];
            SensorManager.getOrientation(rotationMatrix, orientation);
            // Adding 2π and taking the remainder maps the azimuth from [−π, π] into [0, 2π) before
            // converting to degrees: −π/2 gives 3π/2, that is 270 degrees, and 0.3 rad gives about
            // 17.2 degrees.
            float azimuthValue = (float) (((orientation[0] + 2.0 * Math.PI) % (2.0 * Math.PI)) * 180.0f / Math.PI);

            // skip readings near north right after a reading near south
            if (Math.abs(lastAzimuth - 180.0) < 10 && (azimuthValue < 5 || 360 - azimuthValue < 5)) {
                // lastAzimuth is not updated on a skip, so while the last kept reading lies within
                // 10 degrees of 180, every reading within 5 degrees of north keeps being dropped.
                // Last 175 and new 358 gives 360 − 358 = 2, below 5, so 358 is dropped.
                return;
            }
            lastAzimuth = azimuthValue;

            // Only the azimuth is converted; the other two entries stay in radians.
            orientation[0] = azimuthValue;

            app.getOverlay().updateArrows(orientation, data.getAccuracy());
        }
    }

    @Override
    public void onAccuracyChanged(SensorInfo sensor, int accuracy) {
        if (sensor == compassSensor) {
            // accuracy changes are not acted upon
            switch (accuracy) {
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the drawer's folder browser in SELECT mode; the drawer listener in onCreate calls
     * it from its a(View) callback. Each folder change updates the user location. Picking a point
     * makes it the target, records its folder as the last location and recenters.
     */
    void showPoiList() {

        setupPoiSwitcher(app.getContentView(), ActionMode.SELECT, new SelectionListener() {

            public void onDismiss() {
            }

            // folder is the browser's own path object, passed on every navigation step.
            public void onConfirm(NodePath folder, String id) {
                if (folder != null) {
                    app.setUserLocation(folder);
                }
                // A point id is present only when a point was clicked; a null id is a folder
                // change.
                if (id != null) {
                    // The point may come from a read-only dataset; if none is found the target
                    // stays as it was.
                    Waypoint poi = findPoi(folder, id);
                    if (poi != null) {
                        app.setLastLocation(folder);
                        setTargetPoint(poi);
                        recenterMap();
                    }
                    drawerLayout.f(Gravity.LEFT);
                }
            }

            // Adds the folder to the user dataset and writes the file unless hasItem already
            // reports that name in this folder.
            public void onNewFolder(NodePath folder, String id) {
                if (!app.getCurrentUser().hasItem(folder, id)) {
                    app.getCurrentUser().addNode(folder, id);
                    persistPoints();
                }
            }
        });
    }

    /**
     * Back is handled in order: first the drawer check, then leaving selection mode (which also
     * recenters), and only otherwise the default handling.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.g(Gravity.LEFT)) {
            drawerLayout.f(Gravity.LEFT);
        }
        else if (app.getOverlay().isSelectionMode()) {
            app.getOverlay().exitSelectionMode();
            recenterMap();
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Needs a known position and otherwise warns. In NO_FIT mode it moves the camera to the
     * position, because recenterMap leaves the camera alone for NO_FIT when a target exists; other
     * modes use recenterMap.
     */
    public void onCenteringButton(View v) {
        if (!app.hasPosition()) {
            Toast toast = Toast.makeText(this, R.string.location_unknown_warning, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (app.getFitMode() == FitMode.NO_FIT) {
            Waypoint position = app.getOverlay().getPosition();
            if (position != null) {
                app.getCameraController().moveTo(position.getPosition(), null);
            }
            else {
                Toast toast = Toast.makeText(this, R.string.location_unknown_warning, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            recenterMap();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Sets up the screen in a fixed order: toolbar and drawer, the application object, welcome
     * checks, map holder, saved points, the overlay with its listeners, the saved target,
     * preference handling and finally the sensor source and waiting toast.
     */
    @Override
    public void onCreate(Bundle unused) {
        super.onCreate(unused);

        setContentView(R.layout.main);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        a(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer);
        final android.support.v7.app.b drawerToggle = new android.support.v7.app.b(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.a(drawerToggle);

        f().a(true);
        drawerToggle.a(true);
        drawerToggle.a();

        drawerLayout.a(new DrawerLayout.f() {
            @Override
            public void a(int i) {
            }

            // Of the four callbacks only a(View) does anything: it refills the drawer list through
            // showPoiList.
            @Override
            public void a(View view) {
                showPoiList();
            }

            @Override
            public void a(View view, float v) {
            }

            @Override
            public void b(View view) {
            }
        });

        // The application object must be set before any method that reads app; the drawer callback
        // above only runs later.
        app = (TrueBearing) getApplicationContext();

        // Both locations start at the top folder; loadPoints may move them to the saved target's
        // folder.
        app.setUserLocation(rootPath);
        app.setLastLocation(rootPath);

        // Needs app and stores the package info that createWebDialog later reads.
        checkWelcomeDialogs();

        checkPlayServices(app);

        // Kept on the application so showPoiList can find the drawer's browser views.
        View mainViewRoot = findViewById(R.id.management_view);
        app.setContentView(mainViewRoot);

        SupportMapFragment f = (SupportMapFragment) e().a(R.id.mapview_fragment);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            f.l().setZ(-1.0f);
        }

        // Runs once the map can be used. It turns off map gestures through the map state, creates
        // the camera controller, and, when a last GPS location is known, feeds it through
        // onLocationChanged and zooms to it at level 13 before recentering. A SecurityException,
        // raised when location permission is missing, shows a toast instead.
        OnMapReadyCallback mapCallbackHandler = new OnMapReadyCallback() {
            @SuppressWarnings("MissingPermission")
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.c().a(true);
                app.getMapState().setGesturesEnabled(false);
                try {
                    googleMap.b(false);

                    // The camera controller exists only from here on, which is why some paths in
                    // recenterMap check it for null.
                    app.setCameraController(app.getMapState().createCameraController());

                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Location currentLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (currentLocation != null) {
                        // Passing the cached location through onLocationChanged sets the overlay
                        // position and ends the waiting state just as a live update would.
                        onLocationChanged(currentLocation);

                        GeoPoint startPoint = new GeoPoint(currentLocation);
                        app.getCameraController().moveToZoomed(startPoint, 13.0f, new CameraReturnCallbackHandler() {
                            @Override
                            public void onCameraReturn() {
                                recenterMap();
                            }
                        });

                    }
                }
                catch (SecurityException e) {
                    Toast.makeText(TrueBearingActivity.this, R.string.no_location_permission, Toast.LENGTH_LONG).show();
                }
            }
        };

        // The map holder is stored before the overlay is set up, since overlayView.init takes it
        // from the application.
        MapHolder mapHandler = new MapHolder(f, mapCallbackHandler);
        app.setMapState(mapHandler);

        // Points are loaded before the overlay so the restored target can be set on it right after
        // it is registered.
        final Waypoint savedTarget = loadPoints();

        final BearingOverlay overlayView = (BearingOverlay) findViewById(R.id.bearing_overlay);
        // Never consumes a swipe, so swipes on the overlay pass through.
        SwipeListener swipeListener = new SwipeListener() {
            public boolean onSwipe(SwipeDirection direction) {
                return false;
            }
        };

        overlayView.init(
                app.getMapState(),

                new PositionListener() {
                    // A position chosen on the overlay moves the camera there, resets the camera
                    // when the move ends, and switches the overlay into selection mode.
                    @Override
                    public void onPosition(GeoPoint geoPoint) {

                        app.getCameraController().moveTo(geoPoint, new CameraReturnCallbackHandler() {
                            @Override
                            public void onCameraReturn() {
                                app.getCameraController().resetCamera(null);
                            }
                        });
                        app.getOverlay().enterSelectionMode();
                    }
                },

                new PointListener() {
                    // A waypoint chosen on the overlay becomes the target and recenters. The last
                    // location is set to the root because the point does not come from a folder.
                    @Override
                    public void onPoint(Waypoint waypoint) {
                        setTargetPoint(waypoint);
                        app.setLastLocation(rootPath);
                        recenterMap();
                    }
                },

                swipeListener,

                new TapListener() {
                    // A tap opens the save dialog unless one is already open; its onDismiss clears
                    // savePoiDialog so the next tap can open another.
                    @Override
                    public void onTap() {
                        if (savePoiDialog == null) {
                            AudioManager audio = (AudioManager) TrueBearingActivity.this.getSystemService(Context.AUDIO_SERVICE);

                            audio.playSoundEffect(AudioManager.FX_KEY_CLICK);

                            // The dialog opens in the user location when that folder exists in the
                            // user dataset and otherwise at the root, so it never starts inside a
                            // folder that exists only in a read-only dataset.
                            NodePath saveFolder = app.getUserLocation();
                            if (!app.getCurrentUser().hasNode(saveFolder)) {
                                saveFolder = rootPath;
                            }

                            savePoiDialog = createPoiActionDialog(R.string.save_poi_title, ActionMode.ADD, ItemKind.POI, saveFolder, null, new SelectionListener() {
                                @Override
                                public void onDismiss() {
                                    savePoiDialog = null;
                                }

                                @Override
                                public void onConfirm(NodePath folder, String id) {
                                    // An empty name, such as OK pressed with a blank field, saves
                                    // nothing and warns.
                                    if ("".equals(id)) {
                                        Toast.makeText(TrueBearingActivity.this, R.string.target_not_saved_warning, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        // The id is read before any change: a null id means the
                                        // target was never stored, while a named target already
                                        // lives in the last location folder.
                                        final Waypoint target = app.getOverlay().getTargetPoint();
                                        final String targetId = target.getId();
                                        assert target != null;
                                        // A name already taken in the chosen folder: if the user
                                        // dataset holds it, overwriting needs confirmation; if
                                        // only a read-only dataset holds it, saving is refused.
                                        Waypoint targetPoi = findPoi(folder, id);
                                        if (targetPoi != null) {
                                            Waypoint currentPoi = app.getCurrentUser().getItem(folder, id);
                                            if (currentPoi != null) {

                                                String message = String.format(getResources().getText(R.string.poi_move_overwrite_warning).toString(), id);

                                                // On confirmation the same two paths as below run:
                                                // an unnamed target is stored under the new name,
                                                // and a named one is moved from the last location
                                                // and renamed.
                                                showConfirm(R.string.confirmation_alert_title, message, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        Waypoint storedTarget = target;
                                                        if (targetId == null) {
                                                            target.setId(id);
                                                            app.getCurrentUser().putItem(folder, target);
                                                        }
                                                        else {
                                                            storedTarget = app.getCurrentUser().moveItemAs(app.getLastLocation(), targetId, folder, id);
                                                        }
                                                        persistPoints();
                                                        setTargetPoint(storedTarget);
                                                        app.setUserLocation(folder);
                                                        // Both locations now point at the folder the target
                                                        // was saved in.
                                                        app.setLastLocation(app.getUserLocation());
                                                    }
                                                }, null);
                                            } else {
                                                String message = String.format(getResources().getText(R.string.ro_poi_overwrite_warning).toString(), id);
                                                showAlert(R.string.alert_title, message, null);
                                            }
                                        } else {
                                            Waypoint storedTarget;
                                            // An unnamed target is stored under the new name. A
                                            // named target is moved from its own folder, the last
                                            // location, to the chosen folder with the new name.
                                            if (targetId == null) {
                                                target.setId(id);
                                                storedTarget = app.getCurrentUser().putItem(folder, target);
                                            }
                                            else {
                                                storedTarget = app.getCurrentUser().moveItemAs(app.getLastLocation(), targetId, folder, id);
                                            }
                                            // A failed store leaves the target, the locations and
                                            // the file untouched.
                                            if (storedTarget != null) {
                                                persistPoints();
                                                setTargetPoint(storedTarget);
                                                app.setUserLocation(folder);
                                                app.setLastLocation(app.getUserLocation());
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onNewFolder(NodePath folder, String id) {
                                    if (!app.getCurrentUser().hasItem(folder, id)) {
                                        app.getCurrentUser().addNode(folder, id);
                                        persistPoints();
                                    }
                                }
                            });

                            savePoiDialog.show();
                        }
                    }
                });

        // Registered before setTargetPoint, which reaches the overlay through the application.
        app.setOverlay(overlayView);

        // The container view is optional; when present it forwards long presses to the overlay.
        BearingContainerView containerView = (BearingContainerView) findViewById(R.id.bearing_container_view);
        if (containerView != null) {
            containerView.setLongPressListener(overlayView);
        }

        if (savedTarget != null) {
            setTargetPoint(savedTarget);
        }

        // Applies setting changes while running. Each of the four keys updates one thing; other
        // keys are ignored. Enum settings are read by name with valueOf.
        final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                if ("distanceUnits".equals(key)) {
                    String distanceUnits = sharedPreferences.getString(key, null);
                    app.getOverlay().setDistanceUnits(DistanceUnits.valueOf(distanceUnits));
                }
                else
                if ("autoFitMode".equals(key)) {
                    // Missing fit-mode setting means FULL_FIT; recentering applies the new mode at
                    // once.
                    String fitMode = sharedPreferences.getString(key, FitMode.FULL_FIT.name());
                    app.setFitMode(FitMode.valueOf(fitMode));
                    recenterMap();
                }
                else
                if ("labelSize".equals(key)) {
                    String labelSize = sharedPreferences.getString(key, null);
                    app.getOverlay().setLabelSize(BearingOverlay.LabelSize.valueOf(labelSize));
                }
                else
                if ("distanceEnabled".equals(key)) {
                    app.getOverlay().setDistanceViewEnabled(sharedPreferences.getBoolean(key, true));
                }
            }
        };

        // SharedPreferences holds registered listeners only weakly, so the application keeps a
        // strong reference to stop this one from being collected.
        app.setPreferenceListener(prefListener);
        SharedPreferences pref = app.getPreferences();
        pref.registerOnSharedPreferenceChangeListener(prefListener);

        // When the key is absent, the application's current fit mode is written as the stored
        // value; otherwise the stored mode is applied.
        String mode = pref.getString("autoFitMode", null);
        if (mode == null) {
            Editor edit = pref.edit();
            edit.putString("autoFitMode", app.getFitMode().name());
            edit.commit();
        }
        else {
            app.setFitMode(FitMode.valueOf(mode));
        }

        // When absent, METERS is written to preferences and the overlay keeps its own setting; a
        // stored name that valueOf rejects falls back to METERS without rewriting the preference.
        String distanceUnits = pref.getString("distanceUnits", null);
        if (distanceUnits == null) {
            Editor edit = pref.edit();
            edit.putString("distanceUnits", DistanceUnits.METERS.name());
            edit.commit();
        }
        else {
            try {
                app.getOverlay().setDistanceUnits(DistanceUnits.valueOf(distanceUnits));
            }
            catch (RuntimeException e) {
                app.getOverlay().setDistanceUnits(DistanceUnits.METERS);
            }
        }

        // The distance view is on unless the preference says otherwise.
        app.getOverlay().setDistanceViewEnabled(pref.getBoolean("distanceEnabled", true));

        // Same pattern as distance units: NORMAL is written when absent and used when the stored
        // name is rejected.
        String labelSize = pref.getString("labelSize", null);
        if (labelSize == null) {
            Editor edit = pref.edit();
            edit.putString("labelSize", LabelSize.NORMAL.name());
            edit.commit();
        }
        else {
            try {
                app.getOverlay().setLabelSize(LabelSize.valueOf(labelSize));
            }
            catch (RuntimeException e) {
                app.getOverlay().setLabelSize(LabelSize.NORMAL);
            }
        }

        // When Build.PRODUCT is "google_sdk", the sensor source is created with noSensors set.
        boolean noSensors = "google_sdk".equals(Build.PRODUCT);
        app.setSensorSource(SensorProvider.INSTANCE.createSensorSource(this, noSensors));

        // Marks the app as waiting for its first location; onLocationChanged clears the flag and
        // stops the toast.
        app.setOrientationTracking(true);
        ToastRepeater.getInstance().start(makeWaitingToast(null));
    }

    /**
     * Menu items come from the registry, so only list views registered in setupListViews get any.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenuRegistry.getInstance().dispatchContextMenu(menu, v, menuInfo);
    }

    /**
     * Toolbar actions and the main menu are inflated into the same menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.actionbar_menu, menu);
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Saving comes first, while the overlay and datasets are still reachable.
        saveState();
        // The shared registry lets go of this activity's list views.
        ContextMenuRegistry.getInstance().viewHandlers.values().removeAll(Collections.singleton(contextMenuHandler));
        super.onDestroy();
    }

    /**
     * Opens at most one coordinate dialog; its dismiss hook clears geoCoordDialog so a later press
     * opens a new one. Selection mode is left first so the overlay returns to following the
     * target.
     */
    public void onGeoCorrdsButton(View v) {
        if (geoCoordDialog == null) {

            if (app.getOverlay().isSelectionMode()) {
                app.getOverlay().exitSelectionMode();
            }

            geoCoordDialog = createGeoCoordDialog(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    geoCoordDialog = null;
                }
            });

            assert geoCoordDialog != null;
            if (geoCoordDialog != null) {
                geoCoordDialog.show();
            }
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
    }

    /**
     * Makes the current position the target and moves the camera there. While still waiting for
     * the first location it warns instead.
     */
    public void onLoc2PoiButton(View v) {
        if (app.getOverlay().isSelectionMode()) {
            app.getOverlay().exitSelectionMode();
        }

        if (app.isOrientationTracking()) {
            Toast t = Toast.makeText(this, R.string.location_unknown_warning, Toast.LENGTH_LONG);
            t.show();
        }
        else {
            Waypoint loc = app.getOverlay().getPosition();
            if (loc != null) {
                setTargetPoint(loc);
                app.getCameraController().moveTo(loc.getPosition(), null);
            }
        }
    }

    /**
     * Handles each GPS location. The first one stops the waiting toast and clears the waiting
     * flag. The location becomes the overlay position, a pending recenter request runs once, and
     * the map is redrawn.
     */
    @Override
    public void onLocationChanged(Location location) {

        // Checked before the new position is set, so this refresh runs only while no position has
        // been recorded yet.
        if (!app.hasPosition()) {
            ToastRepeater.getInstance().update(makeWaitingToast(null));
        }

        if (app.isOrientationTracking()) {
            ToastRepeater.getInstance().stop();
            app.setOrientationTracking(false);
        }

        // Degrees are stored as integers of millionths, truncated toward zero: 47.1234567 becomes
        // 47123456 and −122.4194155 becomes −122419415.
        int latitude = (int) (location.getLatitude() * 1E6);
        int longitude = (int) (location.getLongitude() * 1E6);
        // Altitude in meters, truncated to a whole number.
        int elevation = (int) (location.getAltitude());
        Waypoint currentPoint = new Waypoint(null, latitude, longitude, elevation);

        BearingOverlay overlay = app.getOverlay();
        overlay.setPosition(currentPoint);

        // Tracking is a one-shot request: it recenters on this location and then clears itself.
        if (app.isTracking()) {

            recenterMap();

            app.setTracking(false);
        }

        MapHolder mapHandler = app.getMapState();
        mapHandler.invalidateMap();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Help goes through the dialog queue, so it waits behind any dialog on screen and is never
     * queued twice; settings opens the preferences screen, whose changes arrive through the
     * preference listener set in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.help:
                enqueueDialog(DialogType.HELP_DIALOG);
                result = true;
                break;
            case R.id.settings_menu:
                startActivity(new Intent(app, BearingPreferencesActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Undoes what onResume and startLocationUpdates set up: the waiting toast, the sensor
     * registration and the location updates.
     */
    @Override
    protected void onPause() {
        ToastRepeater.getInstance().stop();

        app.getSensorSource().unregister(this);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lm.removeUpdates(TrueBearingActivity.this);

        super.onPause();
    }

    /**
     * Turning GPS off puts the app back into waiting mode and queues the enable prompt, once even
     * if this fires repeatedly.
     */
    @Override
    public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            app.setOrientationTracking(true);

            enqueueDialog(DialogType.GPS_ENABLE_ALERT);
        }
    }

    /**
     * Turning GPS on restarts the waiting toast until a location arrives.
     */
    @Override
    public void onProviderEnabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            app.setOrientationTracking(true);
            ToastRepeater.getInstance().start(makeWaitingToast(null));
        }
    }

    /**
     * Handles the answer to the request made in onResume. Each denied permission starts a
     * repeating toast naming it, and a granted fine-location permission starts location updates.
     * Fine denied but coarse granted therefore only shows the toast.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode:
                for (int i = 0; i < permissions.length; ++i) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast toast = Toast.makeText(
                                this,
                                "True Bearing needs the following permission to function: " + permissions[i],
                                Toast.LENGTH_LONG);
                        ToastRepeater.getInstance().start(toast);
                    }
                    else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                        startLocationUpdates();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Despite their names, both flags are true when the permission is missing.
        boolean fineLocation = android.support.v4.b.a.a((Context) this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = android.support.v4.b.a.a((Context) this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED;

        // Only when both permissions are missing is permission asked for; if either is granted,
        // updates start at once.
        if (fineLocation && coarseLocation) {
            // When this check on fine location returns true, an alert with the rationale text
            // appears first, and its OK button makes the same call with both permissions and
            // permissionRequestCode that the else branch makes directly.
            if (android.support.v4.b.a.a(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                showAlert(
                        R.string.notice_title,
                        getResources().getText(R.string.fine_location_rationale).toString(),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String[] permissions = new String[] {
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                };
                                android.support.v4.b.a.a(TrueBearingActivity.this, permissions, permissionRequestCode);
                            }
                        });
            }
            else {

                String[] permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };

                android.support.v4.b.a.a(this, permissions, permissionRequestCode);
            }
        }
        else {
            startLocationUpdates();
        }
    }

    /**
     * Toggles between satellite and plain map based on the current map state; the menu icon shows
     * the new state.
     */
    public void onSatelliteButton(MenuItem view) {
        boolean status = !app.getMapState().isSatelliteOrHybrid();

        if (status) {
            view.setIcon(R.drawable.icn_sat_tog_on);
        }
        else {
            view.setIcon(R.drawable.icn_sat_tog_off);
        }

        app.getMapState().setSatelliteMode(status);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            if (status == LocationProvider.OUT_OF_SERVICE) {
            }
            else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
            }
        }
    }

    /**
     * Every touch reaching the activity is reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return true;
    }

    /**
     * Kinds of dialog that pass through dialogQueue; enqueueDialog compares by type, so each is
     * queued at most once at a time.
     */
    private enum DialogType {
        WELCOME_ALERT_NEW,
        WELCOME_ALERT_UPDATE,
        GPS_ENABLE_ALERT,
        OPTIONS_DIALOG,
        HELP_DIALOG,
        COORDS_DIALOG,
        SAVE_TARGET_DIALOG,
        LOAD_TARGET_DIALOG,
        FINE_LOCATION_EXPLANATION
    }

    /**
     * POI lists points as selectable; FOLDER builds every point as disabled so that only a folder
     * can be chosen.
     */
    private enum ItemKind {
        POI,
        FOLDER
    }

    /**
     * SELECT browses in the drawer with the sort toggle; MOVE and ADD pick a target folder and get
     * the new-folder entry, and ADD also shows the name field.
     */
    private enum ActionMode {
        SELECT,
        MOVE,
        ADD
    }

    /**
     * Serves the rename, remove and move context menu for entries of the drawer browser. Each
     * action edits the user dataset, writes the file, and calls the handler's listener with the
     * list view so the list is rebuilt.
     */
    class PoiContextMenuHandler extends ContextMenuHandler {

        /**
         * Asks before removing a folder or point of the user dataset. After a folder removal, if
         * the last location no longer exists, the overlay is reset and the last location goes to
         * the root; after a point removal the same happens when the removed point is the target
         * itself. If the entry's parent folder is not in the user dataset, only a warning is
         * shown.
         */
        private void confirmRemove(final ListEntry entry, final ViewClickListener listener, final View view) {
            final NodePath folder = entry.getFolder();
            final String id = entry.getLabel();
            final Dataset user = app.getCurrentUser();

            // The entry's folder is the folder that contains it, so this checks that the parent
            // still exists in the user dataset.
            if (user.findNode(folder) != null) {
                String message;
                if (entry instanceof FolderItem) {
                    message = String.format(getResources().getText(R.string.confirm_folder_delete_msg).toString(), id);
                }
                else {
                    message = getResources().getText(R.string.confirm_poi_delete_msg).toString() + " \"" + id + "\" ";
                }
                showConfirm(R.string.confirmation_alert_title, message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (entry instanceof FolderItem) {
                            app.getCurrentUser().removeNode(folder, id);
                            if (!app.getCurrentUser().hasNode(app.getLastLocation())) {
                                app.getOverlay().reset();
                                app.setLastLocation(rootPath);
                            }
                        }
                        else if (entry instanceof PoiItem) {
                            // Compared by identity: only the same Waypoint object as the target
                            // resets the overlay, not another point with equal values.
                            Waypoint target = app.getCurrentUser().removeItem(folder, id);
                            if (target != null && target == app.getOverlay().getTargetPoint()) {
                                app.getOverlay().reset();
                                app.setLastLocation(rootPath);
                            }
                        }
                        persistPoints();

                        if (listener != null) {
                            listener.onClick(view);
                        }
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
            }
            else {
                Toast t = Toast.makeText(TrueBearingActivity.this, R.string.unknown_target_warning, Toast.LENGTH_LONG);
                t.show();
            }
        }

        /**
         * Renames a folder in the user dataset. On success it writes the file and patches the last
         * location when the renamed folder lies on its path. Renaming b inside [a] to c with a
         * last location [a, b, d] sets position 1, giving [a, c, d]. If a named target still
         * cannot be found in the last location afterwards, the overlay is reset and the last
         * location returns to the root.
         */
        private void applyRename(NodePath folder, String oldId, String newId) {
            Dataset user = app.getCurrentUser();
            boolean result = user.renameNode(folder, oldId, newId);
            if (result) {
                persistPoints();

                // check if the renamed path is part of last location
                if (!app.getCurrentUser().hasNode(app.getLastLocation()) &&
                        app.getLastLocation().size() > folder.size() && oldId.equals(app.getLastLocation().get(folder.size()))) {
                    // Edits the application's last-location path in place; the size check above
                    // ensures a name exists at that position.
                    app.getLastLocation().set(folder.size(), newId);
                }

                BearingOverlay overlay = app.getOverlay();
                Waypoint target = overlay.getTargetPoint();
                if (target != null) {
                    String id = target.getId();
                    if (id != null) {
                        if (app.getCurrentUser().getItem(app.getLastLocation(), id) == null) {
                            overlay.reset();
                            app.setLastLocation(rootPath);
                        }
                    }
                }
            }
        }

        /**
         * True when the user dataset or any read-only dataset has an item by that name in the
         * folder; the read-only datasets are only searched when the user dataset has none.
         */
        private boolean existsInTree(final NodePath folder, final String id) {
            boolean result = false;
            Dataset user = app.getCurrentUser();
            if (!user.hasItem(folder, id)) {
                Iterator<Dataset> iterator = app.getUsers().iterator();
                while (!result && iterator.hasNext()) {
                    Dataset dataset = iterator.next();
                    result = dataset.hasItem(folder, id);
                }
            }
            else {
                result = true;
            }
            return result;
        }

        /**
         * Asks for a new name, prefilled with the old one. The same name only warns. A folder is
         * refused when the name exists in any dataset and otherwise renamed. A point whose new
         * name exists in the user dataset needs confirmation to overwrite, is refused when the
         * name exists only in a read-only dataset, and is otherwise renamed directly.
         */
        private void showRenameDialog(final ListEntry entry, final ViewClickListener listener, final View view) {

            createTextInputDialog(
                    getString(R.string.new_name_entry_title),
                    "New name",
                    entry.getLabel(),
                    new TextInputListener() {
                @Override
                public void onInput(String newName) {
                    // The comparison is case-sensitive, so changing only the case counts as a
                    // rename.
                    if (entry.getLabel().equals(newName)) {
                        Toast t = Toast.makeText(TrueBearingActivity.this, R.string.noop_rename_warning, Toast.LENGTH_LONG);
                        t.show();
                    }
                    else if (entry instanceof FolderItem) {
                        // Folder renames go through applyRename so the last location and the
                        // target are kept consistent.
                        NodePath folder = entry.getFolder();
                        if (existsInTree(folder, newName)) {
                            String message = String.format(getResources().getText(R.string.folder_overwrite_warning).toString(), newName);
                            showAlert(R.string.alert_title, message, null);
                        }
                        else {
                            applyRename(entry.getFolder(), entry.getLabel(), newName);

                            if (listener != null) {
                                listener.onClick(view);
                            }
                        }
                    }
                    else if (entry instanceof PoiItem) {

                        Waypoint targetPoi = findPoi(entry.getFolder(), newName);
                        if (targetPoi != null) {

                            // Distinguishes a clash with an editable point, which may be
                            // overwritten, from one with a read-only point, which may not.
                            Waypoint currentPoi = app.getCurrentUser().getItem(entry.getFolder(), newName);
                            if (currentPoi != null) {
                                String message = String.format(getResources().getText(R.string.poi_rename_overwrite_warning).toString(), newName);
                                showConfirm(R.string.confirmation_alert_title, message, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The point being overwritten is removed first; if it was
                                        // the target, the overlay is reset and the last location
                                        // goes to the root.
                                        Waypoint target = app.getCurrentUser().removeItem(entry.getFolder(), newName);
                                        if (target != null && target == app.getOverlay().getTargetPoint()) {
                                            app.getOverlay().reset();
                                            app.setLastLocation(rootPath);
                                        }

                                        app.getCurrentUser().renameItem(entry.getFolder(), entry.getLabel(), newName);
                                        persistPoints();

                                        if (listener != null) {
                                            listener.onClick(view);
                                        }
                                    }
                                }, null);
                            }
                            else {
                                String message = String.format(getResources().getText(R.string.ro_poi_overwrite_warning).toString(), newName);
                                showAlert(R.string.alert_title, message, null);
                            }
                        }
                        else {
                            // The file is written only when the rename returns a point; the list
                            // is refreshed either way.
                            Waypoint target = app.getCurrentUser().renameItem(entry.getFolder(), entry.getLabel(), newName);
                            if (target != null) {
                                persistPoints();
                            }

                            if (listener != null) {
                                listener.onClick(view);
                            }
                        }
                    }
                }
            }).show();
        }

        /**
         * Opens a MOVE dialog starting in the entry's own folder. For a folder entry the dialog
         * greys out the folder itself; a point entry has nothing greyed out. The chosen folder
         * arrives in onConfirm; the id passed there is ignored.
         */
        private void showMoveDialog(final ListEntry entry, final ViewClickListener listener, final View view) {
            if (entry instanceof FolderItem) {
                // Picking the folder the entry already lives in only warns, and a name already
                // present in the destination in any dataset is refused.
                createPoiActionDialog(
                        R.string.select_folder_poi_title,
                        ActionMode.MOVE,
                        ItemKind.FOLDER,
                        entry.getFolder(),
                        new NodePath(entry.getFolder()).append(entry.getLabel()),
                        new SelectionListener() {

                            public void onDismiss() {
                            }

                            // folder is the dialog's own path object, read at the moment of the
                            // confirm.
                            public void onConfirm(NodePath folder, String id) {
                                if (entry.getFolder().equals(folder)) {
                                    Toast t = Toast.makeText(TrueBearingActivity.this, R.string.noop_move_warning, Toast.LENGTH_LONG);
                                    t.show();
                                }
                                else if (existsInTree(folder, entry.getLabel())) {
                                    String message = String.format(getResources().getText(R.string.move_folder_overwrite_warning).toString(), entry.getLabel(), folder);
                                    showAlert(R.string.alert_title, message, null);
                                }
                                else {
                                    // After a successful move the file is written, the list is
                                    // rebuilt and the last location is re-rooted if it was inside
                                    // the moved folder.
                                    NodePath oldFolder = entry.getFolder();
                                    Dataset user = app.getCurrentUser();
                                    boolean result = user.moveNode(oldFolder, entry.getLabel(), folder);

                                    if (result) {
                                        persistPoints();
                                        if (listener != null) {
                                            listener.onClick(view);
                                        }
                                        NodePath paths[] = new NodePath[] {app.getLastLocation()};
                                        NodePath movedFolder = new NodePath(oldFolder).append(entry.getLabel());

                                        // A last location in or below the moved folder is
                                        // re-rooted at the destination. Moving b from [a] to [x]
                                        // turns [a, b, c] into [x, b, c].
                                        if (paths[0].size() >= movedFolder.size() && paths[0].subList(0, movedFolder.size()).equals(movedFolder)) {
                                            // The sublist starting at the old parent's length
                                            // keeps the moved folder's name and everything below
                                            // it; the destination path is then put in front.
                                            paths[0] = new NodePath(paths[0].subList(oldFolder.size(), paths[0].size()));
                                            paths[0].addAll(0, folder);
                                            app.setLastLocation(paths[0]);
                                        }
                                    }
                                }
                            }

                            // Here a new folder is refused when its name exists in any dataset,
                            // and otherwise added, written and the list rebuilt.
                            public void onNewFolder(NodePath folder, String id) {
                                if (existsInTree(folder, id)) {
                                    String message = String.format(getResources().getText(R.string.folder_overwrite_warning).toString(), id);
                                    showAlert(R.string.alert_title, message, null);
                                }
                                else {
                                    app.getCurrentUser().addNode(folder, id);
                                    persistPoints();

                                    if (listener != null) {
                                        listener.onClick(view);
                                    }
                                }
                            }
                        }).show();
            }
            else if (entry instanceof PoiItem) {

                // For points the destination list shows points disabled, so only folders can be
                // chosen.
                createPoiActionDialog(
                        R.string.select_folder_poi_title,
                        ActionMode.MOVE,
                        ItemKind.FOLDER,
                        entry.getFolder(),
                        null,
                        new SelectionListener() {
                            public void onDismiss() {
                            }

                            public void onConfirm(NodePath folder, String id) {
                                if (entry.getFolder().equals(folder)) {
                                    Toast t = Toast.makeText(TrueBearingActivity.this, R.string.noop_move_warning, Toast.LENGTH_LONG);
                                    t.show();
                                }
                                else {
                                    // A name clash in the destination: an editable point there may
                                    // be overwritten after confirmation, while a read-only one
                                    // blocks the move.
                                    Waypoint targetPoi = findPoi(folder, entry.getLabel());
                                    if (targetPoi != null) {
                                        Waypoint currentPoi = app.getCurrentUser().getItem(folder, entry.getLabel());
                                        if (currentPoi != null) {
                                            String message = String.format(getResources().getText(R.string.poi_move_overwrite_warning).toString(), entry.getLabel());
                                            showConfirm(R.string.confirmation_alert_title, message, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // If the point about to be overwritten is the
                                                    // target, the overlay is reset before the move.
                                                    Waypoint target = app.getCurrentUser().getItem(folder, entry.getLabel());
                                                    if (target == app.getOverlay().getTargetPoint()) {
                                                        app.getOverlay().reset();
                                                    }
                                                    app.getCurrentUser().moveItem(entry.getFolder(), entry.getLabel(), folder);
                                                    persistPoints();
                                                    if (listener != null) {
                                                        listener.onClick(view);
                                                    }
                                                }
                                            }, null);
                                        }
                                        else {
                                            String message = String.format(getResources().getText(R.string.ro_poi_overwrite_warning).toString(), entry.getLabel());
                                            showAlert(R.string.alert_title, message, null);
                                        }
                                    }
                                    else {
                                        // After a plain move the moved point is looked up in its
                                        // new folder; when it is the target, the last location
                                        // follows it there.
                                        app.getCurrentUser().moveItem(entry.getFolder(), entry.getLabel(), folder);
                                        persistPoints();
                                        if (listener != null) {
                                            listener.onClick(view);
                                        }

                                        Waypoint target = app.getCurrentUser().getItem(folder, entry.getLabel());
                                        if (target == app.getOverlay().getTargetPoint()) {
                                            app.setLastLocation(folder);
                                        }
                                    }
                                }
                            }

                            public void onNewFolder(NodePath folder, String id) {
                                if (!app.getCurrentUser().hasItem(folder, id)) {
                                    app.getCurrentUser().addNode(folder, id);
                                    persistPoints();

                                    if (listener != null) {
                                        listener.onClick(view);
                                    }
                                }
                            }
                        }).show();
            }
        }

        /**
         * Adds the menu for a long-pressed list entry and binds its three items to the actions
         * above. The listener is read when an item is clicked, so the most recently set one
         * rebuilds the list.
         */
        @Override
        public void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
            ListView listView = (ListView) v;
            final ListEntry entry = (ListEntry) listView.getItemAtPosition(info.position);
            // Only entries that are not locked get the menu: user folders and user points.
            // Up, new-folder, read-only, active, disabled and empty entries get none.
            if (!entry.isLocked()) {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.poi_list_options_menu, menu);
                menu.findItem(R.id.rename_item).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                showRenameDialog(entry, getListener(), v);
                                return true;
                            }
                        });
                menu.findItem(R.id.remove_item).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                confirmRemove(entry, getListener(), v);
                                return true;
                            }
                        });
                menu.findItem(R.id.move_item).setOnMenuItemClickListener(
                        new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                showMoveDialog(entry, getListener(), v);
                                return true;
                            }
                        });
            }
        }
    }

    /**
     * Callbacks from the folder browser and its dialogs. onConfirm comes with a null id for a
     * folder change and with a name for a pick or a confirmed save. onNewFolder carries the folder
     * and the typed name, and onDismiss fires when a dialog closes, whether confirmed or not.
     */
    private interface SelectionListener {
        void onDismiss();
        void onConfirm(NodePath folder, String id);
        void onNewFolder(NodePath folder, String id);
    }

    /**
     * Locked point that the click handler skips; it is used when points are listed only to be
     * seen, as in folder pickers.
     */
    private class DisabledPoiItem extends PoiItem {
        public DisabledPoiItem(String label, Integer range, NodePath folder) {
            super(label, range, folder, R.layout.list_item_disabled_poi, true);
        }
    }

    /**
     * List entry for a point, carrying its distance from the current position in meters, or null
     * when no position is known.
     */
    private class PoiItem extends ListItem {
        Integer range;

        public PoiItem(String label, Integer range, NodePath folder) {
            super(label, R.layout.list_item_poi, false);
            setFolder(folder);
            this.range = range;
        }

        public PoiItem(String label, Integer range, NodePath folder, int resId, boolean locked) {
            super(label, resId, locked);
            setFolder(folder);
            this.range = range;
        }

        /**
         * Formats the range in the overlay's units followed by a space, or returns an empty string
         * when there is no range. METERS switches to KILOMETERS from 1000 m on, so 1500 m is
         * formatted as kilometers while 999 m stays in meters; other units are used as they are.
         */
        public String getDistanceText() {

            String result = null;
            DistanceUnits units = app.getOverlay().getDistanceUnits();

            if (range != null) {

                if (units == DistanceUnits.METERS && range >= 1000) {
                    units = DistanceUnits.KILOMETERS;
                }

                result = app.getOverlay().formatDistance(range, units) + " ";
            } else {
                result = "";
            }

            return result;
        }
    }

    /**
     * Point from a read-only dataset: normal point layout and selectable, but locked so it gets no
     * context menu.
     */
    private class ActivePoiItem extends PoiItem {
        public ActivePoiItem(String label, Integer range, NodePath folder) {
            super(label, range, folder, R.layout.list_item_poi, true);
        }
    }

    /**
     * The "up" entry. Its folder is the parent path the browser returns to, and it is locked so it
     * gets no context menu.
     */
    private class UpFolderItem extends FolderItem {
        public UpFolderItem(NodePath folder) {
            super(getString(R.string.up_folder_list_item), folder, R.layout.list_item_up_folder, true);
        }
    }

    /**
     * Shown when a folder has no points; ItemAdapter.isEnabled makes it unclickable.
     */
    private class EmptyItem extends ListItem {
        public EmptyItem() {
            super(getString(R.string.empty_list), R.layout.list_item_empty, true);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Entry that opens the new-folder dialog; with a null or empty label it shows the
     * add_folder_list_item text.
     */
    private class NewFolderItem extends ListItem {
        public NewFolderItem(String label) {
            super(label, R.layout.list_item_new_folder, true);
        }

        @Override
        public String toString() {
            String result = label;
            if (result == null || result.length() == 0) {
                result = getString(R.string.add_folder_list_item);
            }
            return result;
        }
    }

    /**
     * Read-only folder listed in ADD and MOVE modes: disabled layout and locked, but still opens
     * on click.
     */
    private class DisabledReadOnlyFolderItem extends FolderItem {
        public DisabledReadOnlyFolderItem(String label, NodePath folder) {
            super(label, folder, R.layout.list_item_disabled_ro_folder, true);
            setFolder(folder);
        }
    }

    /**
     * Read-only folder listed in SELECT mode: opens on click but is locked.
     */
    private class ReadOnlyFolderItem extends FolderItem {
        public ReadOnlyFolderItem(String label, NodePath folder) {
            super(label, folder, R.layout.list_item_read_only_folder, true);
            setFolder(folder);
        }
    }

    /**
     * The user folder being moved, greyed out and locked in the move dialog.
     */
    private class DisabledFolderItem extends FolderItem {
        public DisabledFolderItem(String label, NodePath folder) {
            super(label, folder, R.layout.list_item_disabled_folder, true);
            setFolder(folder);
        }
    }

    /**
     * User folder entry; label is the folder's name and folder is the path of the folder that
     * contains it. The two-argument form is unlocked, so it gets the context menu.
     */
    private class FolderItem extends ListItem {
        public FolderItem(String label, NodePath folder) {
            super(label, R.layout.list_item_folder, false);
            setFolder(folder);
        }

        public FolderItem(String label, NodePath folder, int resId, boolean locked) {
            super(label, resId, locked);
            setFolder(folder);
        }
    }

    /**
     * The locked flag only controls the context menu: false means the entry belongs to the
     * user dataset and can be renamed, removed or moved. Clicks are routed by type, not by this
     * flag.
     */
    private abstract class ListItem implements ListEntry {
        private int layoutRes;
        /**
         * Path of the containing folder; every entry of one list holds the same NodePath the list
         * was built for.
         */
        private NodePath folder = null;
        protected String label;
        /**
         * Checked only by populateContextMenu.
         */
        private boolean locked = false;

        public ListItem(String label, int layoutRes, boolean locked) {
            this.layoutRes = layoutRes;
            this.label = label;
            this.locked = locked;

        }

        public void setFolder(NodePath folder) {
            this.folder = folder;
        }

        public boolean isLocked() {
            return locked;
        }

        public NodePath getFolder() {
            return folder;
        }

        public int getLayoutRes() {
            return layoutRes;
        }

        public String getLabel() {
            return label;
        }

        public String toString() {
            return getLabel();
        }
    }

    /**
     * What the list adapter and the context menu need from an entry; toString gives the text shown
     * in the row.
     */
    private interface ListEntry {
        boolean isLocked();
        NodePath getFolder();
        int getLayoutRes();
        String getLabel();
        String toString();
    }

    /**
     * Receives the text from createTextInputDialog, possibly empty.
     */
    private interface TextInputListener {
        void onInput(String text);
    }

    /**
     * Adapter for one folder listing. Row views are cached per position and reused instead of the
     * recycled view, so entries must not change once the list is shown; every change here builds a
     * new adapter instead.
     */
    private class ItemAdapter extends ArrayAdapter<ListEntry> {

        /**
         * Keyed by position; holds one inflated row per entry for as long as the adapter lives.
         */
        Map<Integer, View> viewCache = new TreeMap<Integer, View>();

        public ItemAdapter(Context appContext) {
            super(appContext, 0);
        }

        /**
         * Returning false makes the list ask isEnabled for each row, which is what makes the empty
         * entry unclickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Inflates the entry's own layout on first use, sets its text, and for points fills the
         * range view when the layout has one.
         */
        public View getView(int position, View view, ViewGroup parent) {
            View currView = viewCache.get(position);
            if (currView == null) {
                ListEntry entry = getItem(position);
                // The layout is inflated without a parent.
                currView = getLayoutInflater().inflate(entry.getLayoutRes(), null);
                TextView listText = (TextView) currView.findViewById(R.id.text);
                listText.setText(entry.toString());
                if (entry instanceof PoiItem) {
                    PoiItem poiItem = (PoiItem) entry;
                    TextView listRange = (TextView) currView.findViewById(R.id.range);
                    // Not every point layout has a range view, so its absence is allowed.
                    if (listRange != null) {
                        listRange.setText(poiItem.getDistanceText());
                    }
                }
                viewCache.put(position, currView);
            }
            return currView;
        }

        @Override
        public boolean isEnabled(int position) {
            ListEntry item = getItem(position);
            return !(item instanceof EmptyItem);
        }
    }

    /**
     * Process-wide registry, created on first use, that maps list views to the handler that builds
     * their context menu. Entries stay until they are removed explicitly, as onDestroy does for
     * this activity's handler.
     */
    static class ContextMenuRegistry {

        static ContextMenuRegistry instance = null;

        private HashMap<View, ContextMenuHandler> viewHandlers = new HashMap<View, ContextMenuHandler>();

        private ContextMenuRegistry() {
        }

        public static ContextMenuRegistry getInstance() {
            if (instance == null) {
                instance = new ContextMenuRegistry();
            }
            return instance;
        }

        /**
         * Stores the handler for the view and registers the view with the owning activity so long
         * presses produce a context menu; registering the same view again replaces its handler.
         */
        public void register(Activity owner, View listView, ContextMenuHandler handler) {
            viewHandlers.put(listView, handler);
            owner.registerForContextMenu(listView);
        }

        /**
         * Views without a handler get no items from here.
         */
        public void dispatchContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            ContextMenuHandler menuHandler = viewHandlers.get(v);
            if (menuHandler != null) {
                menuHandler.populateContextMenu(menu, v, menuInfo);
            }
        }
    }

    /**
     * Builds the context menu for a registered view; subclasses call the stored listener after an
     * action so the view can refresh.
     */
    abstract static class ContextMenuHandler {

        /**
         * Set by setupListViews; null until then, and the actions check for null before calling
         * it.
         */
        ViewClickListener listener = null;

        public abstract void populateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);

        interface ViewClickListener {
            void onClick(View v);
        }

        public void setListener(ViewClickListener listener) {
            this.listener = listener;
        }

        public ViewClickListener getListener() {
            return listener;
        }
    }

    /**
     * Holds the longitude and latitude fields of the coordinate dialog, prefilled from the current
     * target or left empty, and reads them back as a GeoPoint.
     */
    private class GeoCoordEditor {

        EditText lonField = null;
        EditText latField = null;
        String latText = null;
        String lonText = null;

        /**
         * listener may be null; when set, it hears every focus change on either field, gaining
         * focus as well as losing it.
         */
        public GeoCoordEditor(View geoCoordLayoutView, final CompletionListener listener) {
            lonField = (EditText) geoCoordLayoutView.findViewById(R.id.longitude);
            latField = (EditText) geoCoordLayoutView.findViewById(R.id.latitue);

            Waypoint targetPoint = app.getOverlay().getTargetPoint();

            assert lonField != null;
            if (targetPoint != null) {
                lonText = GeoUtils.formatLongitude(targetPoint.getPosition());
            }
            else {
                lonText = "";
            }
            lonField.setText(lonText);

            assert latField != null;
            if (targetPoint != null) {
                latText = GeoUtils.formatLatitude(targetPoint.getPosition());
            }
            else {
                latText = "";
            }
            latField.setText(latText);

            OnFocusChangeListener focusListener = new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean focused) {
                    if (listener != null) {
                        listener.onFocusLost();
                    }
                }
            };

            lonField.setOnFocusChangeListener(focusListener);
            latField.setOnFocusChangeListener(focusListener);

            // Records which field has seen an editor action. After the first field's action the
            // other field gets focus with a Done action; once both have had one, the keyboard is
            // hidden.
            final boolean[] fieldsEdited = new boolean[] {false, false};

            OnEditorActionListener lonListener = new OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    fieldsEdited[0] = true;
                    if (fieldsEdited[1]) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        latField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                    else {
                        latField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        latField.requestFocus();
                    }
                    return true;
                }
            };

            lonField.setOnEditorActionListener(lonListener);

            OnEditorActionListener latListener = new OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                    fieldsEdited[1] = true;
                    if (fieldsEdited[0]) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        latField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                    else {
                        lonField.setImeOptions(EditorInfo.IME_ACTION_DONE);
                        lonField.requestFocus();
                    }
                    return true;
                }
            };

            latField.setOnEditorActionListener(latListener);
        }

        /**
         * Parses the current text of both fields, latitude first; a bad entry throws
         * CoordFormatException, which createGeoCoordDialog catches.
         */
        public GeoPoint readCoordinate() {
            return GeoUtils.parseCoordinates(latField.getText().toString(), lonField.getText().toString());
        }
    }

    /**
     * Tells a GeoCoordEditor's owner that focus changed in one of its fields.
     */
    public interface CompletionListener {
        void onFocusLost();
    }
}
