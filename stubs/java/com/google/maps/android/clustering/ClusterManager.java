// Stand-in for android-maps-utils' ClusterManager (0.5 API): keeps the items, groups them with the real library's
// distance rule (items within 100 dp of a cluster's first item at the current whole zoom) and hands the clusters to
// the renderer on the next main-looper turn, as the real background clustering does.
// Test hook: a marker click goes through GoogleMap.clickMarker / clickInfoWindow to the app's listeners, which call onMarkerClick / onInfoWindowClick here.
package com.google.maps.android.clustering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    private static final double MAX_DISTANCE_AT_ZOOM = 100;

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private final GoogleMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private CameraPosition previousCameraPosition;
    private boolean clusterPending;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
    }

    public void addItem(T item) {
        synchronized (items) {
            items.add(item);
        }
    }

    public void addItems(Collection<T> newItems) {
        synchronized (items) {
            items.addAll(newItems);
        }
    }

    public void removeItem(T item) {
        synchronized (items) {
            items.remove(item);
        }
    }

    public void clearItems() {
        synchronized (items) {
            items.clear();
        }
    }

    public void cluster() {
        if (clusterPending)
            return;
        clusterPending = true;
        mainHandler.post(() -> {
            clusterPending = false;
            renderer.onClustersChanged(getClusters(map.getCameraPosition().zoom));
        });
    }

    private Set<Cluster<T>> getClusters(float zoom) {
        List<T> remaining;
        synchronized (items) {
            remaining = new ArrayList<>(items);
        }
        double span = MAX_DISTANCE_AT_ZOOM / Math.pow(2, (int) zoom) / 256;
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        while (!remaining.isEmpty()) {
            T first = remaining.remove(0);
            StaticCluster<T> cluster = new StaticCluster<>(first.getPosition());
            cluster.add(first);
            double x = x(first), y = y(first);
            for (int i = 0; i < remaining.size(); i++) {
                T item = remaining.get(i);
                if (Math.abs(x(item) - x) <= span / 2 && Math.abs(y(item) - y) <= span / 2) {
                    cluster.add(item);
                    // Once taken, an item stays in this cluster; the real distance-based algorithm
                    // moves it to a later cluster whose centre is nearer.
                    remaining.remove(i--);
                }
            }
            clusters.add(cluster);
        }
        return clusters;
    }

    private static double x(ClusterItem item) {
        return item.getPosition().longitude / 360 + 0.5;
    }

    private static double y(ClusterItem item) {
        double sin = Math.sin(Math.toRadians(item.getPosition().latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    @Override
    public void onCameraIdle() {
        CameraPosition position = map.getCameraPosition();
        if (previousCameraPosition != null && previousCameraPosition.zoom == position.zoom)
            return;
        previousCameraPosition = position;
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (!(renderer instanceof DefaultClusterRenderer))
            return false;
        Cluster<T> cluster = ((DefaultClusterRenderer<T>) renderer).getCluster(marker);
        return cluster != null && onClusterClickListener != null && onClusterClickListener.onClusterClick(cluster);
    }

    /** Cluster info-window listeners are not kept (the app sets none), so a click here does nothing. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}
