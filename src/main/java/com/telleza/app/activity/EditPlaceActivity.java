/*
 * Lets the user create a new place or edit an existing one, either a plain place or an event. It
 * works in two modes. In configure mode the user picks a centre and radius on a selection map. In
 * confirm mode the user sets the name, event dates or recurring times and days. onCreate loads a
 * working Place from the application store by the intent's id and fills the views from it. The
 * "next" menu item runs confirmPlace, which writes the map position, radius and name into that
 * Place and shows it on a second, hidden map. "Done" validates the event fields and submits
 * through the API client, attaching a snapshot of that second map as the image. The handlers all
 * edit the same Place object. startCalendar and endCalendar hold one-off event dates, and the
 * original position and radius decide whether an update needs a new snapshot.
 */
package com.telleza.app.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Position;
import com.telleza.api.model.Time;
import com.telleza.api.task.TaskState;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.MapHelper;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.PlaceSelectionMapFragment;
import com.telleza.app.util.component.PlaceSelectionView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;
import com.rey.material.widget.Slider;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


/**
 * Besides the activity itself, this class acts as the address-search action mode callback, the
 * listener for circle activity events, the main map's ready, loaded, camera-idle and my-location
 * callbacks, the map's location source, and the radius slider listener.
 */
public class EditPlaceActivity
    extends SubscriptionActivity
    implements ActionMode.Callback, NotificationService.ActivityListener, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationButtonClickListener, LocationSource, OnMapReadyCallback, Slider.OnPositionChangeListener {

    /**
     * Serves as the log tag, as the request tag passed to the circle service, and as the key for
     * showing and dismissing the progress dialog.
     */
    private static final String TAG = EditPlaceActivity.class.getSimpleName();

    /**
     * Tolerance, in degrees, that hasPositionChanged allows on each coordinate before it treats
     * the place as moved.
     */
    private static final BigDecimal COORDINATE_EPSILON = new BigDecimal("0.00000100");

    @BindView(R.id.root) View rootView;
    @BindView(R.id.configure_place) View configurePlaceView;
    @BindView(R.id.confirm_place) View confirmPlaceView;
    @BindView(R.id.configure_event_switch) SwitchCompat configureEventSwitch;
    @BindView(R.id.configure_event) View configureEventView;
    @BindView(R.id.dates) View datesView;
    @BindView(R.id.recurring_days) View recurringDaysView;
    @BindView(R.id.name) EditText nameInput;
    @BindView(R.id.recurring_switch) SwitchCompat recurringSwitch;
    @BindView(R.id.snapshot_map) MapView snapshotMapView;
    @BindView(R.id.start_date) TextView startDateView;
    @BindView(R.id.end_date) TextView endDateView;
    @BindView(R.id.start_time) TextView startTimeView;
    @BindView(R.id.end_time) TextView endTimeView;
    @BindView(R.id.recurring_start_time) TextView recurringStartTimeView;
    @BindView(R.id.recurring_end_time) TextView recurringEndTimeView;
    @BindView(R.id.radius) Slider radiusSlider;
    @BindView(R.id.timezone_note) TextView timezoneNoteView;

    /**
     * Set in onCreateOptionsMenu and null before then; setConfigureMode checks for null before it
     * changes item visibility.
     */
    private Menu menu;
    /**
     * Lets anonymous callbacks refer to the activity as a Context without writing
     * EditPlaceActivity.this.
     */
    private EditPlaceActivity self;
    /**
     * The address search bar, or null when none is open; dismissActionMode finishes it and clears
     * this field.
     */
    private ActionMode actionMode;
    /**
     * Working copy that all handlers edit. loadPlace builds it with Place's copy constructor, and
     * the result is only stored through the application after the API call succeeds.
     */
    private Place place;
    /**
     * Both captured once in loadPlaceState. They are null for a new Place, which makes
     * hasPositionChanged report a change; updatePlace writes them back when nothing has moved.
     */
    private Position originalPosition;
    private Float originalRadius;
    /**
     * The interactive selection map, assigned in onMapReady; the location, camera and
     * address-search code needs it to be non-null.
     */
    private GoogleMap map;
    /**
     * The map inside snapshotMapView, assigned when setSecondaryMap runs. confirmPlace draws the
     * place on it and createPlace and updatePlace snapshot it, so those steps rely on it already
     * being ready.
     */
    private GoogleMap snapshotMap;
    private PlaceSelectionMapFragment placeMapFragment;
    private PlaceSelectionView placeMapView;
    private DateFormat dateFormat;
    private DateFormat timeFormat;
    /**
     * One-off event start and end. updateStartDisplay and updateEndDisplay create them lazily, so
     * both are non-null once populateFields has run.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_place);
        // Must follow setContentView, since binding looks the ids up in the inflated layout.
        ButterKnife.bind(this);

        self = this;

        // Setup snapshot map.
        snapshotMapView.onCreate(savedInstanceState);


        // Must run before initializeIfPlace, because populateFields formats the calendars with
        // these formats.
        createDateFormats();

        // If the place cannot be loaded, the activity finishes here and none of the views, maps or
        // slider are initialised.
        initializeIfPlace();

        // Setup toolbar.
        UiUtils.setupToolbar(this, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's up button uses the same two-step back behaviour as the system back
                // key.
                handleBackNavigation();
            }
        });
    }

    private void createDateFormats() {

    	// Dates show a full weekday name, an abbreviated month, a two-digit day and a four-digit
    	// year; times use 24-hour hours and minutes in the device locale.
    	dateFormat = new SimpleDateFormat("EEEE, MMM dd, yyyy", Locale.getDefault());
    	timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    /**
     * Retrieve the selected place.
     * @return a copy of the stored place, a new place if no id was given, or null if the place was not found
     */
    private Place loadPlace() {
        // -1 is the value used when no PLACE_ID extra was passed. When the store has no place for
        // the id, a missing extra means a new place, while any other id means the place is gone
        // and null is returned.
        long placeId = getIntent().getLongExtra("PLACE_ID", -1);
        Place place = application.getPlace(placeId);
        if (place != null) {
            // Edits go to a separate Place object, so a cancelled edit leaves the stored place
            // untouched.
            return new Place(place);
        }
        if (placeId == -1L) {
            return new Place();
        }
        return null;
    }

    /**
     * Load place state.
     * @return false if the place cannot be loaded
     */
    private boolean loadPlaceState() {
        // Finishing here ends the activity before initializeViews can run against a null place.
        place = loadPlace();
        if (place == null) {
            finish();
            return false;
        }

        originalPosition = place.getPosition();
        originalRadius = place.getRadius();

        return true;
    }

    private void updateTitle() {
        // A null id marks a place that the server has not created yet; the same test chooses
        // between create and update in onDoneClick.
        if (place.getId() == null) {
            setTitle(getString(R.string.activity_title_new_place));
        } else {
            setTitle(getString(R.string.activity_title_edit_place));
        }
    }

    private void populateFields() {

        // A new place only gets the plain place type here; its event fields are filled later by
        // the display helpers' defaults.
        if (place.getId() == null) {

            // Set default place type.
            place.setType(PlaceType.place);

        } else {

            nameInput.setText(place.getName());

            if (place.getType().equals(PlaceType.event)) {

                // Event.

                // Configure event switch.
                configureEventSwitch.setChecked(true);
                // Calling the handler directly applies the type and the panel visibility even if
                // setChecked reports no change, since a CompoundButton only notifies when its
                // state flips.
                onEventSwitchChanged(true);

                // Recurring event switch.
                recurringSwitch.setChecked(place.isRecurringEvent());
                onRecurringSwitchChanged(place.isRecurringEvent());

                // Both dates must be present. Otherwise the calendars stay null and
                // updateStartDisplay and updateEndDisplay below create default values.
                if (place.getStartDate() != null && place.getEndDate() != null) {
                    startCalendar = Calendar.getInstance();
                    startCalendar.setTime(place.getStartDate());

                    endCalendar = Calendar.getInstance();
                    endCalendar.setTime(place.getEndDate());
                }
            }
        }

        // These calls also create the missing defaults, so afterwards the calendars and the
        // place's recurring start and end times are all non-null.
        updateStartDisplay();
        updateEndDisplay();
        updateRecurringStartDisplay();
        updateRecurringEndDisplay();

        // Syncs the weekday toggle views with the place's per-day flags.
        AppUtils.updateDayViews(rootView, place);

        // The note names the device's default time-zone id, which is the same id that createPlace
        // and saveChanges store on the place.
        timezoneNoteView.setText(getString(R.string.activity_edit_place_timezone_note, TimeZone.getDefault().getID()));
    }

    private void setupMap() {
        // The selection map comes from the layout's fragment; getMapAsync later calls this
        // activity's onMapReady.
        placeMapFragment = (PlaceSelectionMapFragment)getFragmentManager().findFragmentById(R.id.map);
        placeMapFragment.getMapAsync(this);

        // The overlay view that supplies the chosen centre LatLng and radius in confirmPlace.
        placeMapView = placeMapFragment.getPlaceSelectionView();

        // Get map for snapshots.
        snapshotMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setSecondaryMap(googleMap);
            }
        });
    }

    private void setupRadiusSlider() {
        // 150 to 3000 are the same bounds that confirmPlace clamps the radius to.
        radiusSlider.setValueRange(150, 3000, true);
        if (place.getId() == null) {
            // A new place starts at the 150 minimum, which matches the circle radius onMapLoaded
            // sets for a new place.
            radiusSlider.setValue(150.0F, true);
        } else {
            radiusSlider.setValue(place.getRadius(), true);
        }
        radiusSlider.setOnPositionChangeListener(this);
    }

    private void updateStartDisplay() {

        // The default start is the next whole hour. For example, at 14:37 adding one hour gives
        // 15:37, and clearing minutes, seconds and milliseconds gives 15:00.
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
            startCalendar.add(Calendar.HOUR_OF_DAY, 1);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
        }

        startDateView.setText(dateFormat.format(startCalendar.getTime()));
        startTimeView.setText(timeFormat.format(startCalendar.getTime()));
    }

    private void updateEndDisplay() {

        // The default end is two whole hours after the start, so a 15:00 start gives a 17:00 end.
        // The inner guard makes sure a start exists to copy from.
        if (endCalendar == null) {
            if (startCalendar == null) {
                updateStartDisplay();
            }
            endCalendar = Calendar.getInstance();
            endCalendar.setTime(startCalendar.getTime());
            endCalendar.add(Calendar.HOUR_OF_DAY, 2);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
        }

        endDateView.setText(dateFormat.format(endCalendar.getTime()));
        endTimeView.setText(timeFormat.format(endCalendar.getTime()));
    }


    private void updateRecurringStartDisplay() {
    	// A recurring event without a start time defaults to 09:00, written into the place itself.
    	if (place.getStartTime() == null) {
    		place.setStartTime(new Time(9, 0, 0));
    	}
    	recurringStartTimeView.setText(place.getStartTime().formatHourAndMinute());
    }

    private void updateRecurringEndDisplay() {

    	// The end defaults to a fixed 18:00 and is not derived from the start; the guard only
    	// makes sure a start time exists as well.
    	if (place.getEndTime() == null) {
    		if (place.getStartTime() == null) {
    			updateRecurringStartDisplay();
    		}
    		place.setEndTime(new Time(18, 0, 0));
    	}
    	recurringEndTimeView.setText(place.getEndTime().formatHourAndMinute());
    }


    /**
     * Called from onPrepareActionMode with the search item's action view, which holds the
     * AutoCompleteTextView.
     */
    private void setupAddressSearch(View view) {

        // Create the address search view.
        AutoCompleteTextView addressView = ButterKnife.findById(view, R.id.address);
        MapHelper.setupAddressSearch(application, addressView, new MapHelper.AddressCallback() {
            @Override
            public void onAddressSelected(Address address) {
                // A null address leaves the camera where it is. In both cases the search bar
                // closes and the keyboard hides.
                if (address != null) {
                    MapHelper.moveCamera(map,
                            new LatLng(address.getLatitude(), address.getLongitude()),
                            -1.0F, true);
                }

                // Dismiss our app bar.
                dismissActionMode();
                UiUtils.hideKeyboard(self);
            }
        });

        // Set the width of the drop down view.
        Point point = new Point();
        // The suggestion drop-down spans the full display width in pixels.
        getWindowManager().getDefaultDisplay().getSize(point);
        addressView.setDropDownWidth(point.x);

        // Set search view background to white.
        Drawable background = DrawableCompat.wrap(addressView.getBackground());
        DrawableCompat.setTint(background, Color.WHITE);
        UiUtils.setBackgroundCompat(addressView, background);

        // Show soft keyboard.
        UiUtils.showKeyboard(self, addressView);
    }

    private void enableMyLocation() {
        // This passes unless either location permission reports PERMISSION_DENIED. Otherwise both
        // permissions are requested with request code 4, which onRequestPermissionsResult matches.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
            // This activity becomes the location source, but its activate and deactivate do
            // nothing.
            map.setLocationSource(this);
            map.setOnMyLocationButtonClickListener(this);
            map.setMyLocationEnabled(true);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    4);
        }
    }

    private void initializeIfPlace() {
        // Try to load place data.
        if (loadPlaceState()) {

            // Initialize views.
            initializeViews();
        }
    }

    /**
     * Order matters. populateFields sets the type and creates the calendar defaults, and
     * setupRadiusSlider reads the place's radius.
     */
    private void initializeViews() {

        // Update activity title.
        updateTitle();

        // Initialize fields.
        populateFields();

        // Initialize map.
        setupMap();

        // Initialize radius slider.
        setupRadiusSlider();
    }

    @Override
    public void onResume() {
        // The place may have been removed while the activity was paused. loadPlace then returns
        // null for an existing id, while a new place (-1) always yields a fresh Place.
        super.onResume();

        // Close if the edited place no longer exists.
        if (loadPlace() == null) {
            finish();
        }

        // A MapView needs each lifecycle call forwarded to it, as here and in the overrides below.
        snapshotMapView.onResume();

        // Activity events arrive only while resumed; onPause removes the listener again.
        application.addActivityListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        snapshotMapView.onPause();

        application.removeActivityListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        snapshotMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        snapshotMapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        snapshotMapView.onSaveInstanceState(outState);
    }

    private void handleBackNavigation() {
        // In confirm mode the configure panel is GONE, so back returns to map selection instead of
        // leaving the activity.
        if (configurePlaceView.getVisibility() == View.GONE) {
            setConfigureMode(true);
        } else {
            UiUtils.hideKeyboard(this);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Same two-step behaviour for the system back key; only configure mode falls through to
        // the default, which finishes the activity.
        if (configurePlaceView.getVisibility() == View.GONE) {
            setConfigureMode(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so setConfigureMode can show or hide the next and search items later.
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_edit_place, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Any open search bar is finished first, so only one action mode is tracked at a time.
            case R.id.search:
                dismissActionMode();
                actionMode = startActionMode(self);
                break;
            case R.id.next:
                confirmPlace();
                break;
        }
        // Every item is reported as handled, including ids not listed above.
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Assigned before enableMyLocation, which calls methods on this map.
        map = googleMap;
        map.setOnMapLoadedCallback(this);
        // The camera-idle listener is registered through the fragment rather than on the map
        // directly.
        placeMapFragment.setCameraIdleListener(this);

        MapHelper.enableMapGestures(googleMap);

        // Enable my-location feature.
        enableMyLocation();
    }

    @Override
    public void onMapLoaded() {

        placeMapView.setPaddingBottom(60);

        // A new place centres on the current location with the 150 minimum radius. An existing
        // place uses MapHelper's camera for that place and its stored radius.
        if (place.getId() == null) {

            // Move to current location.
            MapHelper.moveToCurrentLocation(this, map, false);

            placeMapView.setRadius(150.0F);
        } else {

            // Move to place.
            map.moveCamera(MapHelper.cameraForPlace(place));

            placeMapView.setRadius(place.getRadius());
        }
    }

    /**
     * No locations are pushed through this source; both LocationSource methods are empty.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning true consumes the click, so the map's own my-location camera move does not
        // happen and MapHelper moves the camera instead.
        MapHelper.moveToCurrentLocation(this, map, true);
        return true;
    }

    /**
     * The map type is adjusted to the zoom every time the camera stops moving.
     */
    @Override
    public void onCameraIdle() {
        // Switch between normal and hybrid map for the current zoom.
        MapHelper.adjustMapType(application, map);
    }

    /**
     * Only stores the map and hides its controls; the snapshot paths depend on this having already
     * run.
     */
    private void setSecondaryMap(GoogleMap map) {
        snapshotMap = map;

        // Hide controls for snapshot map.
        MapHelper.hideMapControls(map);
    }

    /**
     * The name field is hidden while the address search bar is open and shown again in
     * onDestroyActionMode.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Hide name input field.
        nameInput.setVisibility(View.GONE);

        mode.getMenuInflater().inflate(R.menu.menu_search_address, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The search view is set up, and the keyboard shown, on every prepare of the action mode.
        View actionView = menu.findItem(R.id.search_address).getActionView();
        setupAddressSearch(actionView);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Action item clicks are reported as handled but do nothing.
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Show name input field.
        nameInput.setVisibility(View.VISIBLE);
    }

    /**
     * Finishing the mode triggers onDestroyActionMode, which restores the name field. Clearing the
     * field afterwards makes repeated calls a no-op.
     */
    private void dismissActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request code from enableMyLocation. Here both permissions must be GRANTED
        // before the my-location layer is enabled.
        if (requestCode == 4) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {


                // Enable "My Location".
                map.setLocationSource(this);
                map.setOnMyLocationButtonClickListener(this);
                map.setMyLocationEnabled(true);

            }
        }
    }

    @Override
    public void onActivity(com.telleza.api.model.Activity activity) {
        // Only removals are handled. The id check closes the editor only when the removed place is
        // the one being edited, so a new place with a null id is never affected. The toast names
        // the removing user by first name.
        if (activity.isOneOf(ActivityType.place_removed)) {
            Long placeId = activity.findPlaceId();
            if (place.getId() != null) {
                if (place.getId().equals(placeId)) {
                    UiUtils.showToast(this, getString(R.string.activity_edit_place_the_place_you_were_editing_has_just_been_removed_by_user,
                            application.getUser(activity.getUserId()).getFirstName()));
                    finish();
                }
            }
        }
    }

    @Override
    public void onPositionChanged(Slider slider, boolean fromUser, float oldPos, float newPos, int oldValue, int newValue) {
        // The map circle follows the slider only when the user moves it, and it takes the new
        // value as the radius.
        if (fromUser) {
            placeMapView.setRadius(newValue);
        }
    }

    @OnTextChanged(R.id.name)
    @SuppressWarnings("unused")
    void onNameChanged(CharSequence s) {
        // The name is valid at 3 to 20 characters inclusive, the same rule confirmPlace enforces.
        // For example, "ab" (length 2) shows the error, while "abc" clears it.
        if (s.length() >= 3 && s.length() <= 20) {
            nameInput.setError(null);
        } else {
            nameInput.setError(getString(R.string.error_invalid_name));
        }
    }

    /**
     * Toggling the switch changes the place's type between event and place and shows or hides the
     * event panel.
     */
    @OnCheckedChanged(R.id.configure_event_switch)
    @SuppressWarnings("unused")
    void onEventSwitchChanged(boolean isChecked) {

        // Set place type.
        place.setType(isChecked ? PlaceType.event : PlaceType.place);

        // Togge configuration visibility.
        configureEventView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * The recurring weekday panel and the one-off date panel are mutually exclusive.
     */
    @OnCheckedChanged(R.id.recurring_switch)
    @SuppressWarnings("unused")
    void onRecurringSwitchChanged(boolean isChecked) {

        // Set recurring event value.
        place.setRecurringEvent(isChecked);

        // Toggle configuration visibility.
        recurringDaysView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        datesView.setVisibility(isChecked ? View.GONE : View.VISIBLE);
    }

    @OnClick({R.id.sunday, R.id.monday, R.id.tuesday, R.id.wednesday,
              R.id.thursday, R.id.friday, R.id.saturday })
    @SuppressWarnings("unused")
    void onDayClick(View view) {
        // Flips the tapped weekday in both the view and the place's day flags.
        AppUtils.toggleDay(view, place);
    }

    @OnClick(R.id.start_date)
    @SuppressWarnings("unused")
    void onStartDateClick() {
        // The start picker opens at the current start and disallows dates before now. After a
        // change, adjustEndDate keeps the end after the start.
        showDatePicker(startCalendar.getTime(), new Date(), new DateSetListener() {
            @Override
            public void onDateSet(int month, int day, int year) {
                setCalendarDate(startCalendar, month, day, year);
                updateStartDisplay();

                adjustEndDate();
            }
        });
    }

    @OnClick(R.id.end_date)
    @SuppressWarnings("unused")
    void onEndDateClick() {
        // The end picker's earliest date is the current start date.
        showDatePicker(endCalendar.getTime(), startCalendar.getTime(), new DateSetListener() {
            @Override
            public void onDateSet(int month, int day, int year) {
                setCalendarDate(endCalendar, month, day, year);
                updateEndDisplay();

                adjustEndDate();
            }
        });
    }


    @OnClick(R.id.start_time)
    @SuppressWarnings("unused")
    void onStartTimeClick() {
        // A Time is built from the calendar only to seed the picker's hour and minute.
        showTimePicker(new Time(startCalendar), new TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                setCalendarTime(startCalendar, hour, minute);
                updateStartDisplay();

                adjustEndDate();
            }
        });
    }

    @OnClick(R.id.end_time)
    @SuppressWarnings("unused")
    void onEndTimeClick() {
        showTimePicker(new Time(endCalendar), new TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                setCalendarTime(endCalendar, hour, minute);
                updateEndDisplay();

                adjustEndDate();
            }
        });
    }


    /**
     * Applies only to one-off events. An end equal to or before the start is reset to start plus
     * two hours; for example, a 18:00 start with a 17:00 end becomes a 20:00 end, and a snackbar
     * tells the user.
     */
    private void adjustEndDate() {
        if (!place.isRecurringEvent()) {
            if (!endCalendar.after(startCalendar)) {
                endCalendar.setTime(startCalendar.getTime());
                endCalendar.add(Calendar.HOUR_OF_DAY, 2);

                // endCalendar is non-null here, so this only refreshes the end date and time
                // texts.
                updateEndDisplay();

                UiUtils.showSnackbar(rootView, getString(R.string.activity_edit_place_end_date_adjusted));
            }
        }
    }


    @OnClick(R.id.recurring_start_time)
    @SuppressWarnings("unused")
    void onRecurringStartTimeClick() {
        // The picker result goes straight into the place's own Time object through setTimeValue,
        // so no separate copy is kept.
        showTimePicker(place.getStartTime(), new TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {
                setTimeValue(place.getStartTime(), hour, minute);
                updateRecurringStartDisplay();

                adjustRecurringEndTime();
            }
        });
    }

    @OnClick(R.id.recurring_end_time)
    @SuppressWarnings("unused")
    void onRecurringEndTimeClick() {
        showTimePicker(place.getEndTime(), new TimeSetListener() {
            @Override
            public void onTimeSet(int hour, int minute) {

                setTimeValue(place.getEndTime(), hour, minute);
                updateRecurringEndDisplay();

                adjustRecurringEndTime();
            }
        });

    }

    private void adjustRecurringEndTime() {
		if (place.isRecurringEvent()) {
            // An end equal to or before the start is replaced with start plus two hours. For
            // example, with a 10:00 start and a 09:30 end, the end is set to 10:00 and then moved
            // to 12:00.
            if (!place.getEndTime().after(place.getStartTime())) {
            	place.getEndTime().setTime(place.getStartTime());
            	place.getEndTime().addHour(2);
            	updateRecurringEndDisplay();

                UiUtils.showSnackbar(rootView, getString(R.string.activity_edit_place_end_time_adjusted));
            }
        }
    }


    @OnClick(R.id.done)
    @SuppressWarnings("unused")
    void onDoneClick() {

        // Validate event data.
        if (place.getType().equals(PlaceType.event)) {
            if (!place.isRecurringEvent()) {
                if (!startCalendar.after(Calendar.getInstance())) {
                    UiUtils.showSnackbar(rootView, getString(R.string.activity_edit_place_start_date_must_be_a_date_in_the_future));
                    return;
                }
            }

            if (place.isRecurringEvent()) {
                if (!place.isEverySunday() &&
                    !place.isEveryMonday() &&
                    !place.isEveryTuesday() &&
                    !place.isEveryWednesday() &&
                    !place.isEveryThursday() &&
                    !place.isEveryFriday() &&
                    !place.isEverySaturday()) {
                    UiUtils.showSnackbar(rootView, getString(R.string.activity_edit_place_please_choose_at_least_one_day));
                    return;
                }
            }

            // Set start and end in place.
            place.setStartDate(startCalendar.getTime());
            // Both kinds of event get the calendar dates written here. Plain places keep whatever
            // dates the working copy already held.
            place.setEndDate(endCalendar.getTime());
        }

        // Create or update the place / event.
        if (place.getId() == null) {
            // A null id means the server has not created the place yet.
            createPlace();
        } else {
            updatePlace();
        }
    }

    private void confirmPlace() {
        String name = nameInput.getText().toString();
        // Repeats the 3-to-20 character rule. On failure the user stays in configure mode with the
        // keyboard on the name field.
        if (name.length() < 3 || name.length() > 20) {
            nameInput.setError(getString(R.string.error_invalid_name));
            UiUtils.showKeyboard(this, nameInput);
        } else {
            nameInput.setError(null);

            // Hide keyboard.
            UiUtils.hideKeyboard(this);

            // Update PlaceSelectionView pixel radius.
            placeMapView.updateRadiusPixels();

            // Without a centre from the overlay nothing happens and the screen stays in configure
            // mode.
            LatLng latLng = placeMapView.getLatLng();
            if (latLng != null) {
                // Switches to the confirm panel before the chosen values are written into the
                // place.
                setConfigureMode(false);

                place.setLatitude(latLng.latitude);
                place.setLongitude(latLng.longitude);
                place.setRadius(placeMapView.getRadius());
                // The radius is clamped to the slider's 150 to 3000 range. For example, 3200
                // becomes 3000 and 120 becomes 150.
                if (place.getRadius() < 150.0F) {
                	place.setRadius(150.0F);
                } else if (place.getRadius() > 3000.0F) {
                	place.setRadius(3000.0F);
                }
                place.setName(nameInput.getText().toString());

                // Display the place before moving onto the next screen.
                MapHelper.showPlace(this, snapshotMap, place, 2);
            }
        }
    }

    /**
     * The next and search items appear only in configure mode. The two panels are always swapped,
     * even before the menu exists.
     */
    private void setConfigureMode(boolean configureMode) {

        // Handle menu item visibility.
        if (menu != null) {
            menu.findItem(R.id.next).setVisible(configureMode);
            menu.findItem(R.id.search).setVisible(configureMode);
        }

        // Handle view visibility.
        configurePlaceView.setVisibility(configureMode ? View.VISIBLE : View.GONE);
        confirmPlaceView.setVisibility(configureMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Snapshots the second map, which confirmPlace set to show the place, then posts the place and
     * bitmap to the current circle. The server request starts only after the snapshot is ready.
     */
    private void createPlace() {

        // Generate place image with a snapshot.
        snapshotMap.snapshot(new GoogleMap.SnapshotReadyCallback() {

            @Override
            public void onSnapshotReady(Bitmap bitmap) {

                // The time zone is stamped at submit time from the device default.
                place.setTimezone(TimeZone.getDefault().getID());

	            apiClient.getCircleService()
	                        .addPlace(application.getCurrentCircle(), place, bitmap, TAG)
	                        .done(new DoneCallback<Place>() {
	                            // Stores the place the server returned, not the working copy (the
	                            // parameter shadows the field), and then closes the editor.
	                            @Override
	                            public void onDone(Place place) {

	                                // Add new place to local storage.
	                                application.putPlace(place);

	                                // Done!
	                                finish();
	                            }
	                        })
	                        .fail(new FailCallback<APIException>() {
	                            @Override
	                            public void onFail(APIException e) {
	                                // The premium.required error key opens PremiumActivity and
	                                // leaves this editor open. Any other error is logged and shown
	                                // with a place- or event-specific message.
	                                if ("premium.required".equals(e.getKey())) {
	                                    // Start premium activity.
	                                    Intent intent = new Intent(self, PremiumActivity.class);
	                                    startActivity(intent);
	                                } else {
	                                    if (place.getType().equals(PlaceType.place)) {
	                                        Log.e(TAG, "Error creating place", e);
	                                        UiUtils.showError(rootView, e, getString(R.string.activity_edit_place_message_error_creating_place));
	                                    } else {
	                                        Log.e(TAG, "Error creating event", e);
	                                        UiUtils.showError(rootView, e, getString(R.string.activity_edit_place_message_error_creating_event));
	                                    }
	                                }
	                            }
	                        })
	                        .progress(new ProgressCallback<TaskState>() {
	                            @Override
	                            public void onProgress(TaskState taskState) {
	                                // The dialog keyed by TAG appears on PENDING and is dismissed
	                                // on PROCESSED; other states are ignored.
	                                if (TaskState.PENDING.equals(taskState)) {
	                                    UiUtils.showProgressDialog(TAG, self, R.string.dialog_creating);
	                                } else if (TaskState.PROCESSED.equals(taskState)) {
	                                	UiUtils.dismissProgressDialog(TAG);
	                                }
	                            }
	                        });
            }

        });
    }

    private void updatePlace() {
        // A new snapshot is taken only when the position or radius changed. Otherwise the original
        // values are restored so tiny floating-point drift is not sent, and no bitmap is attached.
        if (hasPositionChanged()) {
            // Generate place image to be attached to the place.
            snapshotMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap bitmap) {
                    saveChanges(bitmap);
                }
            });
        } else {
            // Position has not changed. Reset any floating point change noise.
            place.setPosition(originalPosition);
            place.setRadius(originalRadius);

            // Just save changes.
            saveChanges(null);
        }
    }

    /**
     * bitmap is null when the position was unchanged. The same possibly null bitmap is passed both
     * to the API call and to setPlaceAvatar.
     */
    private void saveChanges(final Bitmap bitmap) {

        place.setTimezone(TimeZone.getDefault().getID());

        apiClient.getCircleService()
                    .updatePlace(place, bitmap, TAG)
                    .done(new DoneCallback<Place>() {
                        // On success the local store and avatar are updated and RESULT_OK is set,
                        // so the caller can see the edit completed.
                        @Override
                        public void onDone(Place place) {

                            // Update place in local DB.
                        	application.updatePlace(place);

                            // Update place.
                            application.setPlaceAvatar(place, bitmap);
                            AvatarLoader.refreshPlace(application, place);

                            // Done!
                            setResult(RESULT_OK);
                            finish();
                        }
                    })
                    .fail(new FailCallback<APIException>() {
                        @Override
                        public void onFail(APIException e) {

                            // Failures keep the activity open with the user's edits intact.
                            if (place.getType().equals(PlaceType.place)) {
                                Log.e(TAG, "Error updating place", e);
                                UiUtils.showError(rootView, e, getString(R.string.activity_edit_place_message_error_updating_place));
                            } else {
                                Log.e(TAG, "Error updating event", e);
                                UiUtils.showError(rootView, e, getString(R.string.activity_edit_place_message_error_updating_event));
                            }
                        }
                    })
                    .progress(new ProgressCallback<TaskState>() {
                        @Override
                        public void onProgress(TaskState taskState) {
                            // Same progress-dialog handling as createPlace, with the updating
                            // text.
                            if (TaskState.PENDING.equals(taskState)) {
                                UiUtils.showProgressDialog(TAG, self, R.string.dialog_updating);
                            } else if (TaskState.PROCESSED.equals(taskState)) {
                            	UiUtils.dismissProgressDialog(TAG);
                            }
                        }
                    });
    }

    /**
     * Reports a change for a place with no stored original, for any radius difference, or for a
     * coordinate shift larger than COORDINATE_EPSILON. For example, latitudes 51.5 and 51.5000004
     * differ by 0.0000004, which counts as unchanged, while 51.500002 differs by 0.000002 and
     * counts as changed.
     */
    private boolean hasPositionChanged() {

        // If position has not been set then pretend it has changed.
        if (originalPosition == null || originalRadius == null) {
            return true;
        }

        // If radius has changed then pretend position has changed.
        if (!place.getRadius().equals(originalRadius)) {
            return true;
        }

        // Determine difference to floating point precision.
        BigDecimal originalLat = new BigDecimal(Double.toString(originalPosition.getLatitude()));
        BigDecimal latitude = new BigDecimal(Double.toString(place.getLatitude()));

        BigDecimal originalLng = new BigDecimal(Double.toString(originalPosition.getLongitude()));
        BigDecimal longitude = new BigDecimal(Double.toString(place.getLongitude()));

        BigDecimal differenceLat = originalLat.subtract(latitude);
        BigDecimal differenceLng = originalLng.subtract(longitude);

        // Return that position has changed if difference is greater than epsilon.
        return differenceLat.doubleValue() > COORDINATE_EPSILON.doubleValue() ||
                differenceLat.doubleValue() < -1 * COORDINATE_EPSILON.doubleValue() ||
                differenceLng.doubleValue() > COORDINATE_EPSILON.doubleValue() ||
                differenceLng.doubleValue() <  -1 * COORDINATE_EPSILON.doubleValue();
    }

    /**
     * Only the calendar fields passed in change; the time of day set by the time picker stays.
     */
    private void setCalendarDate(Calendar calendar, int month, int day, int year) {
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DATE, day);
        calendar.set(Calendar.YEAR, year);
    }

    /**
     * Seconds and milliseconds are left as they are.
     */
    private void setCalendarTime(Calendar calendar, int hour, int minute) {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
    }

    /**
     * Mutates the given Time object, so when the place's own start or end time is passed, the
     * place changes directly.
     */
    private void setTimeValue(Time time, int hour, int minute) {
        time.setHour(hour);
        time.setMinute(minute);
    }

    /**
     * The selectable range runs from minDate to one month after now. The upper bound does not
     * depend on the start date.
     */
    private void showDatePicker(Date date, Date minDate, DateSetListener callback) {

        // Latest selectable date is one month from now.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);
        Date maxDate = calendar.getTime();

        DatePickerBuilder datePicker = new DatePickerBuilder(callback);
        datePicker.date(date.getTime());
        datePicker.dateRange(minDate.getTime(), maxDate.getTime());

        datePicker.positiveAction(getString(android.R.string.ok)).negativeAction(getString(android.R.string.cancel));

        // The dialog is shown without a fragment tag.
        DialogFragment.newInstance(datePicker).show(getSupportFragmentManager(), null);
    }

    private void showTimePicker(Time time, TimeSetListener callback) {

        TimePickerBuilder timePicker = new TimePickerBuilder(callback);
        timePicker.hour(time.getHour());
        timePicker.minute(time.getMinute());

        timePicker.positiveAction(getString(android.R.string.ok)).negativeAction(getString(android.R.string.cancel));

        DialogFragment.newInstance(timePicker).show(getSupportFragmentManager(), null);
    }

    /**
     * On OK, passes the dialog's month, day and year to the callback before the builder's default
     * handling; a null callback is skipped. Cancel never reaches the callback.
     */
    @SuppressLint("ParcelCreator")
	private static class DatePickerBuilder extends DatePickerDialog.Builder {

        private DateSetListener dateCallback;

        public DatePickerBuilder(DateSetListener dateCallback) {
            this.dateCallback = dateCallback;
        }

		@Override
		public void onPositiveActionClicked(DialogFragment dialogFragment) {
			DatePickerDialog dialog = (DatePickerDialog) dialogFragment.getDialog();
            if (dateCallback != null) {
                dateCallback.onDateSet(dialog.getMonth(), dialog.getDay(), dialog.getYear());
            }
			super.onPositiveActionClicked(dialogFragment);
		}
    }

    /**
     * The time counterpart of DatePickerBuilder: on OK, passes the chosen hour and minute to the
     * callback.
     */
    @SuppressLint("ParcelCreator")
	private static class TimePickerBuilder extends TimePickerDialog.Builder {

        private TimeSetListener callback;

        public TimePickerBuilder(TimeSetListener callback) {
            this.callback = callback;
        }

		@Override
		public void onPositiveActionClicked(DialogFragment dialogFragment) {
			TimePickerDialog dialog = (TimePickerDialog) dialogFragment.getDialog();
			if (callback != null) {
				callback.onTimeSet(dialog.getHour(), dialog.getMinute());
			}
			super.onPositiveActionClicked(dialogFragment);
		}
    }

    /**
     * Lets each picker call site supply its own update logic to the shared builders.
     */
    private interface DateSetListener {
        public void onDateSet(int month, int day, int year);
    }

    private interface TimeSetListener {
        public void onTimeSet(int hour, int minute);
    }
}
