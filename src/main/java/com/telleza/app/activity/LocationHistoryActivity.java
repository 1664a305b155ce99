/*
 * Shows where one member was on a chosen day as numbered markers on a map, and lets the user step
 * between days and between positions. onCreate loads the member from the MEMBER_ID extra and, if
 * one is found, starts two asynchronous jobs: the map fragment's getMapAsync and the API history
 * request. Whichever finishes second causes onMapLoaded to run, and it calls updateMarkers to draw
 * one marker per history entry. markers is kept index-aligned with histories, and positionIndex is
 * shared by the seek bar, the previous/next position buttons and selectPosition. Going back more
 * than one day requires a premium user.
 */
package com.telleza.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.LocationHistory;
import com.telleza.api.model.Member;
import com.telleza.api.model.Position;
import com.telleza.api.task.TaskState;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.DateHelper;
import com.telleza.app.util.MapHelper;
import com.telleza.app.util.UiUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


public class LocationHistoryActivity extends SubscriptionActivity implements SeekBar.OnSeekBarChangeListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    private static final String TAG = LocationHistoryActivity.class.getSimpleName();

    /**
     * Used inside the anonymous callbacks, where this refers to the callback object.
     */
    private LocationHistoryActivity activity;
    /**
     * Starts at the current time; the day buttons move it one day at a time and loadHistory turns
     * it into a day offset.
     */
    private Calendar selectedDate;
    /**
     * 0 means every position is shown; 1 to histories.size() selects the entry at index - 1.
     */
    private int positionIndex;
    private Member member;
    private GoogleMap map;
    private MapHelper.MarkerInfoWindowAdapter infoWindowAdapter;
    private Marker selectedMarker;
    /**
     * Same order as histories: markers.get(i) is the marker for histories.get(i), which
     * selectPosition and the marker labels rely on.
     */
    private List<Marker> markers;
    /**
     * Null until the first history response arrives; updateMarkers requires it to be set.
     */
    private List<LocationHistory> histories;

    @BindView(R.id.root)
    View rootView;

    @BindView(R.id.selected_date)
    TextView selectedDateView;

    @BindView(R.id.previous_date)
    View previousDateView;

    @BindView(R.id.next_date)
    View nextDateView;

    @BindView(R.id.previous_position)
    View previousPositionView;

    @BindView(R.id.next_position)
    View nextPositionView;

    @BindView(R.id.steps)
    SeekBar positionsSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_history);
        ButterKnife.bind(this);
        activity = this;
        initialize();
        UiUtils.hideKeyboard(this);
        setTitle(getString(R.string.activity_title_location_history));
    }

    private boolean loadMember() {
        // -1 is the fallback when the extra is missing; an id with no member ends the activity.
        long memberId = getIntent().getLongExtra("MEMBER_ID", -1);
        member = application.getMember(memberId);

        if (member == null) {
            finish();
            return false;
        }

        return true;
    }

    private void initViews() {
        markers = new ArrayList<>();
        selectedDate = Calendar.getInstance();
        // The date starts on today, so there is no later day to move to.
        nextDateView.setEnabled(false);
        previousPositionView.setEnabled(false);
        nextPositionView.setEnabled(false);
    }

    private void loadMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void initialize() {
        if (loadMember()) {
            initViews();
            loadMap();
            // Runs alongside the map load; onDone checks whether the map exists and onMapReady
            // checks whether the history exists, so the markers are drawn whichever finishes
            // first.
            loadHistory();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks the member up again on every resume and finishes the activity if it no longer
        // exists.
        loadMember();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        infoWindowAdapter = new MapHelper.MarkerInfoWindowAdapter(this);
        MapHelper.enableMapGestures(map);
        map.setOnCameraIdleListener(this);
        map.setOnMarkerClickListener(this);
        map.setInfoWindowAdapter(infoWindowAdapter);
        // A history that came back before the map draws its markers once the map has loaded.
        if (histories != null) {
            map.setOnMapLoadedCallback(this);
        }
    }

    @Override
    public void onMapLoaded() {
        updateMarkers();
    }

    private BitmapDescriptor createMarkerIcon(int position, boolean selected) {
        View view = getLayoutInflater().inflate(R.layout.item_custom_marker, null);
        TextView text = ButterKnife.findById(view, R.id.text);
        // Labels are one-based: entry 0 shows "1".
        text.setText(String.valueOf(position + 1));

        if (selected) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
            UiUtils.setBackgroundResource(view, R.drawable.marker_location_selected);
        }

        // A selected marker is drawn 45 dp square instead of 35 dp, with larger text and the
        // selected background.
        int dp = !selected ? 35 : 45;
        int size = AppUtils.dpToPx(dp);

        // Render the inflated marker layout into a bitmap
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.setDrawingCacheEnabled(true);
        // EXACTLY specs give the view precisely the bitmap's size before it is laid out and its
        // drawing cache is copied into the canvas.
        view.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        canvas.drawBitmap(view.getDrawingCache(), 0, 0, new Paint());

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    private void updateMarkers() {
        selectedDateView.setText(DateHelper.formatRelativeDate(this, selectedDate.getTime()));
        // The days back from today decide the date buttons: more than 29 stops further backward
        // steps, 0 or less means today and stops forward steps, and from 1 to 29 the buttons keep
        // the state the click handlers set.
        int days = DateHelper.daysBetween(selectedDate.getTime(), new Date());

        if (days > 29) {
            previousDateView.setEnabled(false);
            nextDateView.setEnabled(true);
        } else if (days <= 0) {
            previousDateView.setEnabled(true);
            nextDateView.setEnabled(false);
        }

        // A day without positions adds no markers and makes no camera move.
        if (!histories.isEmpty()) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (int position = 0; position < histories.size(); position++) {
                final LocationHistory history = histories.get(position);
                final LatLng latLng = new LatLng(history.getLatitude(), history.getLongitude());
                builder.include(latLng);
                final MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.icon(createMarkerIcon(position, false));
                // Anchoring at the icon's center places the label's middle on the recorded
                // position.
                markerOptions.anchor(0.5f, 0.5f);
                final Marker marker = map.addMarker(markerOptions);
                markers.add(marker);

                Position markerPosition = new Position(history.getLatitude(), history.getLongitude());

                // The address lookup is asynchronous; its callback fills this marker's info window
                // with the entry's time as the title and the address line as the text. history and
                // marker are final so the callback sees this iteration's values.
                MapHelper.reverseGeocode(this, markerPosition, new MapHelper.AddressCallback() {
                    @Override
                    public void onAddressSelected(Address address) {
                        String title = DateUtils.formatDateTime(activity, history.getRegistrationDate().getTime(), DateUtils.FORMAT_SHOW_TIME);
                        String message = MapHelper.getAddressLine(activity, address);
                        infoWindowAdapter.showMarkerInfo(marker, title, null, message, null);
                    }
                });
            }

            final LatLngBounds bounds = builder.build();
            // Fits every position on screen with 150 px padding.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150));
        }

        // Every redraw starts back at the overview.
        positionIndex = 0;
        previousPositionView.setEnabled(false);
        nextPositionView.setEnabled(!histories.isEmpty());
        positionsSeekBar.setProgress(0);
        // The maximum equals the entry count, so progress 0 is the overview and each value from 1
        // to n is one entry; with 3 entries the seek bar runs from 0 to 3.
        positionsSeekBar.setMax(histories.size());
        // Attached here so seek events arrive only once markers exist.
        positionsSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onCameraIdle() {
        MapHelper.adjustMapType(application, map);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The previous selection gets its small icon back; its index rebuilds the same label.
        if (selectedMarker != null) {
            int i = markers.indexOf(selectedMarker);
            selectedMarker.setIcon(createMarkerIcon(i, false));
        }

        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        marker.setIcon(createMarkerIcon(markers.indexOf(marker), true));
        marker.showInfoWindow();
        selectedMarker = marker;
        // Returning true consumes the click, so the map's default centering and info window do not
        // run; this method does both itself.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled; setProgress calls from the position buttons also reach this
        // method with fromUser false and are ignored, because those buttons have already called
        // selectPosition.
        if (fromUser) {
            selectPosition(progress);

            if (positionIndex > 0) {
                previousPositionView.setEnabled(true);
            } else {
                previousPositionView.setEnabled(false);
            }

            if (positionIndex < histories.size()) {
                nextPositionView.setEnabled(true);
            } else {
                nextPositionView.setEnabled(false);
            }
        }
    }

    // Index 0 shows all positions; index n focuses the n-th marker
    private void selectPosition(int index) {
        positionIndex = index;

        if (index > 0) {
            if (selectedMarker != null) {
                int i = markers.indexOf(selectedMarker);
                selectedMarker.setIcon(createMarkerIcon(i, false));
            }

            int i = index - 1;
            final LocationHistory history = histories.get(i);
            // Zoom level 16 focuses on the single chosen position.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(history.getLatitude(), history.getLongitude()), 16));
            Marker marker = markers.get(i);
            marker.setIcon(createMarkerIcon(i, true));
            marker.showInfoWindow();
            selectedMarker = marker;
        } else {
            // Going back to the overview restores the small icon, and no marker stays selected.
            if (selectedMarker != null) {
                int i = markers.indexOf(selectedMarker);
                selectedMarker.setIcon(createMarkerIcon(i, false));
                selectedMarker = null;
            }

            for (final Marker marker : markers) {
                marker.hideInfoWindow();
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (LocationHistory history : histories) {
                builder.include(new LatLng(history.getLatitude(), history.getLongitude()));
            }

            final LatLngBounds bounds = builder.build();
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 130));
        }

        // With 3 entries, index 3 disables next and index 0 disables previous.
        nextPositionView.setEnabled(positionIndex != histories.size());
        previousPositionView.setEnabled(positionIndex != 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @OnClick(R.id.previous_date)
    void onPreviousDateClick() {
        // Steps back first so that isPremiumRequired sees the new date.
        selectedDate.add(Calendar.DAY_OF_MONTH, -1);

        // For a non-premium user, going from yesterday (1 day back) to 2 days back is refused: the
        // date is moved forward again and the premium screen opens.
        if (!isPremiumRequired()) {
            loadHistory();
            nextDateView.setEnabled(true);
        } else {
            selectedDate.add(Calendar.DAY_OF_MONTH, 1);
            Intent intent = new Intent(this, PremiumActivity.class);
            startActivity(intent);
        }
    }

    @OnClick(R.id.next_date)
    void onNextDateClick() {
        // Moving toward today needs no premium check.
        selectedDate.add(Calendar.DAY_OF_MONTH, 1);
        loadHistory();
        previousDateView.setEnabled(true);
    }

    @OnClick(R.id.previous_position)
    void onPreviousPositionClick() {
        if (positionIndex > 0) {
            selectPosition(positionIndex - 1);
            positionsSeekBar.setProgress(positionIndex);
        }
    }

    @OnClick(R.id.next_position)
    void onNextPositionClick() {
        if (positionIndex < histories.size()) {
            selectPosition(positionIndex + 1);
            positionsSeekBar.setProgress(positionIndex);
        }
    }

    private boolean isPremiumRequired() {
        int days = DateHelper.daysBetween(selectedDate.getTime(), new Date());
        // Only today (0) and yesterday (1) are free; any older day needs premium.
        return !application.getCurrentUser().isPremium() && days > 1;
    }

    private void loadHistory() {
        int days = DateHelper.daysBetween(selectedDate.getTime(), new Date());
        // The API is asked for a day offset from today rather than a date.
        apiClient.getCircleService().getLocationHistory(member, days)
                .done(new DoneCallback<List<LocationHistory>>() {

                    @Override
                    public void onDone(List<LocationHistory> result) {
                        // Replaced even while the map is not ready, so onMapReady can draw this
                        // history later.
                        histories = result;
                        // Old markers and the map are cleared first. New markers are drawn in
                        // onMapLoaded, which this callback registers, or onMapReady when the map
                        // is not ready yet.
                        activity.markers.clear();
                        if (activity.map != null) {
                            activity.map.clear();
                            activity.map.setOnMapLoadedCallback(activity);
                        }
                        // The selected marker was removed by map.clear, so it is dropped here and
                        // later clicks do not try to restore its icon.
                        selectedMarker = null;
                    }
                })
                .fail(new FailCallback<APIException>() {

                    @Override
                    public void onFail(APIException error) {
                        Log.e(TAG, "Error listing location history of user", error);

                        // The premium.required error key sends the user to the premium screen; any
                        // other error is shown on the root view.
                        if ("premium.required".equals(error.getKey())) {
                            Intent i = new Intent(activity, PremiumActivity.class);
                            startActivity(i);
                        } else {
                            UiUtils.showError(rootView, error, getString(R.string.activity_location_history_error_loading_history));
                        }
                    }

                })
                .progress(new ProgressCallback<TaskState>() {

                    @Override
                    public void onProgress(TaskState task) {
                        // The dialog shown on PENDING is registered under TAG, so PROCESSED
                        // dismisses that same dialog.
                        if (TaskState.PENDING.equals(task)) {
                            UiUtils.showProgressDialog(TAG, activity, R.string.activity_location_history_loading);
                        } else if (TaskState.PROCESSED.equals(task)) {
                            UiUtils.dismissProgressDialog(TAG);
                        }
                    }
                });
    }

}
