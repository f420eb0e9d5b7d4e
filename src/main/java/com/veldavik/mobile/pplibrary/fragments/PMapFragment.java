package com.veldavik.mobile.pplibrary.fragments;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The parking map fragment (R.id.mapView of activity_parking_map), a map fragment on the support
 * FragmentManager; ParkingMapActivity gets the map from it through getMapAsync.
 */
public class PMapFragment extends SupportMapFragment {
}
