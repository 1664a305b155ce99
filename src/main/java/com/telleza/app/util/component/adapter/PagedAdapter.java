package com.telleza.app.util.component.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.rey.material.widget.ProgressView;

import java.util.List;

/**
 * The base adapter uses the plain ViewHolder type so the progress holder and the subclass holders
 * can share it; bindItem receives the latter cast to VH.
 */
public abstract class PagedAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseListAdapter<T, RecyclerView.ViewHolder> {

    public interface OnLoadMoreListener<T> {
        void onLoadMore(T lastItem);
    }

    /**
     * Scroll-driven loads run only while this is true; it starts false.
     */
    private boolean hasMore;
    /**
     * True from a load request until appendPage or removeLoadingFooter runs; while it is true, a
     * second request is blocked.
     */
    private boolean loading;
    private boolean loadOnStart;
    /**
     * How many rows from the end the last visible row may be before a load starts.
     */
    private int loadThreshold = 2;

    private RecyclerView.LayoutManager layoutManager;
    private OnLoadMoreListener<T> loadMoreListener;

    public PagedAdapter(Context context, List<T> items) {
        super(context, items);
    }

    @Override
    public int getItemViewType(int position) {
        // -1 marks the null progress item, so getItemType must never return -1 for a real item, or
        // that item gets a progress row.
        return getItem(position) == null ? -1 : getItemType(position);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Only the first call takes effect. It captures the layout manager, which must already be
        // set on the RecyclerView, and adds one listener; later calls, even with another
        // RecyclerView, are ignored.
        if (layoutManager == null) {
            layoutManager = recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new LoadMoreScrollListener());
        }
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * When set, an empty list asks the load more listener for the first page each time its items
     * are set, because a list with nothing to scroll never reaches the scroll listener.
     */
    public void setLoadOnStart(boolean loadOnStart) {
        this.loadOnStart = loadOnStart;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == -1) {
            View progressView = LayoutInflater.from(getContext()).inflate(R.layout.item_progress_view, parent, false);
            return new ProgressViewHolder(progressView);
        }
        else {
            return createItemViewHolder(parent, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PagedAdapter.ProgressViewHolder) {
            ((ProgressViewHolder)holder).progressView.start();
        }
        else {
            // The cast holds because onCreateViewHolder made every non-progress holder through
            // createItemViewHolder.
            bindItem((VH)holder, position);
        }
    }

    @Override
    public void setItems(List<T> items) {
        super.setItems(items);
        // Runs only for an empty list with no load pending and a listener set; hasMore is not
        // checked.
        if (loadOnStart && !loading && isEmpty() && loadMoreListener != null) {
            loading = true;
            // the footer shows while the first page loads; appendPage removes it
            insertOrAppend(null, false);
            // A null last item tells the listener that the first page is wanted.
            loadMoreListener.onLoadMore(null);
        }
    }

    public void removeLoadingFooter() {
        loading = false;
        // Paging is left on, so a later scroll near the end requests again.
        hasMore = true;
        // The progress row must be the last item, since whatever item is last gets removed.
        removeItemAt(getLastPosition());
    }

    /**
     * Loads one page at a time as the user scrolls, showing a progress row while a page loads. The
     * scroll listener appends a null item, shown as that row, and asks the OnLoadMoreListener for
     * the page after the last real item. appendPage, or removeLoadingFooter when no items are
     * added, removes the row and clears the loading flag.
     */
    public void appendPage(List<T> items) {
        loading = false;
        // Example: with a page size of 20, a page of 12 ends paging, while a page of 20 leaves
        // paging on for another request.
        if (items.size() < getPageSize()) {
            hasMore = false;
        }
        // The progress row is dropped first, so the new items directly follow the real ones.
        removeItemAt(getLastPosition());
        addItems(items);
    }

    public abstract int getPageSize();

    public void setLoadMoreListener(OnLoadMoreListener<T> loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public abstract int getItemType(int position);

    public abstract VH createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(VH holder, int position);

    class ProgressViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.progress_view)
        ProgressView progressView;
        ProgressViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    public class LoadMoreScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // nothing more to load, or the list was not actually scrolled
            if (!hasMore || (dx == 0 && dy == 0)) {
                return;
            }

            // The count includes the progress row when one is present.
            int itemCount = layoutManager.getItemCount();
            int greatestVisiblePos = findLastVisiblePosition();

            // With 20 items and last visible position 18, 20 <= 18 + 2 triggers a load. The
            // loading flag blocks further requests until appendPage or removeLoadingFooter clears
            // it.
            if (!loading && itemCount <= greatestVisiblePos + loadThreshold) {
                if (loadMoreListener != null) {
                    loading = true;
                    // Read before the footer goes in, so the listener gets the last real item, or
                    // null for an empty list.
                    T lastItem = isEmpty() ? null : getItem(getLastPosition());
                    // a null item is shown as the progress footer
                    insertOrAppend(null, false);
                    loadMoreListener.onLoadMore(lastItem);
                }
            }
        }

        private int findMaxValue(int[] positions) {
            // Stays Integer.MIN_VALUE only when there are no spans, and then the load check never
            // fires.
            int max = Integer.MIN_VALUE;
            for (int pos : positions) {
                max = Math.max(pos, max);
            }
            return max;
        }

        private int findLastVisiblePosition() {
            int maxPos = -1;
            // GridLayoutManager is a LinearLayoutManager, so this branch and the next make the
            // same call.
            if (layoutManager instanceof GridLayoutManager) {
                maxPos = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
            } else if (layoutManager instanceof LinearLayoutManager) {
                maxPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                // A staggered grid has one last visible position per span, and the largest one
                // stands for the list's end.
                int[] lastVisibleItemPositions = new int[((StaggeredGridLayoutManager) layoutManager).getSpanCount()];
                // get last visible item position
                ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(lastVisibleItemPositions);
                maxPos = findMaxValue(lastVisibleItemPositions);
            }
            // -1 for any other layout manager; a load then starts only while the list has at most
            // one item.
            return maxPos;
        }
    }
}
