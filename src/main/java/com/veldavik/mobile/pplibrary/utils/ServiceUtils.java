package com.veldavik.mobile.pplibrary.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.veldavik.mobile.pplibrary.MobileApp;
import com.veldavik.mobile.pplibrary.services.PCloudMessagingService;

import java.util.Iterator;

/**
 * Start and stop helpers that decide whether a service is running from the ActivityManager list.
 */
public class ServiceUtils {
    private static final String TAG = ServiceUtils.class.getSimpleName();

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * The callback runs whether installation succeeds or fails. errorCode and recoveryIntent are
     * ignored, so the caller always continues.
     */
    public static void updateSecurityProviderIfNeeded(Runnable callback) {
        ProviderInstaller.installIfNeededAsync(MobileApp.getCustomAppContext(), new ProviderInstaller.ProviderInstallListener() {
            @Override
            public void onProviderInstalled() {
                callback.run();
            }

            @Override
            public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
                callback.run();
            }
        });
    }

    /**
     * Check if google play services are available on the device;
     * if the problem is recoverable, show the resolution dialog,
     * otherwise start PCloudMessagingService
     */
    public static void registerDevice(Runnable runnable) {
        Activity activityContext = MobileApp.getActivityContext();
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(activityContext);
        // 0 means success
        if (resultCode != 0) {
            // On the recoverable path PCloudMessagingService is not started here. runnable runs
            // only once the dialog is dismissed, not when it is shown.
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                // invoke the dialog from the UI thread
                activityContext.runOnUiThread(() -> {
                    Dialog dialog = googleApiAvailability.getErrorDialog(activityContext, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST);
                    dialog.setOnDismissListener(dialogInterface -> runnable.run());
                    dialog.show();
                });
            }
            else {
                // resultCode not recoverable,
                // proceed to PCloudMessagingService for handling
                activityContext.startService(new Intent(activityContext, PCloudMessagingService.class));
                runnable.run();
            }
        }
        else {
            // resultCode is success, proceed to PCloudMessagingService for handling
            activityContext.startService(new Intent(activityContext, PCloudMessagingService.class));
            runnable.run();
        }
    }

    public static void startService(final Class<?> cls, Context context, Activity activity) {
        // Check whether the service is already running or not
        if (isServiceRunning(cls, context)) {
            PLog.i(TAG, "Service is already running");
        } else {
            // Start the service
            activity.startService(new Intent(context, cls));
        }
    }

    public static void startGPSService(final Class<?> cls, Context context, Activity activity, Boolean keepRunning) {
        // Check whether the service is already running or not
        if (isServiceRunning(cls, context)) {
            // service is already running
            PLog.i(TAG, "Service is already running");
            // A running instance never sees the new flag, so it is stopped and restarted with
            // keepRunning true in its extras. If keepRunning is false, the running service is left
            // alone.
            if (keepRunning) {
                stopService(cls, context, activity);
                startGPSService(cls, context, activity, true);
            }
        } else {
            // service is not running, let's start it
            Intent intent = new Intent(context, cls);
            Bundle bundle = new Bundle();
            bundle.putBoolean("keepRunning", keepRunning);
            intent.putExtras(bundle);
            // Start the service
            activity.startService(intent);
        }
    }

    public static void startValidationService(final Class<?> cls, Context context, Activity activity, int parkEntryLongId, int parkingDuration, int hotspotOperatorKey, int locSpecificParkFee) {
        // The service is always restarted so the new instance carries the latest parker entry,
        // duration, operator key and fee. stopService returns only once the service is gone, so
        // the recursive call takes the start branch.
        if (isServiceRunning(cls, context)) {
            // service is already running,restart with a new ID
            PLog.i("VALIDATION", "--> Validation Service running needs to be restarted with more recent parker entry id");
            stopService(cls, context, activity);
            startValidationService(cls, context, activity, parkEntryLongId, parkingDuration, hotspotOperatorKey, locSpecificParkFee);
        } else {
            // service is not running, let's start it
            PLog.i("VALIDATION", "--> Validation Service needs to start");
            Intent intent = new Intent(context, cls);
            Bundle bundle = new Bundle();
            bundle.putInt("parkerentryid", parkEntryLongId);
            bundle.putInt("parkingduration", parkingDuration);
            bundle.putInt("hotspotoperatorkey", hotspotOperatorKey);
            bundle.putInt("currentparkingfee", locSpecificParkFee);
            intent.putExtras(bundle);
            // Start the service
            activity.startService(intent);
        }
    }

    //Stop the service container
    private static void stopService(final Class<?> cls, Context context, Activity activity) {
        //Keep trying to stop the service
        while(isServiceRunning(cls, context)) {
            activity.stopService(new Intent(context, cls));
        }
    }

    //Validate that the service is running
    private static boolean isServiceRunning(final Class<?> cls, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
        Iterator<ActivityManager.RunningServiceInfo> iterator;
        // Integer.MAX_VALUE puts no cap on how many services are listed. Since Android 8 this list
        // holds only the app's own services.
        iterator = manager.getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningServiceInfo service = iterator.next();
            // Matching is by class name alone, so any instance of cls counts as running.
            if (cls.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
