// Stand-in for Google Maps Android API's Projection: the visible region worked out from the camera and the map view's size (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The region ignores the camera's tilt and bearing and is always an upright box, unlike the real
 * Projection.
 */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(GoogleMap map) {
        double world = map.worldSizePx(map.getCameraPosition().zoom);
        double cx = GoogleMap.mercatorX(map.getCameraPosition().target.longitude);
        double cy = GoogleMap.mercatorY(map.getCameraPosition().target.latitude);
        double halfW = map.viewWidthPx() / 2.0 / world, halfH = map.viewHeightPx() / 2.0 / world;
        double west = (cx - halfW) * 360.0 - 180.0, east = (cx + halfW) * 360.0 - 180.0;
        double north = GoogleMap.latitudeOf(cy - halfH), south = GoogleMap.latitudeOf(cy + halfH);
        LatLng nearLeft = new LatLng(south, west), nearRight = new LatLng(south, east);
        LatLng farLeft = new LatLng(north, west), farRight = new LatLng(north, east);
        visibleRegion = new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
