// Stand-in for Google Play services' availability check, under the shrunk name the app calls.
// This build carries no Play services, and the map stand-in needs none, so every check answers
// success (0).
package com.google.android.gms.common;

import android.content.Context;

public class c {
    private static final c instance = new c();

    public static c a() {
        return instance;
    }

    /** Availability code for the context: 0 is success. */
    public int a(Context context) {
        return 0;
    }
}
