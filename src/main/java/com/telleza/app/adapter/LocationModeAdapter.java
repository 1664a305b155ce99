/*
 * Lists two location modes, anytime then places_only, each as a row with an icon, a title and a
 * description. The mode passed in at construction is highlighted with a pressed colour, and
 * defaultModes chooses which of two description strings each mode shows. The rows are fixed by
 * buildModes, so the list given to the superclass always has these two entries in this order.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.LocationMode;

import java.util.ArrayList;
import java.util.List;

public class LocationModeAdapter extends ArrayAdapter<LocationMode> {

	/**
	 * This is compared with each row's mode in getView, so it must not be null, or drawing a row
	 * throws.
	 */
	private LocationMode selectedMode;

	/**
	 * When true the standard descriptions are shown, and when false the alternative ones.
	 */
	private boolean defaultModes;

	public LocationModeAdapter(Context context, LocationMode selectedMode, boolean defaultModes) {
		// buildModes is static because it runs as an argument to super, before any instance field
		// exists.
		super(context, 0, buildModes());

		this.defaultModes = defaultModes;
		this.selectedMode = selectedMode;
	}

	private static List<LocationMode> buildModes() {
		List<LocationMode> modes = new ArrayList<>();
		modes.add(LocationMode.anytime);
		modes.add(LocationMode.places_only);
		return modes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_location_mode, parent, false);
		}

		// Get the data item for this position
		LocationMode mode = getItem(position);

		View rootLayout = ButterKnife.findById(convertView, R.id.root);
		ImageView icon = ButterKnife.findById(convertView, R.id.icon);
		TextView title = ButterKnife.findById(convertView, R.id.title);
		TextView description = ButterKnife.findById(convertView, R.id.description);

		// The background is set in both branches because a recycled row would otherwise keep the
		// highlight of the row it last showed.
		if (selectedMode.equals(mode)) {
			rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pressed_light));
		} else {
			rootLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
		}

		// A mode outside the two cases leaves the icon and the texts as the recycled view had
		// them.
		if (mode != null) {
			switch (mode) {
			case anytime:
				icon.setImageResource(R.drawable.always_visible);
				title.setText(getContext().getString(R.string.always_visible));
				if (defaultModes) {
					description.setText(getContext().getString(R.string.dialog_location_mode_always_visible_description));
				} else {
					description.setText(getContext().getString(R.string.dialog_location_mode_always_visible_alternative_description));
				}
				break;
			case places_only:
				icon.setImageResource(R.drawable.places_only);
				title.setText(getContext().getString(R.string.places_only));
				if (defaultModes) {
					description.setText(getContext().getString(R.string.dialog_location_mode_places_only_description));
				} else {
					description.setText(getContext().getString(R.string.dialog_location_mode_places_only_alternative_description));
				}
				break;
			}
		}

		return convertView;
	}
}
