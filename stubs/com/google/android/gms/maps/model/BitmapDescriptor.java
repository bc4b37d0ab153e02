// Stand-in for the Google Maps SDK's BitmapDescriptor: the image of a marker.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap mBitmap;

    BitmapDescriptor(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    // Read by GoogleMap to draw the marker.
    public Bitmap getBitmap() {
        return mBitmap;
    }
}
