// Stand-in for the Maps SDK's CameraUpdate, under the shrunk name the app calls: a change of the
// camera that b makes and GoogleMap applies.
package com.google.android.gms.maps;

public abstract class a_2 {
    abstract void applyTo(GoogleMap map);
}
