/*
 * Resolves a position to an address on a worker thread and passes it to the callback on the main
 * thread, through AsyncTask's doInBackground and then onPostExecute. The position and callback are
 * fixed at construction. An IOException from the geocoder is logged and becomes a null result, the
 * same as no match, so the callback must handle null.
 */
package com.telleza.app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.telleza.api.model.Position;

import java.io.IOException;
import java.util.List;

/**
 * Looks up the address of a position off the main thread and hands the first match, or null when
 * there is none, to the callback on the main thread.
 */
public class ReverseGeocodeTask extends AsyncTask<Void, Void, Address> {

	private static final String TAG = ReverseGeocodeTask.class.getSimpleName();

	private Context context;
	private Position position;
	private MapHelper.AddressCallback callback;

	public ReverseGeocodeTask(Context context, Position position, MapHelper.AddressCallback callback) {
		this.context = context;
		this.position = position;
		this.callback = callback;
	}

	@Override
	protected Address doInBackground(Void... params) {
		try {
			// Asks for at most one result, so the first entry is the only candidate.
			List<Address> addresses = new Geocoder(context).getFromLocation(position.getLatitude(), position.getLongitude(), 1);
			// A null or empty reply falls through to the null return below.
			if (addresses != null && !addresses.isEmpty()) {
				return addresses.get(0);
			}
		} catch (IOException e) {
			Log.w(TAG, "Error looking up address", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Address address) {
		callback.onAddressSelected(address);
	}
}
