/*
 * Adapter that adds one optional selected position to BaseListAdapter and passes item clicks and
 * long clicks on to an ItemActionListener. Selecting redraws both the old and the new row, and
 * removals shift or clear the selection so it stays on the same item. ItemViewHolder calls
 * onItemClick and onItemLongClick, and the selection changes only when select or clearSelection is
 * called.
 */
package com.telleza.app.util.component.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telleza.app.util.ListenerContracts;

import java.util.List;

public abstract class SelectableAdapter<T, VH extends RecyclerView.ViewHolder> extends BaseListAdapter<T, VH> {

    /**
     * A null value means nothing is selected.
     */
    private Integer selectedPosition;
    private ListenerContracts.ItemActionListener selectionListener;

    public SelectableAdapter(Context context, List<T> items) {
        super(context, items);
    }

    public void setSelectionListener(ListenerContracts.ItemActionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void removeItemAt(int index) {
        super.removeItemAt(index);
        // The selection follows its item: cleared with it, moved up when an earlier item goes.
        // removeItem comes through here too.
        if (isSelected(index)) {
            selectedPosition = null;
        } else if (selectedPosition != null && index < selectedPosition) {
            // Example: with item 5 selected, removing item 2 moves the selection to 4.
            selectedPosition--;
        }
    }

    public T getSelectedItem() {
        // Read from the live list at the stored index; only removals adjust that index, and
        // inserts before it leave it unchanged.
        return selectedPosition != null ? getItems().get(selectedPosition) : null;
    }

    public boolean isSelected(int position) {
        return selectedPosition != null && selectedPosition.equals(position);
    }

    public void select(int position) {
        // first clear selection, then perform selection
        clearSelection();
        selectedPosition = position;
        // clearSelection has already redrawn the old row; this redraws the new one.
        notifyItemChanged(position);
    }

    public void clearSelection() {
        if (selectedPosition != null) {
            int oldSelectedPosition = selectedPosition;
            selectedPosition = null;
            notifyItemChanged(oldSelectedPosition);
        }
    }

    public void onItemClick(View itemView, int position) {
        // Without a listener, clicks are dropped; the position is passed through unchanged.
        if (selectionListener != null) {
            selectionListener.onItemClick(itemView, position);
        }
    }

    public void onItemLongClick(View itemView, int position) {
        if (selectionListener != null) {
            selectionListener.onItemLongClick(itemView, position);
        }
    }
}
