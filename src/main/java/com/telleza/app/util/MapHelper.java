/*
 * Helpers for Google Maps screens. They preset map controls, point the camera at circles, members,
 * users, vehicles, places or the device position, draw and color place areas, switch the map type
 * with zoom, format and geocode addresses, wire an address search box and supply marker info
 * windows. Camera requests all end in moveOrAnimateCamera, which drops a null update and, if the
 * map cannot take the update yet, retries it once the map has loaded. Positions come from the
 * application object returned by AppUtils.getApp, and the satellite-view switch comes from
 * AppPreferences.
 */
package com.telleza.app.util;

import android.content.Context;
import android.location.Address;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Position;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.app.TellezaApplication;
import com.telleza.app.adapter.AddressAdapter;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MapHelper
{
	static final String simpleName = MapHelper.class.getSimpleName();



	/**
	 * Turns off layers, every gesture and every built-in button, leaving a static map.
	 */
	public static void hideMapControls(GoogleMap map) {
		map.setIndoorEnabled(false);
		map.setBuildingsEnabled(false);
		map.setTrafficEnabled(false);
		map.getUiSettings().setAllGesturesEnabled(false);
		map.getUiSettings().setMapToolbarEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setIndoorLevelPickerEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
	}

	/**
	 * Starts from the fully locked map and then re-enables gestures; rotate and tilt are switched
	 * off after the bulk enable, since the reverse order would turn them back on.
	 */
	public static void enableMapGestures(GoogleMap map) {
		hideMapControls(map);

		map.getUiSettings().setMyLocationButtonEnabled(true);
		map.getUiSettings().setAllGesturesEnabled(true);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setTiltGesturesEnabled(false);
	}



	/**
	 * If no member of the circle has a position, cameraForCircle yields null and the camera stays
	 * where it is.
	 */
	public static void moveCameraToCircle(Context context, GoogleMap map, Circle circle, boolean animate) {
		CameraUpdate update = cameraForCircle(context, circle);
		moveOrAnimateCamera(map, update, animate);
	}

	public static void moveToCurrentLocation(Context context, GoogleMap map) {
		moveToCurrentLocation(context, map, false);
	}

	public static void moveToCurrentLocation(Context context, GoogleMap map, boolean animate) {
		CameraUpdate update = currentLocationUpdate(context);
		moveOrAnimateCamera(map, update, animate);
	}

	public static void moveCameraToUser(Context context, GoogleMap map, User user, boolean animate) {
		moveCameraToUser(context, map, user, false, animate);
	}

	/**
	 * Does nothing when the application holds no positions for the user; otherwise the camera goes
	 * to the current position and keeps the present zoom unless allowZoom is true.
	 */
	public static void moveCameraToUser(Context context, GoogleMap map, User user, boolean allowZoom, boolean animate) {
		Positions positions = AppUtils.getApp(context).getUserPositions(user);

		if (positions != null) {
			moveCameraToPosition(map, positions.getCurrent(), allowZoom, animate);
		}
	}

	public static void moveCameraToVehicle(Context context, GoogleMap map, Vehicle vehicle, boolean animate) {
		moveCameraToVehicle(context, map, vehicle, false, animate);
	}

	public static void moveCameraToVehicle(Context context, GoogleMap map, Vehicle vehicle, boolean allowZoom, boolean animate) {
		Positions positions = AppUtils.getApp(context).getVehiclePositions(vehicle);

		if (positions != null) {
			moveCameraToPosition(map, positions.getCurrent(), allowZoom, animate);
		}
	}

	public static void moveCameraToPlace(Context context, GoogleMap map, Place place) {
		showPlace(context, map, place, GoogleMap.MAP_TYPE_HYBRID);
	}

	/**
	 * Clears every overlay from the map before drawing the place's area, so the place is the only
	 * thing shown.
	 */
	public static void showPlace(Context context, GoogleMap map, Place place, int mapType) {
		map.clear();
		map.setMapType(mapType);
		map.addCircle(circleOptionsForPlace(context, place));
		map.moveCamera(cameraForPlace(place));
	}



	/**
	 * Returns null when LocationHelper has no current position; moveOrAnimateCamera ignores a null
	 * update, so callers need no check.
	 */
	public static CameraUpdate currentLocationUpdate(Context context) {
		CameraUpdate update = null;
		Position position = LocationHelper.getCurrentPosition(context);

		if (position != null) {
			LatLng latLng = new LatLng(
					position.getLatitude().doubleValue(),
					position.getLongitude().doubleValue()
			);

			update = CameraUpdateFactory.newLatLngZoom(latLng, 16f);
		}

		return update;
	}

	public static void moveCameraToPosition(GoogleMap map, Position position, float zoom, boolean animate) {
		LatLng latLng = new LatLng(position.getLatitude().doubleValue(), position.getLongitude().doubleValue());
		moveCamera(map, latLng, zoom, animate);
	}

	/**
	 * With allowZoom false this passes the -1 sentinel to moveCamera and keeps the current zoom;
	 * with true it centers at zoom 16.
	 */
	public static void moveCameraToPosition(GoogleMap map, Position position, boolean allowZoom, boolean animate) {
		LatLng latLng = new LatLng(position.getLatitude().doubleValue(), position.getLongitude().doubleValue());
		float zoom = allowZoom ? 16f : -1;
		moveCamera(map, latLng, zoom, animate);
	}
	public static void moveCameraToPosition(GoogleMap map, Position position, boolean animate) {
		LatLng latLng = new LatLng(position.getLatitude().doubleValue(), position.getLongitude().doubleValue());
		moveCamera(map, latLng, 16f, animate);
	}

	public static void moveCamera(GoogleMap map, LatLng position, boolean animate) {
		moveCamera(map, position, 16f, animate);
	}

	public static void moveCamera(GoogleMap map, LatLng position, float zoom, boolean animate) {
		CameraUpdate update;

		// A zoom of -1 keeps the current zoom level
		if (zoom != -1) {
			update = CameraUpdateFactory.newLatLngZoom(position, zoom);
		}
		else {
			update = CameraUpdateFactory.newLatLng(position);
		}

		moveOrAnimateCamera(map, update, animate);
	}

	public static void moveOrAnimateCamera(final GoogleMap map, final CameraUpdate update, final boolean animate) {

		if (update != null) {
			// Updates made by newLatLngBounds throw IllegalStateException while the map has no
			// size yet, and that is the case this catch handles.
			try {
				applyCameraUpdate(map, update, animate);
			} catch (IllegalStateException ignore) {
				// Map not laid out yet; retry once it has loaded
				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

					@Override
					public void onMapLoaded() {
						// Runs the saved update and then unregisters itself, so later loads do not
						// repeat it; registering this callback replaces any load callback already
						// set on the map.
						applyCameraUpdate(map, update, animate);
						map.setOnMapLoadedCallback(null);
					}
				});
			}
		}
	}

	private static void applyCameraUpdate(GoogleMap map, CameraUpdate update, boolean animate) {
		if (animate) {
			map.animateCamera(update);
		}
		else {
			map.moveCamera(update);
		}
	}



	/**
	 * Fits the camera to the member list that the application holds for the circle.
	 */
	private static CameraUpdate cameraForCircle(Context context, Circle circle) {
		TellezaApplication app = AppUtils.getApp(context);
		return cameraForMembers(context, app.getCircleMembers(circle));
	}

	/**
	 * Builds bounds around the current positions of the user and vehicle members that have
	 * positions, skipping members without them. With no position at all it returns null, because
	 * LatLngBounds.Builder.build throws when nothing was included. The 220 is the padding in
	 * pixels around the bounds.
	 */
	public static CameraUpdate cameraForMembers(Context context, List<Member> members) {
		TellezaApplication app = AppUtils.getApp(context);
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		boolean hasValidPosition = false;

		for (Member member : members) {
			Positions positions;

			if (member.isUserMember()) {
				positions = app.getUserPositions(app.getMemberUser(member));
			}
			else {
				positions = app.getVehiclePositions(app.getMemberVehicle(member));
			}

			if (positions != null) {
				builder.include(new LatLng(positions.getCurrent().getLatitude(), positions.getCurrent().getLongitude()));
				hasValidPosition = true;
			}
		}

		CameraUpdate update = null;

		if (hasValidPosition) {
			LatLngBounds bounds = builder.build();
			update = CameraUpdateFactory.newLatLngBounds(bounds, 220);
		}

		return update;
	}

	public static CameraUpdate cameraForPlace(Place place) {
		float distance = place.getRadius();
		LatLng center = new LatLng(place.getLatitude(), place.getLongitude());

		// Points one radius north, east, south and west of the center, treating the radius as
		// meters as computeOffset does, give a box that just encloses the place's circle; a 100 m
		// radius spans about 200 m each way, plus 40 px of padding.
		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(SphericalUtil.computeOffset(center, distance, 0))
				.include(SphericalUtil.computeOffset(center, distance, 90))
				.include(SphericalUtil.computeOffset(center, distance, 180))
				.include(SphericalUtil.computeOffset(center, distance, 270))
				.build();

		return CameraUpdateFactory.newLatLngBounds(bounds, 40);
	}



	/**
	 * Fill and stroke use the same place_area color with zero stroke width, so the area shows no
	 * separate outline; unlike placeAreaColor, this color does not depend on type or event status.
	 */
	public static CircleOptions circleOptionsForPlace(Context context, Place place) {
		LatLng center = new LatLng(place.getLatitude(), place.getLongitude());
		CircleOptions options = new CircleOptions();
		options.center(center);
		options.radius(place.getRadius().floatValue());
		options.fillColor(ContextCompat.getColor(context, R.color.place_area));
		options.strokeColor(ContextCompat.getColor(context, R.color.place_area));
		options.strokeWidth(0);
		return options;
	}

	/**
	 * A place of type place always gets the place color; other types are colored by
	 * AppUtils.getPlaceStatus, where 0 gives the waiting color, 1 the started color and any other
	 * value the ended color.
	 */
	public static int placeAreaColor(Context context, Place place) {
		int  placeFillColor;

		if (place.getType().equals(PlaceType.place)) {
			placeFillColor = ContextCompat.getColor(context, R.color.place_area);
		}
		else {
			int eventStatus = AppUtils.getPlaceStatus(place);

			if (eventStatus == 0) {
				placeFillColor = ContextCompat.getColor(context, R.color.event_waiting_area);
			}
			else if (eventStatus == 1) {
				placeFillColor = ContextCompat.getColor(context, R.color.event_started_area);
			}
			else {
				placeFillColor = ContextCompat.getColor(context, R.color.event_ended_area);
			}
		}

		return placeFillColor;
	}



	/**
	 * Acts only when the satellite switch is on. A zoom below 75% of the map's maximum then shows
	 * the normal map and anything higher shows hybrid; with a maximum of 21, zoom 15 (0.71) gives
	 * normal and zoom 16 (0.76) gives hybrid.
	 */
	public static void adjustMapType(Context context, GoogleMap map) {
		boolean satelliteView = AppPreferences.isSatelliteView(context);

		if (satelliteView) {
			CameraPosition position = map.getCameraPosition();
			float mapMaxZoom = map.getMaxZoomLevel();
			float zoomPercent = position.zoom/mapMaxZoom;

			if (zoomPercent < 0.75f) {
				if (map.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
			else {
				if (map.getMapType() != GoogleMap.MAP_TYPE_HYBRID) {
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
			}
		}
	}



	public interface AddressCallback {
		public void onAddressSelected(Address address);
	}

	public interface AddressListCallback {
		public void onAddressesFound(List<Address> addresses);
	}

	public static String formatAddress(Context context, Address address) {
		StringBuilder builder = new StringBuilder();

		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			builder.append(address.getAddressLine(i));
			builder.append(", ");
		}

		String addressStr;

		if (!builder.toString().isEmpty()) {
			builder.setLength(builder.length()-2);
			addressStr = builder.toString();
		}
		else {
			addressStr = context.getString(R.string.unknown_address);
		}

		return addressStr;
	}

	/**
	 * Uses only the first address line; a null address or a missing line gives the unknown-address
	 * text.
	 */
	public static String getAddressLine(Context context, Address address) {
		String res = context.getString(R.string.unknown_address);

		if (address != null && address.getAddressLine(0) != null) {
			res = address.getAddressLine(0);
		}

		return res;
	}

	/**
	 * Prefers the sub-locality, then the thoroughfare, and falls back to the unknown-address text
	 * when both are null or the address itself is null.
	 */
	public static String getShortAddress(Context context, Address address) {
		String res = context.getString(R.string.unknown_address);

		if (address != null) {
			if (address.getSubLocality() != null) {
				res = address.getSubLocality();
			}
			else {
				res = address.getThoroughfare();
			}

			if (res == null) {
				res = context.getString(R.string.unknown_address);
			}
		}

		return res;
	}

	/**
	 * A null position is answered at once with a null address, and no task is started.
	 */
	public static void reverseGeocode(Context context, Position position, AddressCallback callback) {
		if (position == null) {
			callback.onAddressSelected(null);
		}
		else {
			new ReverseGeocodeTask(context, position, callback).execute();
		}
	}

	public static void geocode(Context context, String query, AddressListCallback callback) {
		new GeocodeTask(context, query, callback).execute();
	}



	/**
	 * Each text change cancels the pending timer, and afterTextChanged schedules a new lookup 500
	 * ms later, so geocoding starts only after a pause in typing. Only terms of more than three
	 * characters are looked up: "Main" is, "Mai" is not.
	 */
	public static void setupAddressSearch(final Context context, final AutoCompleteTextView autoCompleteView, final AddressCallback callback) {
		autoCompleteView.addTextChangedListener(new TextWatcher() {
			// Holds the latest scheduled timer and is replaced on every text change.
			private Timer timer;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (timer != null) {
					timer.cancel();
				}
			}

			@Override
			public void afterTextChanged(final Editable editable) {
				// Debounce typing before starting a geocoding lookup
				final Timer lookupTimer = new Timer();
				// The task cancels lookupTimer rather than this field, because by the time the
				// task runs the field may already point to a newer timer.
				timer = lookupTimer;
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						// The lookup is this timer's only task, so its thread ends after it.
						lookupTimer.cancel();
						String searchTerm = editable.toString();

						if (searchTerm.length() > 3) {
							geocode(context, searchTerm, new AddressListCallback() {

								@Override
								public void onAddressesFound(List<Address> addresses) {
									// An empty result becomes one blank Address so the dropdown
									// still opens; choosing that entry reports null because it has
									// no coordinates.
									if (addresses.isEmpty()) {
										addresses.add(new Address(Locale.getDefault()));
									}

									final AddressAdapter adapter = new AddressAdapter(context, addresses);
									autoCompleteView.setAdapter(adapter);
									autoCompleteView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											autoCompleteView.setText("");

											Address address = null;

											if (adapter.getCount() > 0) {
												address = adapter.getItem(position);
											}

											// Passes on only an address with both coordinates;
											// anything else is reported as null, so callers get a
											// single no-result signal.
											if (address != null && address.hasLatitude() && address.hasLongitude()) {
												callback.onAddressSelected(address);
											}
											else {
												callback.onAddressSelected(null);
											}
										}
									});
									autoCompleteView.showDropDown();
									autoCompleteView.bringToFront();
								}
							});
						}
					}
				}, 500);
			}
		});
	}



	/**
	 * Supplies custom info content for markers from views that showMarkerInfo builds in advance
	 * and keeps per marker.
	 */
	public static class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private Context context;
		private Map<Marker, View> infoViews;

		public MarkerInfoWindowAdapter(Context context) {
			this.context = context;
			infoViews = new HashMap<Marker, View>();
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame and makes the map ask
			// getInfoContents for the inner content.
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view = null;
			// A marker with no stored view returns null, so the map shows its default contents.
			if (infoViews.containsKey(marker)) {
				view = infoViews.get(marker);
			}
			return view;
		}

		/**
		 * Must run before the marker's info window is shown, and calling it again for the same
		 * marker replaces the stored view. An empty subtitle or a null time hides its row, and the
		 * time row shows only the clock time.
		 */
		public void showMarkerInfo(Marker marker, String title, String subtitle, String description, Date time) {
			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.item_map_marker_info_window, null);

			TextView titleView = ButterKnife.findById(view, R.id.title);
			TextView subtitleView = ButterKnife.findById(view, R.id.subtitle);
			TextView descriptionView = ButterKnife.findById(view, R.id.description);
			TextView timeView = ButterKnife.findById(view, R.id.time);

			titleView.setText(title);
			descriptionView.setText(description);

			if (!TextUtils.isEmpty(subtitle)) {
				subtitleView.setVisibility(View.VISIBLE);
				subtitleView.setText(subtitle);
			}
			else {
				subtitleView.setVisibility(View.GONE);
			}

			if (time != null) {
				String timeStr = DateUtils.formatDateTime(context, time.getTime(), DateUtils.FORMAT_SHOW_TIME);
				timeView.setText(timeStr);
				timeView.setVisibility(View.VISIBLE);
			}
			else {
				timeView.setVisibility(View.GONE);
			}

			infoViews.put(marker, view);
		}
	}
}
