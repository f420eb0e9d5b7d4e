// Stand-in for altbeacon's RegionBootstrap: monitors the region for the application from its creation; enter/exit
// reach the notifier when a test or try feeds beacons (BeaconManager.feedBeacons).
package org.altbeacon.beacon.startup;

import android.os.RemoteException;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {
    public RegionBootstrap(BootstrapNotifier application, Region region) {
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(application.getApplicationContext());
        beaconManager.addMonitorNotifier(application);
        try {
            beaconManager.startMonitoringBeaconsInRegion(region);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
