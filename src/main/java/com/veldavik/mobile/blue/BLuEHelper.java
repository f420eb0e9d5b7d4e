/*
 * Drives one ticket hand-over at a time as a small state machine held in two fields. A non-null
 * scanCallback means a scan is running, a non-null gatt means a connection attempt is under way,
 * and both null means idle. startScanTicket starts a scan, and onValidatorSeen turns a strong
 * enough result into a GATT connection. The gattCallback methods then discover the service, write
 * the ticket and disconnect, and the disconnect callback closes the connection and posts
 * scanAgain. State changes happen under the helper's own monitor, since the scan and GATT
 * callbacks can arrive on threads other than the caller's, and scanWanted decides whether any
 * retry is posted.
 */
package com.veldavik.mobile.blue;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.veldavik.mobile.pplibrary.R;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

/**
 * BLuE: hands a transit ticket to a Bluetooth LE validator. While scanning it looks for devices
 * advertising the validator service; the first one seen at or above the RSSI threshold gets the
 * ticket data written to its ticket characteristic over GATT. After each attempt, and after a
 * failed scan, it scans again once the scan-again interval has passed, until stopEverything.
 * Progress is reported as localized status texts (String msg.obj) to the Handler; a text is sent
 * only when it differs from the last one.
 */
@SuppressLint("MissingPermission")
public class BLuEHelper {

    /**
     * Resolves the status texts' string resource ids.
     */
    public interface StringInterface {
        /**
         * Called for every status, so its result is what sendStatus compares with the last text
         * sent.
         */
        String getString(int resourceId);
    }

    /**
     * Both the scan filter and the GATT service lookup use this id, so a device advertising
     * another service is never reported.
     */
    public static final UUID VALIDATOR_SERVICE_UUID = UUID.fromString("5f1e0b10-7c1d-4e6a-9b0e-6a7c2b1f0b10");
    /**
     * Looked up inside the validator service after discovery; the ticket bytes are written to it.
     */
    public static final UUID TICKET_CHARACTERISTIC_UUID = UUID.fromString("5f1e0b11-7c1d-4e6a-9b0e-6a7c2b1f0b10");
    /**
     * Used until setRssiThreshold is called.
     */
    private static final int DEFAULT_RSSI_THRESHOLD = -70;

    private final Activity activity;
    private final Handler statusHandler;
    private final StringInterface strings;
    /**
     * Delay in milliseconds between the end of an attempt or a failed scan and the next
     * startScanTicket.
     */
    private final int scanAgainIntervalMs;
    /**
     * Null when the Bluetooth service is missing; isBluetoothEnabled then returns false, so
     * startScan is not reached with a null adapter.
     */
    private final BluetoothAdapter adapter;
    /**
     * Used to post scanAgain when startBackgroundHandler was not called, or after stopEverything
     * quit the thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;

    private String data;
    private int rssiThreshold = DEFAULT_RSSI_THRESHOLD;
    /**
     * True from startScanTicket until stopEverything; while it is false scheduleScanAgain posts
     * nothing, which ends the retry loop.
     */
    private boolean scanWanted;
    /**
     * Set while a scan started here has not been stopped or failed; it also tells onValidatorSeen
     * which scan is current.
     */
    private ScanCallback scanCallback;
    /**
     * Set from connectGatt until the disconnect callback or stopEverything clears it;
     * startScanTicket does nothing while it is set.
     */
    private BluetoothGatt gatt;
    /**
     * Reset before each connection, so only that connection's first outcome reaches the status.
     */
    private boolean attemptReported;
    /**
     * Null lets the next non-null status through even if it repeats the text shown before
     * stopEverything.
     */
    private String lastStatus;

    /**
     * One shared instance, so removeCallbacks can cancel a pending retry on either handler.
     */
    private final Runnable scanAgain = this::startScanTicket;

