/*
 * Renders the running app once to an image instead of checking anything, so the test passes unless
 * a step throws. The permission is granted before the activity is built, and the looper is idled
 * after building and again after the fix so that each step's posted work has run before the window
 * is drawn.
 */
package com.elvanix.apps.bearing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's host here: starts TrueBearingActivity under Robolectric as a phone would, hands it
 * one GPS fix (-Dlat, -Dlon) and draws its window to target/screen.png.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TrueBearingActivity activity = Robolectric.buildActivity(TrueBearingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // Without -Dlat or -Dlon the defaults are used; a value that is not a number makes
        // parseDouble throw and the run fails.
        fix.setLatitude(Double.parseDouble(System.getProperty("lat", "45.5231")));
        fix.setLongitude(Double.parseDouble(System.getProperty("lon", "-122.6765")));
        System.out.println("GPS fix " + fix.getLatitude() + ", " + fix.getLongitude());
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        View window = activity.getWindow().getDecorView();
        // The decor view already has a size, because setup() laid it out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The relative path is resolved against the working directory, so the absolute path is
        // printed for finding the file.
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored; try-with-resources closes the
            // stream even if compress throws.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen drawn to " + file);
    }
}
