// Stand-in for android-maps-utils 0.5 com.google.maps.android.clustering.view.DefaultClusterRenderer
// under its obfuscated name: the real hooks hand on to the obfuscated ones the app overrides, whose
// defaults hand back to the real renderer.
package com.google.maps.android.a.b;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Set;

public class b_2<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    public b_2(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
    }

    /** onClustersChanged */
    public void a(Set<? extends Cluster<T>> clusters) {
        super.onClustersChanged(clusters);
    }

    /** onBeforeClusterItemRendered */
    protected void a(T item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
    }

    /** onBeforeClusterRendered */
    protected void a(Cluster<T> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
    }

    /** shouldRenderAsCluster */
    protected boolean a(Cluster<T> cluster) {
        return super.shouldRenderAsCluster(cluster);
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        a(clusters);
    }

    @Override
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        a(item, markerOptions);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        a(cluster, markerOptions);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return a(cluster);
    }
}
