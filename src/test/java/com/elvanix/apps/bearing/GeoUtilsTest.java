/*
 * Checks GeoUtils' parsing of typed latitude and longitude into micro-degrees, including the
 * message resource that each kind of rejection carries. It also checks formatting back to degrees,
 * minutes and seconds with N/S and E/W, and how NodePath prints and recognises its parent.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elvanix.apps.bearing.Dataset.NodePath;

import org.junit.Test;

public class GeoUtilsTest {
    /**
     * The input string is the assertion message, so a failure shows which form broke.
     */
    private static void assertParsed(String lat, String lng, int microLat, int microLng) {
        GeoPoint point = GeoUtils.parseCoordinates(lat, lng);
        assertEquals(lat, microLat, point.getMicroLat());
        assertEquals(lng, microLng, point.getMicroLng());
    }

    private static void assertRejected(String lat, String lng, int messageResId) {
        try {
            GeoUtils.parseCoordinates(lat, lng);
            fail(lat + " / " + lng + " was accepted");
        } catch (GeoUtils.CoordFormatException e) {
            assertEquals(lat + " / " + lng, messageResId, (int) e.getMessageResId());
        }
    }

    @Test
    public void parsesEachAcceptedForm() {
        // 45 + 30/60 + 15/3600 = 45.5041666… rounds to 45504167; W negates, and 122 + 40/60 gives
        // -122666667.
        assertParsed("N 45 30 15", "W 122 40 0", 45504167, -122666667);
        assertParsed("-45.5", "122.25", -45500000, 122250000);
        // Lower-case hemisphere letters, d and m as unit marks and a degree sign are all accepted;
        // s makes the latitude negative.
        assertParsed("s45d30m", "e10°", -45500000, 10000000);
        // A colon works as a separator: 8:15 is 8 + 15/60 = 8.25°, or 8250000.
        assertParsed("N45° 30' 15.00\"", "E8:15", 45504167, 8250000);
    }

    @Test
    public void rejectsEachMalformedField() {
        // An empty, null or unreadable field, or one with four numbers, gives the generic
        // unknown-format message.
        assertRejected("", "W 122", R.string.coord_entry_unknown);
        assertRejected(null, "W 122", R.string.coord_entry_unknown);
        assertRejected("X 45", "W 122", R.string.coord_entry_unknown);
        assertRejected("45a", "W 122", R.string.coord_entry_unknown);
        assertRejected("45 30 15 2", "W 122", R.string.coord_entry_unknown);
        assertRejected("N 45", "W 12x2", R.string.coord_entry_unknown);
        // Range checks: latitude above 90, longitude below -180, and minutes or seconds of 60 each
        // have their own message.
        assertRejected("91", "0", R.string.lat_out_of_range);
        assertRejected("45", "-181", R.string.lon_out_of_range);
        assertRejected("45 60", "0", R.string.mins_out_of_range);
        assertRejected("45", "10 30 60", R.string.secs_out_of_range);
    }

    @Test
    public void formatsBothHemispheres() {
        GeoPoint southWest = new GeoPoint(-33865000, -122500000);
        // -33.865° is 33° and 0.865 × 60 = 51.9', and 0.9 × 60 = 54.00" gives S33° 51' 54.00".
        assertEquals("S33° 51' 54.00\"", GeoUtils.formatLatitude(southWest));
        assertEquals("W122° 30' 0.00\"", GeoUtils.formatLongitude(southWest));
        GeoPoint northEast = new GeoPoint(45504167, 8250000);
        assertEquals("N45° 30' 15.00\"", GeoUtils.formatLatitude(northEast));
        assertEquals("E8° 15' 0.00\"", GeoUtils.formatLongitude(northEast));
    }

    @Test
    public void pathPrintsAndFindsItsParent() {
        // The root prints as a single slash and deeper paths as slash-separated names.
        assertEquals("/", new NodePath().toString());
        assertEquals("/a/b", new NodePath("a", "b").toString());
        NodePath parent = new NodePath("a");
        // Only a direct child counts, and the comparison is case-sensitive here: "A" is not the
        // parent side of "a/b".
        assertEquals(true, parent.isParentOf(new NodePath("a", "b")));
        assertEquals(false, parent.isParentOf(new NodePath("a", "b", "c")));
        assertEquals(false, parent.isParentOf(new NodePath("A", "b")));
        assertEquals(true, new NodePath().isParentOf(new NodePath("a")));
    }
}
