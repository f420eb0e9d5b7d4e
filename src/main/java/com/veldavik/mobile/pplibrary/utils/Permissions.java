/*
 * Answers whether the app holds a set of runtime permissions. It treats them as granted whenever
 * the whitelabel setting turns checks off or the device is older than Android 6.0 (API 23), which
 * has no runtime grants.
 */
package com.veldavik.mobile.pplibrary.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import com.veldavik.mobile.pplibrary.MobileApp;

public class Permissions {
    public static int PERMISSION_ALL = 1;
    public static String[] INSTALL_PERMISSIONS = {
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static boolean isGranted(String... permissions) {
        if (Whitelabel.shouldCheckPermissions() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permissions != null) {
                // Stops at the first denied permission; a null or empty argument list never enters
                // the loop and yields true.
                for (String permission : permissions) {
                    boolean granted = ActivityCompat.checkSelfPermission(MobileApp.getCustomAppContext(), permission) == PackageManager.PERMISSION_GRANTED;
                    if (!granted) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
