// Stand-in for Tencent's raster map SDK BitmapDescriptorFactory (not served here): wraps marker images; nothing is
// drawn.
package com.tencent.mapsdk.raster.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(0, image);
    }
}
