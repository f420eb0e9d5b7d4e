/*
 * Cluster-click listener for the maps clustering utility. It forwards the tapped cluster to the
 * activity and returns the activity's boolean. Returning true marks the click as handled, so the
 * cluster manager's default handling is skipped.
 */
package com.veldavik.mobile.pplibrary.activity;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.lang.invoke.LambdaForm$Hidden;

final /* synthetic */ class ParkingMapActivity$$Lambda$6 implements ClusterManager.OnClusterClickListener {
    private final ParkingMapActivity activity;

    private ParkingMapActivity$$Lambda$6(ParkingMapActivity parkingMapActivity) {
        this.activity = parkingMapActivity;
    }

    public static ClusterManager.OnClusterClickListener lambdaFactory$(ParkingMapActivity parkingMapActivity) {
        return new ParkingMapActivity$$Lambda$6(parkingMapActivity);
    }

    @Override
    @LambdaForm$Hidden
    public boolean onClusterClick(Cluster cluster) {
        return this.activity._lambda$initMap$8(cluster);
    }
}
