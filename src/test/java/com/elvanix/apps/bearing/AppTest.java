/*
 * Base for Robolectric tests that drive TrueBearingActivity the way a user would. start() and
 * restart() fill the shared controller and activity fields, and nearly every other helper reads
 * them, so a test calls start() or startReady() first. Helpers that cause work (fixes, targets,
 * clicks, touches, keys) idle the main looper before returning, so tasks they post have already
 * run when the test asserts. What the overlay shows is read by drawing it into a Frame, a Canvas
 * that records each text, where it stands and the paint it used. The toast repeater is a
 * singleton, so it is stopped after every test.
 */
package com.elvanix.apps.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowViewAnimator;

/** Test helper: works the app as a person does, through the activity that the manifest starts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTest.NextViewShadow.class)
public abstract class AppTest {
    /**
     * Robolectric's ShadowViewAnimator keeps the displayed child to itself, while the real
     * ViewSwitcher.getNextView reads the real field, which then never moves. This gives the child
     * that is not displayed, as a phone does.
     */
    @Implements(ViewSwitcher.class)
    public static class NextViewShadow extends ShadowViewAnimator {
        /**
         * Robolectric injects the ViewSwitcher that this shadow stands behind.
         */
        @RealObject
        private ViewSwitcher switcher;

        /**
         * Gives the other child of a two-child switcher: with child 1 displayed it returns child
         * 0, and with child 0 displayed it returns child 1.
         */
        @Implementation
        protected View getNextView() {
            return switcher.getChildAt(switcher.getDisplayedChild() == 0 ? 1 : 0);
        }
    }

    /**
     * Instance fields, so each test method gets its own; the application object itself comes from
     * Robolectric's runtime environment.
     */
    final TrueBearing app = (TrueBearing) RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Both stay null until start() runs, and each start() replaces them.
     */
    ActivityController<TrueBearingActivity> controller;
    TrueBearingActivity activity;

    /**
     * The toast repeater is a singleton, so any repeating it started would otherwise outlive this
     * test.
     */
    @After
    public void stopToasts() {
        ToastRepeater.getInstance().stop();
    }

    /**
     * Grants both fine and coarse location; the tests call this before start().
     */
    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Registering the sensor with the shadow manager lets the sensor lookups of the code under
     * test find it.
     */
    Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    /**
     * setup() takes the activity through create, start and resume and makes it visible; the idle
     * then runs whatever those steps posted.
     */
    void start() {
        controller = Robolectric.buildActivity(TrueBearingActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Starts with the location permission and the rotation-vector sensor, welcome page read. */
    void startReady() {
        // Permission and sensor come first because the activity is created inside start(); the
        // neutral button then dismisses the welcome dialog.
        grantLocation();
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        start();
        click(dialog(), AlertDialog.BUTTON_NEUTRAL);
    }

    /**
     * Only the activity is torn down; the application object, with its map state, users and files,
     * lives on into the new activity.
     */
    void restart() {
        controller.pause().stop().destroy();
        start();
    }

    /**
     * Runs every task due on the main looper at the current clock time; later delayed tasks stay
     * queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The most recently shown dialog, which may already be dismissed.
     */
    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    String text(int resId) {
        return app.getString(resId);
    }

    /**
     * The time is set to now and the fix is delivered through the shadow location manager, then
     * the looper is idled so listeners have handled it.
     */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(location);
        idle();
    }

    /** Sets an unnamed target at the position in degrees. */
    void target(double latitude, double longitude) {
        // Degrees become micro-degrees with rounding, so 45.51 gives 45510000 even when 45.51 *
        // 1e6 lands a hair below it in floating point; a plain int cast would truncate that to
        // 45509999.
        overlay().setTargetPoint(new Waypoint(null, (int) Math.round(latitude * 1e6), (int) Math.round(longitude * 1e6), 0));
        idle();
    }

    <T extends View> T view(int id) {
        // The return type is inferred from the caller, so a wrong type only fails with a
        // ClassCastException where the result is used.
        return activity.findViewById(id);
    }

    BearingOverlay overlay() {
        return view(R.id.bearing_overlay);
    }

    GeoPoint mapCenter() {
        return app.getMapState().getCenter();
    }

    /** The view under root that shows the text. */
    static View withText(View root, String text) {
        // Depth-first search in child order that returns the first match; contentEquals also
        // matches styled text against the plain string.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); ++index) {
                View found = withText(((ViewGroup) root).getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void press(int buttonTextRes) {
        // When no view shows the text, withText gives null and this throws, which fails the test.
        withText(activity.getWindow().getDecorView(), text(buttonTextRes)).performClick();
        idle();
    }

    /**
     * Sets the text without idling, since typing posts nothing that the tests wait on.
     */
    static void type(Dialog dialog, int fieldId, String text) {
        ((EditText) dialog.findViewById(fieldId)).setText(text);
    }

    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idles so the button's handler and any dialog it opens have run.
        idle();
    }

    static void ok(Dialog dialog) {
        // For the app's own dialogs that carry an ok_btn view instead of AlertDialog buttons.
        dialog.findViewById(R.id.ok_btn).performClick();
        idle();
    }

    private void touch(int action, float x, float y, long downTime) {
        // A down and its up share downTime so the view sees one gesture; the meta state is 0 and
        // the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view(R.id.bearing_container_view).dispatchTouchEvent(event);
        event.recycle();
    }

    void longPress(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, downTime);
        // Advancing the looper clock by a second passes the platform's long-press timeout, so the
        // long press fires before the up arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, x, y, downTime);
        idle();
    }

    void tap(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        // No time passes between down and up, so the gesture reads as a tap, not a long press.
        touch(MotionEvent.ACTION_DOWN, x, y, downTime);
        touch(MotionEvent.ACTION_UP, x, y, downTime);
        idle();
    }

    void key(int keyCode) {
        // A down followed by an up, as a physical key press sends.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    /** A frame that keeps the overlay's texts, where they stand, their size and its last path's colour. */
    static class Frame extends Canvas {
        /**
         * Every drawText is recorded; textSize and pathColor keep only the values from the latest
         * call, and the real drawing still happens.
         */
        final List<String> texts = new ArrayList<String>();
        final List<PointF> places = new ArrayList<PointF>();
        float textSize;
        int pathColor;

        Frame(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            places.add(new PointF(x, y));
            textSize = paint.getTextSize();
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            pathColor = paint.getColor();
            super.drawPath(path, paint);
        }
    }

    /** Draws the overlay as a frame would. */
    Frame drawOverlay() {
        BearingOverlay overlay = overlay();
        // The bitmap takes the overlay's laid-out size, so the overlay must have been laid out,
        // since createBitmap rejects a width or height of zero.
        Frame frame = new Frame(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(frame);
        return frame;
    }

    /** The distance label as drawn: its last text. */
    String label() {
        Frame frame = drawOverlay();
        // Null when nothing was drawn; otherwise this relies on the distance label being the last
        // text the overlay draws.
        return frame.texts.isEmpty() ? null : frame.texts.get(frame.texts.size() - 1);
    }

    /** Taps the middle of the distance label. */
    void tapLabel() {
        Frame frame = drawOverlay();
        PointF label = frame.places.get(frame.places.size() - 1);
        // drawText places y at the baseline, so 5 px up and 10 px right lands on the glyphs of the
        // label's first characters.
        tap(label.x + 10, label.y - 5);
    }

    /** The list that a point browser shows now. */
    static ListView list(View browser) {
        // The child the switcher displays now; it is cast straight to ListView.
        return (ListView) ((ViewSwitcher) browser.findViewById(R.id.list_switcher)).getCurrentView();
    }

    static String entries(View browser) {
        ListView list = list(browser);
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < list.getAdapter().getCount(); ++index) {
            // Joins every adapter item's toString with ", ", the same form the tests compare
            // against, such as "Trips, Home".
            result.append(index == 0 ? "" : ", ").append(list.getAdapter().getItem(index));
        }
        return result.toString();
    }

    static void click(View browser, String entry) {
        ListView list = list(browser);
        for (int index = 0; index < list.getAdapter().getCount(); ++index) {
            // Clicks the first entry whose toString matches exactly; a missing entry fails with
            // the list as it stands.
            if (entry.equals(list.getAdapter().getItem(index).toString())) {
                shadowOf(list).performItemClick(index);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " not in " + entries(browser));
    }

    View openDrawer() {
        android.widget.Toolbar toolbar = view(R.id.main_toolbar);
        for (int index = 0; index < toolbar.getChildCount(); ++index) {
            // Clicks each ImageButton child of the toolbar, which is how the drawer is opened
            // here.
            if (toolbar.getChildAt(index) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(index).performClick();
            }
        }
        idle();
        return view(R.id.management_view);
    }

    String pointFile() throws Exception {
        File file = new File(activity.getFilesDir(), text(R.string.pointfile_name));
        // An empty string when the point file does not exist yet, so contains() checks simply fail
        // rather than throw.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
