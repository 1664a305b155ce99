/*
 * Binds each Address to a row of a list, reusing a recycled row view when one is given. An address
 * with both latitude and longitude is formatted by MapHelper, and any other entry, a null one
 * included, shows a fixed no-address text.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.app.util.MapHelper;

import java.util.List;

/**
 * Adapter to display an address list.
 * 
 */
public class AddressAdapter extends ArrayAdapter<Address> {
	public AddressAdapter(Context context, List<Address> users) {
		// The resource id 0 is never used for inflation, since getView inflates its own row
		// layout.
		super(context, 0, users);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_map_address, parent, false);
		}
		TextView addressText = ButterKnife.findById(convertView, R.id.suggested_address);
		Address address = getItem(position);
		// Both coordinates must be present. Otherwise the row gets the no-address text, which also
		// overwrites any text left in a recycled row.
		if (address != null && address.hasLatitude() && address.hasLongitude()) {
			addressText.setText(MapHelper.formatAddress(getContext(), address));
		} else {
			addressText.setText(getContext().getString(R.string.no_address_found));
		}
		return convertView;
	}
}
