// Stand-in for altbeacon's Beacon: a sighting a test or try builds with Beacon.Builder (ids, rssi, tx power) and feeds
// through BeaconManager.feedBeacons. The distance comes from rssi and tx power by the library's default curve fit.
package org.altbeacon.beacon;

public class Beacon {
    private Identifier id1, id2, id3;
    private int rssi;
    private int txPower;

    protected Beacon() {
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public int getRssi() {
        return rssi;
    }

    /** Metres; -1 when there is no signal reading. */
    public double getDistance() {
        if (rssi == 0)
            return -1.0;
        double ratio = rssi * 1.0 / txPower;
        return ratio < 1.0 ? Math.pow(ratio, 10) : 0.42093 * Math.pow(ratio, 6.9476) + 0.54992;
    }

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3;
    }

    public static class Builder {
        private final Beacon beacon = new Beacon();

        public Builder setId1(String id1String) {
            beacon.id1 = Identifier.parse(id1String);
            return this;
        }

        public Builder setId2(String id2String) {
            beacon.id2 = Identifier.parse(id2String);
            return this;
        }

        public Builder setId3(String id3String) {
            beacon.id3 = Identifier.parse(id3String);
            return this;
        }

        public Builder setRssi(int rssi) {
            beacon.rssi = rssi;
            return this;
        }

        public Builder setTxPower(int txPower) {
            beacon.txPower = txPower;
            return this;
        }

        public Beacon build() {
            return beacon;
        }
    }
}
