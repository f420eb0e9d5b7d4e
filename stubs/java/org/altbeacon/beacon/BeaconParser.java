// Stand-in for altbeacon's BeaconParser: keeps the layout string; fed beacons are already parsed.
package org.altbeacon.beacon;

public class BeaconParser {
    private String beaconLayout;

    public BeaconParser() {
    }

    public BeaconParser setBeaconLayout(String beaconLayout) {
        this.beaconLayout = beaconLayout;
        return this;
    }

    public String getLayout() {
        return beaconLayout;
    }
}