    public BLuEHelper(Activity activity, Handler statusHandler, StringInterface strings, int scanAgainIntervalMs) {
        this.activity = activity;
        this.statusHandler = statusHandler;
        this.strings = strings;
        this.scanAgainIntervalMs = scanAgainIntervalMs;
        // getSystemService may return null, so the adapter may be null too.
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Starts the thread that schedules the repeated scans; without it they run on the main thread.
     */
    public synchronized void startBackgroundHandler() {
        // A second call keeps the running thread; after stopEverything a new one is started.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("BLuE");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * The ticket to send, as the session string.
     */
    public synchronized void setData(String data) {
        this.data = data;
    }

    /**
     * Validators seen weaker than this (dBm, e.g. -70) are asked to come closer, not sent to.
     */
    public synchronized void setRssiThreshold(int rssiThreshold) {
        this.rssiThreshold = rssiThreshold;
    }

    /**
     * Also run by scanAgain. The flag is set even when the method returns early, so the end of a
     * running scan or connection still schedules the next scan.
     */
    public synchronized void startScanTicket() {
        scanWanted = true;
        if (scanCallback != null || gatt != null) {
            return;
        }
        // Each of these three cases only sends a status and schedules no retry, so scanning stays
        // off until startScanTicket is called again.
        if (data == null || data.isEmpty()) {
            sendStatus(R.string.blue_no_ticket);
        } else if (!isBluetoothEnabled()) {
            sendStatus(R.string.blue_bluetooth_off);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The LE scanner API needs Lollipop (API 21), so older devices get the scan-failed
            // text.
            sendStatus(R.string.blue_scan_failed);
        } else {
            startScan();
        }
    }

    /**
     * Stops scanning, drops any validator connection and the background thread.
     */
    public synchronized void stopEverything() {
        // Cleared first, so scheduleScanAgain does nothing from here on.
        scanWanted = false;
        // A retry may have been posted on either handler, so both are cleared.
        mainHandler.removeCallbacks(scanAgain);
        if (backgroundHandler != null) {
            backgroundHandler.removeCallbacks(scanAgain);
        }
        stopScan();
        // With gatt null, this connection's later disconnect callback fails the connection != gatt
        // check and does nothing.
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        if (backgroundThread != null) {
            backgroundThread.quit();
            backgroundThread = null;
            backgroundHandler = null;
        }
        // Lets the first status of the next run show even if it equals the last one shown before
        // stopping.
        lastStatus = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScan() {
        // getBluetoothLeScanner returns null when Bluetooth is off; that case reports Bluetooth
        // off and schedules no retry.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            sendStatus(R.string.blue_bluetooth_off);
            return;
        }
        // Each scan gets a new callback object, which onValidatorSeen compares with the field to
        // drop results a stopped scan still delivers.
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onValidatorSeen(this, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                // A scan failure retries on its own after scanAgainIntervalMs, provided scanWanted
                // is still true.
                synchronized (BLuEHelper.this) {
                    scanCallback = null;
                    sendStatus(R.string.blue_scan_failed);
                    scheduleScanAgain();
                }
            }
        };
        // Only advertisements carrying the validator service pass the filter; low-latency mode
        // finds a nearby validator quickly at a higher power cost.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(VALIDATOR_SERVICE_UUID)).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
            sendStatus(R.string.blue_scanning);
        } catch (RuntimeException e) {
            // SecurityException without the scan permission, IllegalStateException when off.
            scanCallback = null;
            // The callback is cleared first, so the helper counts as idle; no retry is scheduled
            // from this path.
            sendStatus(R.string.blue_scan_failed);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan() {
        // Returns early when no scan runs, which also keeps stopEverything from touching a null
        // adapter.
        if (scanCallback == null) {
            return;
        }
        try {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
        } catch (RuntimeException e) {
            // Bluetooth was turned off meanwhile; the scan is gone anyway.
        }
        // Cleared even when stopScan threw, so the helper no longer counts as scanning.
        scanCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private synchronized void onValidatorSeen(ScanCallback callback, ScanResult result) {
        // Drops results from an old callback, and any result while a connection is in progress.
        if (callback != scanCallback || gatt != null) {
            return;
        }
        // Example with the default threshold of -70: a result at -75 dBm gets the move-closer text
        // and scanning goes on, while one at -70 or -65 stops the scan and connects.
        if (result.getRssi() < rssiThreshold) {
            sendStatus(R.string.blue_move_closer);
            return;
        }
        // Stopping first sets scanCallback to null, so further results from this scan fail the
        // check above.
        stopScan();
        sendStatus(R.string.blue_sending);
        attemptReported = false;
        // autoConnect false asks for a direct connection now; the outcome arrives in gattCallback.
        gatt = result.getDevice().connectGatt(activity, false, gattCallback);
        // A null result means no callback will come, so the failure is reported and the retry
        // scheduled here.
        if (gatt == null) {
            reportAttempt(R.string.blue_send_failed);
            scheduleScanAgain();
        }
    }

    /**
     * One connection's callbacks come in order: connected, services discovered, write done,
     * disconnected. Each failure point disconnects, and only the disconnect or failed-connect
     * branch closes the connection, clears gatt and schedules the next scan.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt connection, int status, int newState) {
            synchronized (BLuEHelper.this) {
                // Ignores a connection that stopEverything dropped or that belongs to an earlier
                // attempt.
                if (connection != gatt) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!connection.discoverServices()) {
                        reportAttempt(R.string.blue_send_failed);
                        connection.disconnect();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // A disconnect or any non-success status ends the attempt; reportAttempt keeps
                    // an earlier ticket-sent result from being replaced by send-failed here.
                    reportAttempt(R.string.blue_send_failed);
                    connection.close();
                    gatt = null;
                    scheduleScanAgain();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt connection, int status) {
            synchronized (BLuEHelper.this) {
                BluetoothGattService service = connection.getService(VALIDATOR_SERVICE_UUID);
                BluetoothGattCharacteristic ticket = service == null ? null : service.getCharacteristic(TICKET_CHARACTERISTIC_UUID);
                boolean writing = false;
                // Writing needs a successful discovery, the ticket characteristic and a ticket;
                // without any one of them the attempt fails.
                if (status == BluetoothGatt.GATT_SUCCESS && ticket != null && data != null) {
                    // A write with response, so onCharacteristicWrite learns whether the validator
                    // accepted it; the ticket string goes out as UTF-8 bytes.
                    ticket.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    ticket.setValue(data.getBytes(Charset.forName("UTF-8")));
                    writing = connection.writeCharacteristic(ticket);
                }
                if (!writing) {
                    reportAttempt(R.string.blue_send_failed);
                    connection.disconnect();
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt connection, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BLuEHelper.this) {
                // The write outcome is the attempt's result; the disconnect that follows only
                // closes the connection and schedules the next scan.
                reportAttempt(status == BluetoothGatt.GATT_SUCCESS ? R.string.blue_ticket_sent : R.string.blue_send_failed);
                connection.disconnect();
            }
        }
    };

    /**
     * The first outcome of a connection is the one shown.
     */
    private void reportAttempt(int resourceId) {
        // onValidatorSeen resets the flag before each connection.
        if (!attemptReported) {
            attemptReported = true;
            sendStatus(resourceId);
        }
    }

    private void scheduleScanAgain() {
        if (scanWanted) {
            // Uses the background thread while it runs; removing first keeps at most one retry
            // pending on that handler.
            Handler handler = backgroundHandler != null ? backgroundHandler : mainHandler;
            handler.removeCallbacks(scanAgain);
            handler.postDelayed(scanAgain, scanAgainIntervalMs);
        }
    }

    private void sendStatus(int resourceId) {
        String text = strings.getString(resourceId);
        // Repeated texts, such as move-closer for each weak scan result, are sent only once.
        if (!TextUtils.equals(text, lastStatus)) {
            lastStatus = text;
            // The message has what 0 and the text as obj, and is delivered on statusHandler's
            // thread.
            statusHandler.obtainMessage(0, text).sendToTarget();
        }
    }
}
