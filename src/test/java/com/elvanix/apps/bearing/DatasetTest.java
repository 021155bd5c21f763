/*
 * Exercises Dataset on its own, without Android: a folder tree of named waypoints addressed by
 * NodePath. It covers putting, renaming, moving and removing points and folders, case-insensitive
 * lookups, the modified flag, paths that lead nowhere, and a JSON write-then-read round trip. Each
 * test begins from sample(), a fresh dataset with one folder and two points whose modified flag
 * has been cleared.
 */
package com.elvanix.apps.bearing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elvanix.apps.bearing.Dataset.NodePath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class DatasetTest {
    /**
     * An empty NodePath is the root folder; trips is the folder /Trips.
     */
    private final NodePath root = new NodePath();
    private final NodePath trips = new NodePath("Trips");

    /**
     * The modified flag is cleared last, so tests can see whether their own edits set it.
     */
    private Dataset sample() {
        Dataset dataset = new Dataset("User", "x");
        dataset.addNode(root, "Trips");
        dataset.putItem(trips, new Waypoint("Peak", 45510000, -122610000, 1200));
        dataset.putItem(root, new Waypoint("Home", 45520000, -122620000, 0));
        dataset.setModified(false);
        return dataset;
    }

    @Test
    public void putsRenamesMovesAndRemovesPoints() {
        Dataset dataset = sample();
        // Lookup ignores case: "peak" finds the point stored as "Peak".
        assertEquals(1200, dataset.getItem(trips, "peak").getElevation());
        assertFalse(dataset.isModified());

        Waypoint renamed = dataset.renameItem(trips, "Peak", "Summit");
        assertEquals("Summit", renamed.getId());
        assertNull(dataset.getItem(trips, "Peak"));
        assertTrue(dataset.isModified());

        assertSame(renamed, dataset.moveItem(trips, "Summit", root));
        // Home sits in the root already, so after the move the root lists its keys as Home,
        // Summit.
        assertEquals(Arrays.asList("Home", "Summit"), Arrays.asList(dataset.getItems(root).keySet().toArray()));
        assertTrue(dataset.getItems(trips).isEmpty());

        // Removal also ignores case and returns the removed point; a second removal finds nothing
        // and gives null.
        assertSame(renamed, dataset.removeItem(root, "SUMMIT"));
        assertNull(dataset.removeItem(root, "Summit"));
    }

    @Test
    public void movesRenamesAndRemovesFolders() {
        Dataset dataset = sample();
        // The parent path Maps/Old does not exist yet; the check below shows that its folders are
        // created along the way.
        dataset.addNode(new NodePath("Maps", "Old"), "Lakes");
        assertTrue(dataset.hasNode(new NodePath("maps", "old", "lakes")));
        assertEquals(Arrays.asList("Maps", "Trips"), Arrays.asList(dataset.listChildren(root).toArray()));

        // Moving a folder carries its points with it: Peak is now found under /Maps/Trips.
        assertTrue(dataset.moveNode(root, "Trips", new NodePath("Maps")));
        assertEquals("Peak", dataset.getItem(new NodePath("Maps", "Trips"), "Peak").getId());
        assertTrue(dataset.renameNode(new NodePath("Maps"), "Trips", "Hikes"));
        // hasItem is true for a folder name too, which is how the rename is seen here.
        assertTrue(dataset.hasItem(new NodePath("Maps"), "Hikes"));
        assertFalse(dataset.hasNode(new NodePath("Maps", "Trips")));

        assertNotNull(dataset.removeNode(new NodePath("Maps"), "Hikes"));
        assertFalse(dataset.hasNode(new NodePath("Maps", "Hikes")));
    }

    @Test
    public void missingNodesChangeNothing() {
        // Every call on a missing path gives null, false or an empty map and leaves the modified
        // flag clear.
        Dataset dataset = sample();
        NodePath missing = new NodePath("Nowhere");
        assertNull(dataset.putItemAt(missing, new Waypoint("X", 1, 2, 3), "X"));
        assertTrue(dataset.getItems(missing).isEmpty());
        assertNull(dataset.getItem(missing, "Peak"));
        assertNull(dataset.removeNode(missing, "Trips"));
        assertFalse(dataset.renameNode(missing, "Trips", "Y"));
        assertFalse(dataset.moveNode(missing, "Trips", root));
        // A path holding a null element finds no node.
        assertNull(dataset.findNode(new NodePath("Trips", null)));
        assertFalse(dataset.isModified());

        // A point whose new folder is missing goes back where it was, under its old name.
        assertNull(dataset.moveItemAs(trips, "Peak", missing, "Lost"));
        // The old name still finds the point under /Trips.
        assertEquals("Peak", dataset.getItem(trips, "Peak").getId());
    }

    @Test
    public void readsWhatItWrote() throws IOException {
        // The JSON is checked by substring: publisher and version, the collection and data keys,
        // and coordinates and elevation written as integers in micro-degrees and metres.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sample().write(out);
        String json = new String(out.toByteArray(), StandardCharsets.UTF_8);
        for (String name : new String[] {"\"Publisher\":\"User\"", "\"DatasetVersion\":\"x\"", "\"Collection\"", "\"data\"",
                "\"id\":\"Peak\"", "\"lat\":45510000", "\"lon\":-122610000", "\"ele\":1200"}) {
            assertTrue(name + " in " + json, json.contains(name));
        }

        Dataset read = Dataset.read(new ByteArrayInputStream(out.toByteArray()));
        // Points read back equal the ones written, lookups still ignore case, and the hash set
        // check needs Waypoint's hashCode to agree with equals.
        assertEquals(new Waypoint("Peak", 45510000, -122610000, 1200), read.getItem(trips, "Peak"));
        assertEquals(new Waypoint("Home", 45520000, -122620000, 0), read.getItem(root, "home"));
        assertTrue(new HashSet<Waypoint>(read.getItems(root).values()).contains(new Waypoint("Home", 45520000, -122620000, 0)));
        assertFalse(read.isModified());

        // A stream that throws on its very first byte; write must pass that IOException on, and if
        // it does not, fail() ends the test.
        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        try {
            sample().write(full);
            fail("a failed write is reported");
        } catch (IOException expected) {
        }
    }
}
