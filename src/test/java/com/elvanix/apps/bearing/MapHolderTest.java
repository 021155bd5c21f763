/*
 * Checks that MapHolder hands its callback the map only once both the map and a layout have
 * arrived, and only once. It also checks that no camera controller exists before that, and that
 * satellite mode switches the map type.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MapHolderTest extends AppTest {
    @Test
    public void callsBackOnceAfterBothMapAndLayout() {
        grantLocation();
        start();
        SupportMapFragment fragment = (SupportMapFragment) activity.getFragmentManager().findFragmentById(R.id.mapview_fragment);
        List<GoogleMap> ready = new ArrayList<GoogleMap>();
        MapHolder holder = new MapHolder(fragment, map -> ready.add(map));
        // Before the callback has fired there is no camera controller.
        assertEquals(null, holder.createCameraController());

        idle();
        // Idling alone is not enough; the callback also waits for a layout.
        assertEquals("map arrived, no layout yet", 0, ready.size());
        fragment.l().requestLayout();
        idle();
        assertEquals(1, ready.size());
        // A second layout does not call back again.
        fragment.l().requestLayout();
        idle();
        assertEquals(1, ready.size());
        holder.setSatelliteMode(true);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, ready.get(0).b());
        assertEquals(true, holder.isSatelliteOrHybrid());
    }
}
