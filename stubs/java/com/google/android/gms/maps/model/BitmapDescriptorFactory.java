// Stand-in for Google Maps Android API's BitmapDescriptorFactory: makes descriptors that record where the image would come from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor("resource:" + resourceId);
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor("defaultMarker");
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor("defaultMarker:" + hue);
    }
}
