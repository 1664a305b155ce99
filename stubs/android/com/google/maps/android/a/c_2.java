// Stand-in for android-maps-utils 0.5 com.google.maps.android.clustering.ClusterManager under its
// obfuscated name, with its click listeners b_2 and d_2.
package com.google.maps.android.a;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.ClusterRenderer;

public class c_2<T extends ClusterItem> extends ClusterManager<T> {

    public c_2(Context context, GoogleMap map) {
        super(context, map);
    }

    /** setRenderer */
    public void a(ClusterRenderer<T> renderer) {
        setRenderer(renderer);
    }

    /** setOnClusterClickListener */
    public void a(b_2<T> listener) {
        setOnClusterClickListener(listener);
    }

    /** setOnClusterItemClickListener */
    public void a(d_2<T> listener) {
        setOnClusterItemClickListener(listener);
    }

    /** clearItems */
    public void d() {
        clearItems();
    }

    /** addItem */
    public void a(T item) {
        addItem(item);
    }

    /** cluster */
    public void e() {
        cluster();
    }

    /** ClusterManager.OnClusterClickListener */
    public interface b_2<T extends ClusterItem> extends OnClusterClickListener<T> {

        boolean a(Cluster<T> cluster);

        @Override
        default boolean onClusterClick(Cluster<T> cluster) {
            return a(cluster);
        }
    }

    /** ClusterManager.OnClusterItemClickListener */
    public interface d_2<T extends ClusterItem> extends OnClusterItemClickListener<T> {

        boolean a(T item);

        @Override
        default boolean onClusterItemClick(T item) {
            return a(item);
        }
    }
}
