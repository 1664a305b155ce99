// Stand-in for sticky-headers-recyclerview 0.4.3 com.timehop.stickyheadersrecyclerview
// .StickyRecyclerHeadersAdapter under its obfuscated name: the real methods hand on to the
// obfuscated ones the app's adapter implements.
package com.e.a;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

public interface b_2<VH extends RecyclerView.ViewHolder> extends StickyRecyclerHeadersAdapter<VH> {

    /** getHeaderId */
    long g(int position);

    /** onCreateHeaderViewHolder */
    VH b(ViewGroup parent);

    /** onBindHeaderViewHolder */
    void d(VH holder, int position);

    @Override
    default long getHeaderId(int position) {
        return g(position);
    }

    @Override
    default VH onCreateHeaderViewHolder(ViewGroup parent) {
        return b(parent);
    }

    @Override
    default void onBindHeaderViewHolder(VH holder, int position) {
        d(holder, position);
    }
}
