/*
 * Gets the device location and keeps the most accurate fix in static latitude and longitude
 * strings that any code can read through the static getters. onStartCommand first stores the last
 * known location from the best provider. It then registers one listener each for the GPS and
 * network providers. Each listener keeps its own best fix and publishes it only when it beats the
 * other provider's fix. Unless the start intent carries a true "keepRunning" extra, the service
 * stops itself after 50 seconds and GPS updates end after five GPS callbacks; onDestroy
 * unregisters both listeners.
 */
package com.veldavik.mobile.pplibrary.services;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.maps.model.LatLng;
import com.veldavik.mobile.pplibrary.utils.PLog;

public class GPSService extends Service {
    private static final String TAG = "GPSService";
    private LocationManager locationManager;
    private final Handler handler = new Handler();
    /**
     * Counts GPS callbacks so that GPS updates can be removed after the fifth one; it is reset to
     * 0 at that point.
     */
    private int timesGpsLocationChanged = 0;
    /**
     * Best fix seen so far from each provider, where best means the smallest accuracy radius. Both
     * listeners read both fields to decide which fix gets published.
     */
    private Location gpsLocation;
    private Location networkLocation;
    private boolean keepRunning;

    /**
     * Static, so the last published values outlive the service instance. Both are null until the
     * first fix arrives.
     */
    private static String userLatitude;
    private static String userLongitude;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PLog.i(TAG, "gps service started");
        // A null intent, null extras or a missing key all count as false, which schedules the
        // self-stop below.
        keepRunning = intent != null
                && intent.getExtras() != null
                && intent.getExtras().getBoolean("keepRunning", false);
        getLocation();
        if(!keepRunning) {
            // Stops the service after 50000 ms (50 s). onDestroy then removes both listeners,
            // including the network one, which has no stop of its own.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 50000L);
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        PLog.i(TAG, "gps service stopped");
        locationManager.removeUpdates(gpsLocationListener);
        locationManager.removeUpdates(networkLocationListener);
        super.onDestroy();
    }

    private void getLocation() {
        locationManager = ((LocationManager) getSystemService(LOCATION_SERVICE));
        if (locationManager != null) {
            Criteria criteria = new Criteria();
            // With enabledOnly set to false, getBestProvider may pick a disabled provider. The
            // last known fix can be old, but it gives the getters a value before any live update
            // arrives.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
            if (location != null) {
                updateUserCoordinates(location);
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum time of 10 ms and a minimum distance of 0 deliver nearly every update.
                // The call comes from onStartCommand on the main thread, so both listeners'
                // callbacks arrive on that thread's looper.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 0, gpsLocationListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 0, networkLocationListener);
            }
        }
    }

    private void updateUserCoordinates(Location location) {
        userLatitude = Double.toString(location.getLatitude());
        userLongitude = Double.toString(location.getLongitude());
        PLog.i(TAG,"saved lat => " + userLatitude);
        PLog.i(TAG,"saved long => " + userLongitude);
    }

    private final LocationListener gpsLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            PLog.i(TAG, "gps location changed");

            // Accuracy is a radius in metres, so lower is better. Example: a stored GPS fix of 20
            // m and a new one of 8 m means the new fix replaces it. It is published only if there
            // is no network fix or the network fix is worse than 8 m, say 30 m.
            if (gpsLocation == null || location.getAccuracy() < gpsLocation.getAccuracy()) {
                gpsLocation = location;
                if (networkLocation == null || gpsLocation.getAccuracy() < networkLocation.getAccuracy()){
                    updateUserCoordinates(gpsLocation);
                }
            }
            timesGpsLocationChanged++;
            // When not kept running, the fifth GPS callback unregisters GPS. Network updates
            // continue until the delayed stopSelf.
            if(!keepRunning && timesGpsLocationChanged == 5) {
                timesGpsLocationChanged = 0;
                locationManager.removeUpdates(gpsLocationListener);
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
            PLog.i(TAG, "gps provider disabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            PLog.i(TAG, "gps provider enabled" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    private final LocationListener networkLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            PLog.i(TAG, "net location changed");

            // Mirrors the GPS rule: a network fix is published only when it is more accurate than
            // the best GPS fix, or when there is no GPS fix yet.
            if (networkLocation == null || location.getAccuracy() < networkLocation.getAccuracy()) {
                networkLocation = location;
                if (gpsLocation == null || networkLocation.getAccuracy() < gpsLocation.getAccuracy()){
                    updateUserCoordinates(networkLocation);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            PLog.i(TAG, "net provider disabled");
        }

        @Override
        public void onProviderEnabled(String provider) {
            PLog.i(TAG, "net provider enabled" + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public static String getUserLatitude() {
        return userLatitude;
    }

    public static String getUserLongitude() {
        return userLongitude;
    }

    /**
     * Returns null until both coordinates are set. Double.parseDouble throws on null or unparsable
     * text, and the catch swallows that.
     */
    public static LatLng getUserLocation() {
        LatLng userLocation = null;
        try {
            userLocation = new LatLng(Double.parseDouble(userLatitude), Double.parseDouble(userLongitude));
        } catch (Exception ignored) { }
        return userLocation;
    }
}
