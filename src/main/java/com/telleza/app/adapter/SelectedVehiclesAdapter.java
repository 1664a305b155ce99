package com.telleza.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Vehicle;
import com.telleza.app.util.component.TileBitmapCache;
import com.telleza.app.util.component.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists vehicles with a checkbox each. Selection is not stored in the items; it is read back from
 * the checkboxes of bound holders.
 */
public class SelectedVehiclesAdapter extends BaseListAdapter<Vehicle, SelectedVehiclesAdapter.SelectedVehicleHolder> {
    /**
     * Keyed by connection id. The last holder bound for an id wins, and vehicles that share an id
     * share one entry.
     */
    private Map<String, SelectedVehicleHolder> holders = new HashMap<>();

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
        // The tile is built from the vehicle's name at avatar_small pixel size.
        Bitmap squareTile = TileBitmapCache.getInstance(getContext()).getSquareTile(vehicle.getName(), avatarSize);
        holder.avatarView.setImageBitmap(squareTile);

        holders.put(vehicle.getConnectionId(), holder);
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
     * Expects every item to have been bound, since each vehicle's checkbox is found through its
     * holder.
     */
    public List<Vehicle> getSelectedVehicles() {
        List<Vehicle> vehicles = new ArrayList<>();

        for (Vehicle vehicle : getItems()) {
            SelectedVehicleHolder holder = holders.get(vehicle.getConnectionId());

            if (holder.selectedCheckBox.isChecked()) {
                vehicles.add(vehicle);
            }
        }

        return vehicles;
    }
}
