/*
 * View holder that forwards clicks and long clicks on its whole item view to the owning
 * SelectableAdapter. It passes along the holder's current adapter position, which is
 * RecyclerView.NO_POSITION (-1) when the holder no longer has one.
 */
package com.telleza.app.util.component.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private SelectableAdapter owner;

    public ItemViewHolder(View itemView, SelectableAdapter owner) {
        super(itemView);
        this.owner = owner;
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View view) {
        owner.onItemClick(view, getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View view) {
        owner.onItemLongClick(view, getAdapterPosition());
        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }
}
