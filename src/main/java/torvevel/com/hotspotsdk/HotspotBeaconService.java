/*
 * A started and bound service that ranges beacons of one UUID through AltBeacon and reports to
 * clients over Messenger. Clients bind, register a reply Messenger, optionally send credentials,
 * then send MSG_START_TRACKING, which applies the credentials and binds the BeaconManager;
 * onBeaconServiceConnect then starts ranging. Each ranging callback picks the nearest beacon,
 * records a tick with ApiJson at most every ten seconds and sends the result to every client as
 * MSG_TICK, then checks for a close tap reading that triggers validation screens. Timing and tap
 * state are static, so they outlast one service instance in the process.
 */
package torvevel.com.hotspotsdk;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import torvevel.com.hotspotsdk.model.BeaconResult;

public class HotspotBeaconService extends Service implements BeaconConsumer {

    /**
     * Message.what values shared with clients: codes 1 to 4 arrive at IncomingHandler, and
     * MSG_TICK is sent by notifyClients and matched by TickHandler.
     */
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_CREDENTIALS = 3;
    static final int MSG_START_TRACKING = 4;
    static final int MSG_TICK = 5;

    public static final String TICK_HANDLER_TAG = "TICK_HANDLER";
    public static final String PREFS_FILE_NAME = "HotSpotPrefsFile";
    public static final String BEACON_UUID = "F116D80F-1E79-4334-857E-9AEB12CD8D06";

    /**
     * All four scan and pause periods are one second, given in milliseconds, so foreground and
     * background ranging behave alike.
     */
    private static final long FOREGROUND_SCAN_PERIOD = 1000L;
    private static final long FOREGROUND_BETWEEN_SCAN_PERIOD = 1000L;

    private static final long BACKGROUND_SCAN_PERIOD = 1000L;
    private static final long BACKGROUND_BETWEEN_SCAN_PERIOD = 1000L;

    /**
     * processingTick is true only while a ranging callback records a tick and checks for a tap;
     * lastTapTime, tapCount and tapThreshold drive checkForTap and are cleared by resetTapState.
     */
    private static boolean processingTick = false;
    private static Date lastTapTime = null;
    private static int tapCount = 0;
    private static double tapThreshold = 0.0;

    /**
     * Stays null until startBeaconScanning finds Bluetooth available; onDestroy and
     * onBeaconServiceConnect both rely on it.
     */
    private BeaconManager beaconManager = null;
    private boolean bluetoothAvailable = true;
    /**
     * Null means the next ranging callback with a beacon records a tick at once; resetTapState
     * sets it back to null.
     */
    private Date lastUpdateTime;
    /**
     * Set by MSG_SET_CREDENTIALS; while null, applyCredentials falls back to the values ApiJson
     * has stored.
     */
    private String userId = null;
    private String accessKey = null;

    /**
     * Ranging region for the same UUID string the application's bootstrap region watches, with any
     * major and minor.
     */
    public static final Region CURRENT_REGION = new Region("currentBeacon", Identifier.parse(BEACON_UUID), null, null);

