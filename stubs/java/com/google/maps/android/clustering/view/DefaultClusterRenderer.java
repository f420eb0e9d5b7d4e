// Stand-in for android-maps-utils' DefaultClusterRenderer: adds one marker per cluster (more than 4 items) or per item,
// with the same hooks as the real one; an item keeps its marker across renders. No animation, no icons drawn.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private Map<T, Marker> itemMarkers = new HashMap<>();
    private Map<Marker, Cluster<T>> markerClusters = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        // The context and manager are ignored here; the real renderer uses them for its icon
        // drawing and marker collections.
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // The real renderer sets a drawn icon showing the bucketed item count; here every cluster
        // marker gets the default marker.
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
    }

    protected void onClusterItemRendered(T clusterItem, Marker marker) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerClusters.get(marker);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Map<T, Marker> oldItemMarkers = itemMarkers;
        Map<Marker, Cluster<T>> oldClusterMarkers = markerClusters;
        itemMarkers = new HashMap<>();
        markerClusters = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions markerOptions = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, markerOptions);
                Marker marker = map.addMarker(markerOptions);
                markerClusters.put(marker, cluster);
                onClusterRendered(cluster, marker);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItemMarkers.remove(item);
                if (marker == null) {
                    MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, markerOptions);
                    marker = map.addMarker(markerOptions);
                }
                itemMarkers.put(item, marker);
                onClusterItemRendered(item, marker);
            }
        }
        for (Marker marker : oldItemMarkers.values())
            marker.remove();
        for (Marker marker : oldClusterMarkers.keySet())
            marker.remove();
    }
}
