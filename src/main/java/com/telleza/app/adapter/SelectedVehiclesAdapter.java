/*
 * Binds each vehicle's name and a square name tile into a row, and reads back which vehicles are
 * checked. onBindViewHolder restores each checkbox from the set of connection ids and attaches a
 * listener that edits that set. getSelectedVehicles then matches the current items against the
 * set.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Vehicle;
import com.telleza.app.util.component.TileBitmapCache;
import com.telleza.app.util.component.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists vehicles with a checkbox each. Selection is not stored in the items; the checkboxes write
 * it into the adapter, since holders are reused for other vehicles.
 */
public class SelectedVehiclesAdapter extends BaseListAdapter<Vehicle, SelectedVehiclesAdapter.SelectedVehicleHolder> {
    /**
     * Connection ids of the checked vehicles. Vehicles that share an id share one entry.
     */
    private Set<String> selected = new HashSet<>();

    public SelectedVehiclesAdapter(Context context, List<Vehicle> items) {
        super(context, items);
    }

    @Override
    public SelectedVehicleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.item_selected_vehicle, parent, false);

        return new SelectedVehicleHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedVehicleHolder holder, int position) {
        Vehicle vehicle = getItem(position);

        holder.nameView.setText(vehicle.getName());

        int avatarSize = (int) getContext().getResources().getDimension(R.dimen.avatar_small);
        // The tile is drawn from the vehicle name at the small avatar size, through a shared
        // cache.
        Bitmap squareTile = TileBitmapCache.getInstance(getContext()).getSquareTile(vehicle.getName(), avatarSize);
        holder.avatarView.setImageBitmap(squareTile);

        // Captured on each bind, so each listener edits the id of the vehicle it was attached for.
        final String connectionId = vehicle.getConnectionId();
        // Detaching first is needed: otherwise setChecked on a reused holder would fire the
        // previous vehicle's listener and add or remove that vehicle's id.
        holder.selectedCheckBox.setOnCheckedChangeListener(null);
        holder.selectedCheckBox.setChecked(selected.contains(connectionId));
        holder.selectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Adding an id twice keeps a single entry, and removing an absent id does nothing,
                // so repeated toggles leave the set consistent.
                if (isChecked) {
                    selected.add(connectionId);
                } else {
                    selected.remove(connectionId);
                }
            }
        });
    }

    class SelectedVehicleHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.avatar)
        ImageView avatarView;
        @BindView(R.id.name)
        TextView nameView;
        @BindView(R.id.selected)
        CheckBox selectedCheckBox;

        SelectedVehicleHolder(View view) {
            super(view);

            ButterKnife.bind(this, view);
        }
    }

    /**
     * Vehicles never bound count as not checked.
     */
    public List<Vehicle> getSelectedVehicles() {
        List<Vehicle> vehicles = new ArrayList<>();

        // Results follow item order. If two vehicles share a connection id, checking either one
        // returns both, and both rows show as checked.
        for (Vehicle vehicle : getItems()) {
            if (selected.contains(vehicle.getConnectionId())) {
                vehicles.add(vehicle);
            }
        }

        return vehicles;
    }
}
