// Stand-in for Google Maps Android API's GoogleMap: keeps markers, camera and listeners in memory; no rendering.
// Camera moves apply at once and the idle listener runs on the next main-looper turn, as after a real move.
// Test hooks: getMarkers(), clickMarker(marker), clickInfoWindow(marker), getInfoWindowView().
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int nextMarkerId;
    private boolean myLocationEnabled, idlePending;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private Marker infoWindowMarker;
    private View infoWindowView;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * A fixed value; the real maximum varies with map type and location.
     */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /**
     * Runs on any thread, without the real map's main-thread check.
     */
    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : cameraPosition.target;
        float zoom = Float.isNaN(update.zoom) ? cameraPosition.zoom : update.zoom;
        if (update.bounds != null) {
            target = update.bounds.getCenter();
            double lngFraction = (update.bounds.northeast.longitude - update.bounds.southwest.longitude + 360.0) % 360.0 / 360.0;
            double latFraction = mercatorY(update.bounds.southwest.latitude) - mercatorY(update.bounds.northeast.latitude);
            double tile = 256.0 * density();
            double fit = Math.min((viewWidthPx() - 2.0 * update.padding) / (tile * lngFraction),
                    (viewHeightPx() - 2.0 * update.padding) / (tile * latFraction));
            zoom = (float) (Math.log(fit) / Math.log(2));
        }
        // Bearing and tilt become 0 on every move, whereas the real map keeps them for target or
        // zoom updates.
        cameraPosition = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), 0f, 0f);
        if (!idlePending) {
            idlePending = true;
            mainHandler.post(() -> {
                idlePending = false;
                if (onCameraIdleListener != null)
                    onCameraIdleListener.onCameraIdle();
            });
        }
    }

    /**
     * Jumps instead of animating, so the camera is already at its end when this returns.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        Context context = fragment.getContext();
        if (enabled && context != null
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    /** Test hook: the markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Test hook: a tap on the marker. Without a listener, or when it returns false, the camera centres on the marker and its info window opens. */
    public boolean clickMarker(Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker))
            return true;
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.showInfoWindow();
        return false;
    }

    /** Test hook: a tap on the open info window of the marker; nothing happens when that window is not open. */
    public void clickInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown() && onInfoWindowClickListener != null)
            onInfoWindowClickListener.onInfoWindowClick(marker);
    }

    /** Test hook: the view the info window adapter gave for the open window (null for the default window or none). */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    /** Used by Marker: opens the marker's info window (null closes it). */
    public void showInfoWindow(Marker marker) {
        View view = null;
        if (marker != null && infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null)
                view = infoWindowAdapter.getInfoContents(marker);
        }
        infoWindowMarker = marker != null && (view != null || marker.getTitle() != null) ? marker : null;
        infoWindowView = infoWindowMarker != null ? view : null;
    }

    /** Used by Marker. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Used by Marker. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker)
            showInfoWindow(null);
    }

    double density() {
        Context context = fragment.getContext();
        return context != null ? context.getResources().getDisplayMetrics().density : 1.0;
    }

    double worldSizePx(float zoom) {
        return 256.0 * density() * Math.pow(2, zoom);
    }

    int viewWidthPx() {
        View view = fragment.getView();
        // When the view is not laid out yet this uses the screen size (1080 by 1920 with no
        // context), where the real map throws for bounds updates.
        return view != null && view.getWidth() > 0 ? view.getWidth() : displayPx(true);
    }

    int viewHeightPx() {
        View view = fragment.getView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : displayPx(false);
    }

    private int displayPx(boolean width) {
        Context context = fragment.getContext();
        if (context == null)
            return width ? 1080 : 1920;
        return width ? context.getResources().getDisplayMetrics().widthPixels : context.getResources().getDisplayMetrics().heightPixels;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
    }
}
