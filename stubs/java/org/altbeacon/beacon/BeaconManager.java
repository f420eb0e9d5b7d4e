// Stand-in for altbeacon's BeaconManager: no radio; keeps the bound consumers, notifiers and regions, and a test or
// try feeds what a scan cycle would have seen. checkAvailability() asks the platform as the real one does (BLE feature,
// Bluetooth adapter on), so under Robolectric a test turns those on through the package manager and adapter shadows.
// Test hook: BeaconManager.getInstanceForApplication(context).feedBeacons(beacons) runs, on the calling thread, each
// range notifier for each ranged region with the matching beacons (maybe none), then enter/exit for monitored regions
// whose state changed (a region is left when a fed cycle has no beacon matching it).
package org.altbeacon.beacon;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final Set<BeaconConsumer> consumers = new CopyOnWriteArraySet<>();
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final Set<MonitorNotifier> monitorNotifiers = new CopyOnWriteArraySet<>();
    private final Set<Region> rangedRegions = new CopyOnWriteArraySet<>();
    private final Set<Region> monitoredRegions = new CopyOnWriteArraySet<>();
    private final Set<Region> insideRegions = new CopyOnWriteArraySet<>();
    private long foregroundScanPeriod, foregroundBetweenScanPeriod, backgroundScanPeriod, backgroundBetweenScanPeriod;

    protected BeaconManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        // One application per process on a device; a new application (a new test) gets a fresh manager.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new BeaconManager(context);
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void setForegroundScanPeriod(long p) {
        foregroundScanPeriod = p;
    }

    public void setForegroundBetweenScanPeriod(long p) {
        foregroundBetweenScanPeriod = p;
    }

    public void setBackgroundScanPeriod(long p) {
        backgroundScanPeriod = p;
    }

    public void setBackgroundBetweenScanPeriod(long p) {
        backgroundBetweenScanPeriod = p;
    }

    public boolean checkAvailability() throws BleNotAvailableException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null && bluetoothManager.getAdapter() != null && bluetoothManager.getAdapter().isEnabled();
    }

    /** The scanning service counts as connected at once. */
    public void bind(BeaconConsumer consumer) {
        if (consumers.add(consumer))
            consumer.onBeaconServiceConnect();
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
        if (consumers.isEmpty())
            rangedRegions.clear();
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.clear();
        if (notifier != null)
            rangeNotifiers.add(notifier);
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.add(notifier);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        if (consumers.isEmpty())
            throw new RemoteException("The BeaconManager is not bound to the service.  Call beaconManager.bind(BeaconConsumer consumer) and wait for a callback to onBeaconServiceConnect()");
        rangedRegions.add(region);
    }

    public Collection<Region> getRangedRegions() {
        return new ArrayList<>(rangedRegions);
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.add(region);
    }

    /** Test hook: one scan cycle that saw these beacons. */
    public void feedBeacons(Collection<Beacon> beacons) {
        for (Region region : rangedRegions) {
            List<Beacon> matching = new ArrayList<>();
            for (Beacon beacon : beacons)
                if (region.matchesBeacon(beacon))
                    matching.add(beacon);
            for (RangeNotifier notifier : rangeNotifiers)
                notifier.didRangeBeaconsInRegion(matching, region);
        }
        for (Region region : monitoredRegions) {
            boolean inside = false;
            for (Beacon beacon : beacons)
                inside |= region.matchesBeacon(beacon);
            if (inside ? !insideRegions.add(region) : !insideRegions.remove(region))
                continue;
            for (MonitorNotifier notifier : monitorNotifiers) {
                if (inside)
                    notifier.didEnterRegion(region);
                else
                    notifier.didExitRegion(region);
                notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
            }
        }
    }
}
