// Stand-in for the Maps SDK's SupportMapFragment: an android.app.Fragment whose view is a plain
// surface, light for the normal map and dark for satellite and hybrid, with GoogleMap's camera
// over it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    private class MapSurface extends View {
        MapSurface(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(map.b() == GoogleMap.MAP_TYPE_NORMAL ? Color.rgb(236, 232, 220) : Color.rgb(52, 74, 46));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext());
        map = new GoogleMap(surface);
        return surface;
    }

    /** Hands the map to the callback from the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The fragment's view. */
    public View l() {
        return getView();
    }
}
