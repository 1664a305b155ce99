/*
 * Base RecyclerView adapter that owns its own copy of a list of items and pairs every change to it
 * with the matching RecyclerView notification. Single additions go to the end by default, or to
 * the front once setInsertAtTop is set. Removals by item or by index and the bulk changes follow
 * the same pattern, while subclasses supply the view holders and binding.
 */
package com.telleza.app.util.component.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Context context;
    private List<T> items;
    private boolean insertAtTop;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        // Copied, so later changes to the caller's list do not reach the adapter.
        this.items = new ArrayList<>(items);
    }

    public void setInsertAtTop(boolean insertAtTop) {
        this.insertAtTop = insertAtTop;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public Context getContext() {
        return context;
    }

    public List<T> getItems() {
        // Returns the live list; changes made through it are not reported to the RecyclerView.
        return items;
    }

    public void setItems(List<T> items) {
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    public void addItem(T item) {
        insertOrAppend(item, insertAtTop);
    }

    public void insertOrAppend(T item, boolean isInsert) {
        if (!isInsert) {
            items.add(item);
            // The appended item is now the last one, at size minus 1.
            notifyItemInserted(items.size() - 1);
        }
        else {
            getItems().add(0, item);
            notifyItemInserted(0);
        }
    }

    public void insertItem(int position, T item) {
        items.add(position, item);
        notifyItemInserted(position);
    }

    public void addItems(List<T> items) {
        // Inserting at the current size appends; for example, adding 3 items to 5 reports
        // positions 5 to 7 as inserted.
        insertItems(this.items.size(), items);
    }

    public void insertItems(int position, List<T> items) {
        this.items.addAll(position, items);
        // Here items is the parameter, so the reported count is the number of items just added.
        notifyItemRangeInserted(position, items.size());
    }

    public void removeItem(T item) {
        // indexOf matches by equals and finds only the first occurrence; an absent item changes
        // nothing.
        int index = items.indexOf(item);
        if (index >= 0) {
            removeItemAt(index);
        }
    }

    public void removeItemAt(int index) {
        // With an int argument this calls remove by index, not remove by an equal item; an index
        // out of range throws.
        items.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Removes the given items from the list.
     * @param items The items to be removed
     * @param notifyAdapter If set to true, the adapter is notified of the change
     */
    public void removeItems(List<T> items, boolean notifyAdapter) {
        // Every occurrence of each given item is removed. Without notifyAdapter, the RecyclerView
        // is not updated until a later refresh.
        this.items.removeAll(items);
        if (notifyAdapter) {
            notifyDataSetChanged();
        }
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void updateItemAt(int position) {
        notifyItemChanged(position);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int getLastPosition() {
        // Returns -1 for an empty list.
        return getItemCount() - 1;
    }

    public boolean isValidPosition(int pos) {
        return pos >= 0 && pos < getItemCount();
    }
}