    List<Messenger> clients = new ArrayList<Messenger>();  // Keeps track of all current registered clients.
    final Messenger messenger = new Messenger(new IncomingHandler());  // Target we publish for clients to send messages to IncomingHandler.

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // SERVICE OVERRIDE METHODS
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; besides that,
        // starting only hands the application context to ApiJson.
        ApiJson.setContext(getApplicationContext());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // beaconManager is set only when scanning started with Bluetooth available, so the check
        // skips unbinding otherwise.
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // APP HANDLER
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Handler of incoming messages from clients.
     * This is how the calling activity or application pass messages in to the service.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Register and unregister use msg.replyTo; registering the same Messenger twice keeps
            // two entries, and one unregister removes only the first.
            switch(msg.what)
            {
                case MSG_REGISTER_CLIENT:
                    clients.add(msg.replyTo);
                    break;

                case MSG_UNREGISTER_CLIENT:
                    clients.remove(msg.replyTo);
                    break;

                case MSG_SET_CREDENTIALS:
                    // Message.getData never returns null, so a missing key just leaves userId or
                    // accessKey null, which applyCredentials treats as using the stored value.
                    Bundle bundle = msg.getData();
                    HotspotBeaconService.this.userId = bundle.getString("HSPK_UID");
                    HotspotBeaconService.this.accessKey = bundle.getString("KEY");
                    break;

                // Credentials sent after this message are not applied until another
                // MSG_START_TRACKING arrives, since applyCredentials runs only inside
                // startTracking.
                case MSG_START_TRACKING:
                    HotspotBeaconService.this.startTracking();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    void notifyClients(BeaconResult<Integer, Integer, Integer, String> data)
    {
        // The result goes under the TICK_DATA key that TickHandler reads; putSerializable requires
        // BeaconResult to be Serializable.
        Bundle bundle = new Bundle();
        bundle.putSerializable("TICK_DATA", data);
        Message msg = Message.obtain(null, MSG_TICK);
        msg.setData(bundle);
        for (int i=clients.size()-1; i>=0; i--) {
            try {
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                // The client is dead.  Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Service Implementation
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public IBinder onBind(Intent intent){
        // Every client talks to the single IncomingHandler through this Messenger's binder.
        return messenger.getBinder();
    }

    void startTracking()
    {
        // Credentials are applied before scanning so that ticks recorded once ranging starts use
        // the chosen user ID and key.
        applyCredentials();
        startBeaconScanning();
    }

    private void applyCredentials()
    {
        try
        {
            // The stored user ID is written back unchanged when none was sent; a HotSpotException
            // from any of these calls is logged and scanning still starts afterwards.
            ApiJson.saveUserId(this.userId != null ? this.userId : ApiJson.getUserId());
            if(accessKey != null)
                ApiJson.setApiKey(accessKey);
            else
                ApiJson.restoreApiKey();
        }
        catch(HotSpotException ex)
        {
            Log.e("com.hotspot.hotspotsdk", ex.getMessage(), ex);
        }

    }

    private void startBeaconScanning() {
        // The ApiJson context is set again here because a client that only binds never triggers
        // onStartCommand.
        ApiJson.setContext(this.getApplicationContext());
        try {

            checkBluetooth();

            if(bluetoothAvailable) {

                beaconManager = BeaconManager.getInstanceForApplication(this);

                // A parser for this layout is added each time scanning starts, alongside any
                // parsers the manager already holds.
                beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
                beaconManager.setForegroundBetweenScanPeriod(FOREGROUND_BETWEEN_SCAN_PERIOD);
                beaconManager.setForegroundScanPeriod(FOREGROUND_SCAN_PERIOD);

                beaconManager.setBackgroundBetweenScanPeriod(BACKGROUND_BETWEEN_SCAN_PERIOD);
                beaconManager.setBackgroundScanPeriod(BACKGROUND_SCAN_PERIOD);

                // Binding is asynchronous; ranging begins only when the library calls
                // onBeaconServiceConnect. Any exception from the availability check or this setup
                // is logged, not thrown.
                beaconManager.bind(this);

                Log.i("com.hotspot.hotspotsdk", "BLE is enabled.");

            } else {
                Log.i("com.hotspot.hotspotsdk", "BLE is not enabled.");
            }
        }
        catch(Exception ex) {
            Log.e("com.hotspot.hotspotsdk", "Bluetooth failed to initialize: " + ex.toString(), ex);
        }
    }


    /**
     * Any exception here, including one raised because scanning never started and beaconManager is
     * null, is logged rather than thrown.
     */
    private void stopBeaconScanning() {

        try {
            beaconManager.unbind(this);
        }
        catch(Exception ex) {
            Log.e("com.hotspot.hotspotsdk", "Failed to stop iBeacon manager.", ex);
        }
    }


    @Override
    public void onBeaconServiceConnect() {

        // The notifier is installed before ranging starts so it receives results from the first
        // ranging cycle.
        beaconManager.setRangeNotifier(new RangeNotifier() {

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                Log.i("com.hotspot.hotspotsdk", "Ranging Beacons: " + beacons.size());

                // An empty result does nothing, not even the tap check.
                if (beacons.size() > 0) {
                    Beacon beacon = null;

                    // With two or more beacons the loop picks the one with the smallest
                    // getDistance(). Ties keep the earlier one. With one, the iterator's first
                    // element is used.
                    if (beacons.size() > 1) { // Need to compare 2 beacons with same uuid to get closest one.
                        double nearestDistance = 0.0;
                        for (Beacon b : beacons) {
                            if (beacon == null) {
                                nearestDistance = b.getDistance();
                                beacon = b;
                            } else {
                                if (b.getDistance() < nearestDistance) {
                                    beacon = b;
                                    nearestDistance = b.getDistance();
                                }
                            }
                        }
                    } else { // Only 1 beacon found with same uuid.
                        Iterator<Beacon> iter = beacons.iterator();
                        beacon = iter.next();
                    }

                    Date currentDate = new Date();
                    boolean initUpdate = false;
                    // The first callback with a beacon seeds lastUpdateTime, so elapsed time is 0
                    // and initUpdate forces an immediate tick.
                    if (lastUpdateTime == null) {
                        initUpdate = true;
                        lastUpdateTime = currentDate;
                    }

                    long lastUpdateMillis = lastUpdateTime.getTime();
                    long elapsedMillis = currentDate.getTime() - lastUpdateMillis;
                    double elapsedSeconds = elapsedMillis / 1000.0;
                    Log.i("com.hotspot.hotspotsdk", "Seconds from last update: " + elapsedSeconds);
                    // A tick is recorded only once ten seconds have passed: with the last update
                    // at 0 s, a callback at 9.5 s skips recording, and one at 10.2 s records and
                    // moves lastUpdateTime to 10.2 s. The tap check runs on every callback that
                    // gets past processingTick, tick or not.
                    if (!processingTick) {
                        if (elapsedSeconds >= 10.0 || initUpdate) {
                            // Any open ValidatedParkingActivity is closed before each new tick is
                            // recorded.
                            getApplicationContext().sendBroadcast(new Intent("torvevel.com.hotspotsdk.intent.ValidatedParkingActivity.FINISH"));
                            processingTick = true;
                            lastUpdateTime = currentDate;
                            recordBeaconTick(beacon);
                        }
                        try {
                            checkForTap(beacon);
                        } catch (HotSpotException ex1) {
                            // A HotSpotException from the tap check closes the progress screen
                            // that checkForTap may have opened.
                            Log.i("com.hotspot.hotspotsdk", "Ranging beacons failed with remote exception");
                            Log.i("com.hotspot.hotspotsdk", "1");
                            getApplicationContext().sendBroadcast(new Intent("torvevel.com.hotspotsdk.intent.ProgressBarActivity.FINISH"));

                        }
                        // Cleared here so the next callback can proceed; it is set to true only in
                        // the tick branch above.
                        processingTick = false;
                    }
                }
            }
        });

        try {
            // On a RemoteException ranging does not start and is not retried; the failure is only
            // logged.
            beaconManager.startRangingBeaconsInRegion(CURRENT_REGION);
        } catch (RemoteException ex) {
            Log.i("com.hotspot.hotspotsdk", "Ranging beacons failed with remote exception");
            Log.i("com.hotspot.hotspotsdk", "2");
        }
    }

    /**
     * Only readings whose bMinor has at least four digits and ends in 333, with getDistance() in (0,
     * maxRate], are considered: 1333 counts, 333 does not.
     */
    private void checkForTap(Beacon beacon) throws HotSpotException {

        if (beacon != null) {
            Log.i("com.hotspot.hotspotsdk", "Checking for Tap");
            boolean isTapBeaconDetected = false;
            String bMinor = String.valueOf(beacon.getId3().toInt());
            if (bMinor.length() > 3 && bMinor.endsWith("333")
                    && beacon.getDistance() > 0 && beacon.getDistance() <= ApiJson.maxRate) {
                Date currentDate = new Date();
                double currentRate = beacon.getDistance();
                beacon.getId2().toInt();
                boolean initTap = false;
                // The first qualifying reading sets lastTapTime even when it is not a tap, so a
                // later tap must wait 15 seconds from that reading.
                if (lastTapTime == null) {
                    initTap = true;
                    lastTapTime = currentDate;
                }

                // verify that the distance is within thresholds.
                tapCount++;
                // tapCount counts qualifying readings; the sixth takes it to 6 and resets it to 0,
                // clearing the threshold and lastUpdateTime, which forces a tick on the next
                // callback.
                if (tapCount > 5) {
                    resetTapState();
                }
                // A zero threshold means unset and is replaced by minRate, including right after a
                // reset.
                if (tapThreshold == 0.0) {
                    tapThreshold = ApiJson.minRate;
                }
                // A reading at or below the threshold is a tap. A reading between minRate and
                // highRate widens the threshold by a fifth of that span times tapCount: with
                // minRate 0.5, highRate 1.5 and tapCount 2 it grows by 0.2 × 2 = 0.4.
                if (currentRate <= tapThreshold) {
                    isTapBeaconDetected = true;
                } else if (currentRate > ApiJson.minRate && currentRate < ApiJson.highRate) {
                    tapThreshold += ((ApiJson.highRate - ApiJson.minRate) / 5.0) * tapCount;
                }

                // check for repeat tap time limit
                long lastTapMillis = lastTapTime.getTime();
                long elapsedTapMillis = currentDate.getTime() - lastTapMillis;
                double elapsedTapSeconds = elapsedTapMillis / 1000.0;

                // A tap is accepted only on the first qualifying reading or at least 15 seconds
                // after the last accepted tap, and acceptance moves lastTapTime forward.
                if ((elapsedTapSeconds >= 15.0 || initTap) && isTapBeaconDetected) {
                    lastTapTime = currentDate;
                    // The progress screen stays up while validateBeacon runs on this thread; a
                    // non-empty fourth value opens ValidatedParkingActivity, and the FINISH
                    // broadcast then closes the progress screen.
                    getApplicationContext().startActivity(new Intent(this, ProgressBarActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    BeaconResult<Integer, Integer, Integer, String> result;
                    result = ApiJson.validateBeacon(beacon);
                    if (!result.getFourth().equals("")) {

                        ValidatedParkingActivity.launch(HotSpotSDK.getContext(), result);
                    }
                    getApplicationContext().sendBroadcast(new Intent("torvevel.com.hotspotsdk.intent.ProgressBarActivity.FINISH"));
                } else {
                    Log.i("com.hotspot.hotspotsdk", "Has only been: " + elapsedTapSeconds + " from last tap.");
                }
                // This FINISH broadcast goes out for every qualifying reading, tap or not.
                getApplicationContext().sendBroadcast(new Intent("torvevel.com.hotspotsdk.intent.ProgressBarActivity.FINISH"));
            }
        }
    }

    private void resetTapState() {
        lastUpdateTime = null;
        tapCount = 0;
        tapThreshold = 0.0;
    }

    private void recordBeaconTick(Beacon beacon) {
        Log.i("com.hotspot.hotspotsdk", "BeaconTick");
        // Ticks are recorded only when ApiJson has a user ID; otherwise nothing is sent to
        // clients.
        String userId = ApiJson.getUserId();
        if(userId == null) {
            Log.d("com.hotspot.hotspotsdk", "User ID is null. Not Recording");
            return;
        }

        beacon.getId1().toString();
        int bmajorId = beacon.getId2().toInt();
        int bminorId = beacon.getId3().toInt();

        try
        {
            // The major and minor identifiers go to ApiJson.beaconTick and its result is forwarded
            // to every client; any exception is logged and no message is sent.
            BeaconResult<Integer, Integer, Integer, String> result = ApiJson.beaconTick(bmajorId, bminorId);
            notifyClients(result);
        }
        catch(Exception ex1)
        {
            Log.e("com.hotspot.hotspotsdk", ex1.getMessage(), ex1);
        }
    }

    private void checkBluetooth()
    {
        // bluetoothAvailable mirrors the result of checkAvailability() on the application's BeaconManager.
        if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
            Log.i("com.hotspot.hotspotsdk", "BlueTooth is unavailable for this device.");
            bluetoothAvailable = false;
        } else {
            bluetoothAvailable = true;
        }
    }
}
