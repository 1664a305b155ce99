/*
 * Runs a forward geocoding lookup on a worker thread and passes the result to the callback on the
 * main thread, through AsyncTask's doInBackground and then onPostExecute. The constructor stores
 * the context, query text and callback that both stages read. Geocoder errors are logged and not
 * rethrown, so onPostExecute always runs with a non-null list.
 */
package com.telleza.app.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the addresses matching a text off the main thread and hands them to the callback on the
 * main thread, as a list the callback may change (empty when nothing matched).
 */
public class GeocodeTask extends AsyncTask<Void, Void, List<Address>> {

	private static final String TAG = GeocodeTask.class.getSimpleName();

	/**
	 * Upper bound passed to getFromLocationName; the geocoder may return fewer.
	 */
	private static final int MAX_RESULTS = 5;

	private Context context;
	private String query;
	private MapHelper.AddressListCallback callback;

	public GeocodeTask(Context context, String query, MapHelper.AddressListCallback callback) {
		this.context = context;
		this.query = query;
		this.callback = callback;
	}

	@Override
	protected List<Address> doInBackground(Void... params) {
		// Created before the lookup, so a null reply or an IOException still yields an empty list
		// rather than null.
		List<Address> addresses = new ArrayList<>();
		try {
			List<Address> found = new Geocoder(context).getFromLocationName(query, MAX_RESULTS);
			if (found != null) {
				addresses.addAll(found);
			}
		} catch (IOException e) {
			Log.w(TAG, "Error looking up addresses", e);
		}
		return addresses;
	}

	@Override
	protected void onPostExecute(List<Address> addresses) {
		callback.onAddressesFound(addresses);
	}
}
