// Stand-in for the Maps SDK's GoogleMap. It renders no map: it keeps a real camera (target,
// zoom, map type) over the view that SupportMapFragment shows, projects with f, and redraws that
// view when the camera or the map type changes.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    /** Camera callback: a() when the move has finished, b() when it was cancelled. */
    public interface a {
        void a();

        void b();
    }

    /** Map controls: a(boolean) would show the zoom controls, which the plain surface has not. */
    public static class UiSettings {
        public void a(boolean enabled) {
        }
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;

    GoogleMap(View view) {
        this.view = view;
    }

    void moveCamera(LatLng newTarget, float newZoom) {
        target = newTarget;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        view.invalidate();
    }

    float getZoom() {
        return zoom;
    }

    int getWidth() {
        return view.getWidth();
    }

    int getHeight() {
        return view.getHeight();
    }

    /** Width of the whole world at zoom 0, in pixels: one 256 dp tile. */
    float getTileSize() {
        return 256 * view.getResources().getDisplayMetrics().density;
    }

    /** The camera position. */
    public CameraPosition a() {
        return new CameraPosition(target);
    }

    /** The map type. */
    public int b() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    /** The map's settings. */
    public UiSettings c() {
        return uiSettings;
    }

    /** The projection for the camera as it is now. */
    public f d() {
        return new f(target, zoom, getTileSize(), view.getWidth(), view.getHeight());
    }

    /** Moves the camera. */
    public void a(a_2 update) {
        update.applyTo(this);
    }

    /** Moves the camera, then calls the callback's a() from the main looper. */
    public void a(a_2 update, final a callback) {
        a(update);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.a();
            }
        });
    }

    /** Enables or disables all gestures; the plain surface takes none either way. */
    public void a(boolean enabled) {
    }

    /** Enables or disables the my-location layer, which the plain surface does not draw. */
    public void b(boolean enabled) {
    }
}
