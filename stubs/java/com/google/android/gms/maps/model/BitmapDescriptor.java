// Stand-in for Google Maps Android API's BitmapDescriptor: names the marker image (a resource id or a default-marker hue); nothing is drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final String description;

    BitmapDescriptor(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
