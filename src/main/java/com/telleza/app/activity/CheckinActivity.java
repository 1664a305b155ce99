/*
 * Lets the user pick a spot on a map and check in there with a place name and address. onCreate
 * requests the map; onMapReady stores it and registers listeners, and onMapLoaded turns on
 * my-location, shows the user's avatar, centres the camera and only then enables the checkin
 * button. Each time the camera settles, its target is reverse-geocoded into the place-name and
 * address views, and currentPosition records the last position sent. An action-mode search box
 * moves the camera to a chosen address. A check-in geocodes the camera target once more, then
 * sends the shown texts and that position to the API.
 */
package com.telleza.app.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Avatar;
import com.telleza.api.model.Member;
import com.telleza.api.model.Position;
import com.telleza.api.model.User;
import com.telleza.api.task.TaskState;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.LocationHelper;
import com.telleza.app.util.MapHelper;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.dialog.EditDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;
import com.rey.material.widget.ProgressView;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


/**
 * One instance serves as the action-mode callback, activity listener and several map callbacks, so
 * all of them share the fields below.
 */
public class CheckinActivity extends SubscriptionActivity implements ActionMode.Callback, NotificationService.ActivityListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMyLocationButtonClickListener, LocationSource, OnMapReadyCallback {

    private static final String TAG = CheckinActivity.class.getSimpleName();

    @BindView(R.id.root)
    View rootView;

    @BindView(R.id.avatar)
    ImageView avatarView;

    @BindView(R.id.place_information)
    View placeInformationView;

    @BindView(R.id.place_name)
    TextView placeNameView;

    @BindView(R.id.address)
    TextView addressView;

    @BindView(R.id.retry_address)
    View retryAddressView;

    @BindView(R.id.progress_view)
    ProgressView progressView;

    @BindView(R.id.checkin)
    Button checkinButton;

    /**
     * Null until onMapReady runs; the permission, camera and geocoding code all read it.
     */
    private GoogleMap map;

    /**
     * The search action mode in progress, if any; null when none is open.
     */
    private ActionMode actionMode;

    /**
     * Set by setupAddressSearch while the search action mode is open, and cleared in
     * onDestroyActionMode.
     */
    private AutoCompleteTextView addressSearchView;

    /**
     * The position most recently handed to reverse geocoding; it is set before the lookup returns
     * and is also the position sent with a check-in.
     */
    private Position currentPosition;

    /**
     * Refers to this activity from inside anonymous callbacks, where this would mean the callback
     * object.
     */
    private CheckinActivity self;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkin);

        ButterKnife.bind(this);

        self = this;
        setCheckinTitle();
        initMap();

        UiUtils.hideKeyboard(this);
    }

    private boolean checkCircleExists() {
        boolean exists = true;
        // With no CIRCLE_ID extra the lookup uses -1.
        long circleId = getIntent().getLongExtra("CIRCLE_ID", -1);

        // When no circle matches, the screen finishes and the method returns false.
        if(application.getCircle(circleId) == null) {
            finish();
            exists = false;
        }

        return exists;
    }

    private void setCheckinTitle() {
        setTitle(getString(R.string.activity_title_checkin));
    }

    private void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    private void enableMyLocation() {
        // Turns on the my-location layer only when both fine and coarse location are granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setLocationSource(this);
            map.setOnMyLocationButtonClickListener(this);
            map.setMyLocationEnabled(true);
        } else {
            // Request code 4 is the one onRequestPermissionsResult checks before retrying this
            // setup.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 4);
        }
    }

    private void setupAddressSearch(View rootView) {
        addressSearchView = ButterKnife.findById(rootView, R.id.address);
        // A selected address moves the camera and geocodes the new spot. The search mode is closed
        // and the keyboard hidden even when the selected address is null.
        MapHelper.setupAddressSearch(application, addressSearchView, new MapHelper.AddressCallback() {
            @Override
            public void onAddressSelected(Address address) {
                if(address != null) {
                    Position position = new Position(address.getLatitude(), address.getLongitude());
                    MapHelper.moveCameraToPosition(map, position, true);

                    updateAddress(position);
                }

                finishActionMode();
                UiUtils.hideKeyboard(self);
            }
        });

        // Makes the suggestion dropdown as wide as the screen, in pixels.
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        addressSearchView.setDropDownWidth(size.x);

        // Wraps the search field's background so it can be tinted white before it is set back on
        // the view.
        Drawable addressDrawable = DrawableCompat.wrap(addressSearchView.getBackground());
        DrawableCompat.setTint(addressDrawable, Color.WHITE);

        UiUtils.setBackgroundCompat(addressSearchView, addressDrawable);
        UiUtils.showKeyboard(self, addressSearchView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Checked on every resume, so a circle that is gone by then closes the screen. The result
        // is not needed here because finish is already called inside.
        checkCircleExists();
        application.addActivityListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with the listener added in onResume, so no activity events arrive while the screen
        // is paused.
        application.removeActivityListener(this);
    }

    @Override
    public void finish() {
        // Hides the keyboard first, because the search box or the edit dialog may have opened it.
        UiUtils.hideKeyboard(this);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_checkin, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.search:
                // Closes any open search mode before starting another, so at most one is kept in
                // actionMode.
                finishActionMode();
                actionMode = startActionMode(self);

                break;
        }

        // Reports every menu item as handled.
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.menu_search_address, menu);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        MenuItem searchMenuItem = menu.findItem(R.id.search_address);
        // Binds the search box held in the action-mode menu item each time the mode is prepared.
        setupAddressSearch(searchMenuItem.getActionView());

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        addressSearchView = null;
    }

    private void finishActionMode() {
        if(actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Camera-idle events drive address updates, and map-loaded triggers the setup in
        // onMapLoaded.
        this.map.setOnCameraIdleListener(this);
        this.map.setOnMapLoadedCallback(this);

        MapHelper.enableMapGestures(googleMap);
    }

    @Override
    public void onMapLoaded() {
        enableMyLocation();
        showAvatarMarker();
        moveToMyLocation(false);

        // Enabled only here, because a check-in reads the map's camera target and so needs the
        // map.
        checkinButton.setEnabled(true);
    }

    /**
     * Never keeps the listener, so this source pushes no locations to the map.
     */
    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // EMPTY
    }

    @Override
    public void deactivate() {
        // EMPTY
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning true marks the click as consumed, so the map skips its default camera move and
        // this code centres the camera instead.
        moveToMyLocation(true);

        return true;
    }

    @Override
    public void onCameraIdle() {
        MapHelper.adjustMapType(application, map);

        LatLng cameraPositionTarget = map.getCameraPosition().target;
        Position position = new Position(cameraPositionTarget.latitude, cameraPositionTarget.longitude);
        // Geocoding is skipped when the target equals currentPosition by Position.equals, or when
        // either coordinate is exactly 0.
        if(!position.equals(currentPosition)
                && position.getLatitude() != 0
                && position.getLongitude() != 0) {
            updateAddress(position);
        }
    }

    private void moveToMyLocation(boolean animate) {
        Position position = LocationHelper.getCurrentPosition(this);
        // When no current position is available, the camera stays where it is.
        if(position != null) {
            MapHelper.moveCameraToPosition(map, position, animate);
        }
    }

    /**
     * Geocodes the camera target and passes along the shown place name, so a name the user edited
     * is kept instead of the geocoded one.
     */
    private void resolveCurrentAddress(final MapHelper.AddressCallback callback) {
        LatLng target = map.getCameraPosition().target;
        Position position = new Position(target.latitude, target.longitude);

        CharSequence placeName = placeNameView.getText();
        updateAddressWith(position, placeName.toString(), callback);
    }

    private void updateAddress(Position position) {
        updateAddressWith(position, null, null);
    }

    private void updateAddressWith(Position position, final String placeName, final MapHelper.AddressCallback callback) {
        // Stored before the asynchronous lookup, so a camera-idle event at the same spot does not
        // start a second request.
        this.currentPosition = position;

        progressView.start();

        placeInformationView.setVisibility(View.GONE);
        retryAddressView.setVisibility(View.GONE);

        // The spinner runs and both the info and retry views stay hidden until this callback
        // returns. A null address shows the retry view instead.
        MapHelper.reverseGeocode(this, position, new MapHelper.AddressCallback() {
            @Override
            public void onAddressSelected(Address address) {
                progressView.stop();

                if(address != null) {
                    placeInformationView.setVisibility(View.VISIBLE);
                    retryAddressView.setVisibility(View.GONE);

                    // A place name given by the caller wins. Otherwise the first non-null field is
                    // used, in the order sub-locality, thoroughfare, locality, admin area,
                    // country; for example, with no sub-locality but a thoroughfare, the
                    // thoroughfare becomes the name.
                    if(!TextUtils.isEmpty(placeName)) {
                        placeNameView.setText(placeName);
                    } else {
                        String placeName = getString(R.string.unknown_address);
                        if(address.getSubLocality() != null) {
                            placeName = address.getSubLocality();
                        } else if(address.getThoroughfare() != null) {
                            placeName = address.getThoroughfare();
                        } else if(address.getLocality() != null) {
                            placeName = address.getLocality();
                        } else if(address.getAdminArea() != null) {
                            placeName = address.getAdminArea();
                        } else if(address.getCountryName() != null) {
                            placeName = address.getCountryName();
                        }

                        placeNameView.setText(placeName);
                    }

                    addressView.setText(MapHelper.getAddressLine(self, address));
                } else {
                    placeInformationView.setVisibility(View.GONE);
                    retryAddressView.setVisibility(View.VISIBLE);
                }

                // The caller's callback runs after the views are updated and gets the same
                // address, which may be null.
                if(callback != null) {
                    callback.onAddressSelected(address);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Repeats the both-permissions check from enableMyLocation; if either is still denied,
        // nothing changes.
        if(requestCode == 4) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setLocationSource(this);
                map.setOnMyLocationButtonClickListener(this);
                map.setMyLocationEnabled(true);
            }
        }
    }

    @Override
    public void onActivity(com.telleza.api.model.Activity activity) {
        // Acts only when the removed member is the current user: it shows a toast naming the
        // remover's first name, then closes the screen.
        if(activity.isOneOf(ActivityType.member_removed)) {
            if(application.getCurrentUserId().equals(activity.getRelatedId())) {
                UiUtils.showToast(this, getString(R.string.activity_checkin_message_user_just_remove_you_from_this_circle, application.getUser(activity.getUserId()).getFirstName()));
                finish();
            }
        }
    }

    @OnClick(R.id.infos)
    void onPlaceInformationClick() {
        // When the place info is showing, a tap lets the user rename the place. When the retry
        // view is showing, a tap repeats the lookup at the camera target. While a lookup is in
        // progress both are hidden and the tap does nothing.
        if(placeInformationView.getVisibility() == View.VISIBLE) {
            EditDialog editDialog = new EditDialog(this, getString(R.string.activity_checkin_where_are_you), placeNameView.getText().toString(), "NAME");
            editDialog.setListener(new EditDialog.OnValueSubmitListener() {
                @Override
                public void onSubmit(boolean action, String value) {
                    // The name changes only when the dialog reports true.
                    if(action) {
                        placeNameView.setText(value);
                    }
                }
            });
            editDialog.show();
        } else if(retryAddressView.getVisibility() == View.VISIBLE) {
            resolveCurrentAddress(null);
        }
    }

    @OnClick(R.id.checkin)
    void onCheckinClick() {
        UiUtils.showProgressDialog(TAG, self, R.string.dialog_wait_a_moment);

        // Disabled so repeated taps cannot send duplicate check-ins. It is enabled again when the
        // task reports PROCESSED or when the address lookup fails.
        checkinButton.setEnabled(false);

        resolveCurrentAddress(new MapHelper.AddressCallback() {
            @Override
            public void onAddressSelected(Address address) {
                // The request sends the texts currently in the two views, together with
                // currentPosition, which resolveCurrentAddress has just set to the camera target.
                if(address != null) {
                    apiClient.getCircleService()
                        .checkin(application.getCurrentCircle(), placeNameView.getText().toString(), addressView.getText().toString(), currentPosition)
                        .done(new DoneCallback<Void>() {
                            @Override
                            public void onDone(Void v) {
                                UiUtils.showToast(self, getString(R.string.activity_checkin_with_success));
                                finish();
                            }
                        })
                        .fail(new FailCallback<APIException>() {
                            @Override
                            public void onFail(APIException t) {
                                Log.e(TAG, "Error saving checkin", t);
                                UiUtils.showError(rootView, t, getString(R.string.activity_checkin_message_error_saving_checkin));
                            }
                        })
                        .progress(new ProgressCallback<TaskState>() {
                            @Override
                            public void onProgress(TaskState taskState) {
                                // The progress dialog and the button are reset only at PROCESSED;
                                // on success, finish has also been called.
                                if(TaskState.PROCESSED.equals(taskState)) {
                                    UiUtils.dismissProgressDialog(TAG);
                                    checkinButton.setEnabled(true);
                                }
                            }
                        });
                } else {
                    UiUtils.showSnackbar(rootView, getString(R.string.activity_checkin_could_not_get_the_address_try_again));
                    UiUtils.dismissProgressDialog(TAG);

                    checkinButton.setEnabled(true);
                }
            }
        });
    }

    private void showAvatarMarker() {
        // Both sides come from the same avatar_micro dimension, so the icon is square.
        int avatarWidth = (int) getResources().getDimension(R.dimen.avatar_micro);
        int avatarHeight = (int) getResources().getDimension(R.dimen.avatar_micro);

        // This ImageView is never attached to the layout; IconGenerator renders it into a bitmap
        // that is shown in the layout's avatarView rather than as a map marker.
        final ImageView avatarView = new ImageView(application);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(avatarWidth, avatarHeight);
        avatarView.setLayoutParams(layoutParams);
        avatarView.setMaxWidth(avatarWidth);
        avatarView.setMaxHeight(avatarHeight);

        final IconGenerator iconGenerator = new IconGenerator(application);
        iconGenerator.setContentView(avatarView);

        Member member = application.getCurrentCircleMember();
        User user = application.getMemberUser(member);

        AvatarLoader.AvatarCallback callback = new AvatarLoader.AvatarCallback() {
            @Override
            public void onAvatarLoaded(Avatar avatar) {
                avatarView.setImageBitmap(avatar.getImage());

                CheckinActivity.this.avatarView.setImageBitmap(iconGenerator.makeIcon());
                // Posted so it runs after layout, when getHeight is measured. It then moves the
                // view up by half its height, so a view 40 px high rises 20 px.
                CheckinActivity.this.avatarView.post(new Runnable() {
                    @Override
                    public void run() {
                        CheckinActivity.this.avatarView.setVisibility(View.VISIBLE);
                        CheckinActivity.this.avatarView.setY(CheckinActivity.this.avatarView.getY() - (CheckinActivity.this.avatarView.getHeight() / 2));
                    }
                });
            }
        };

        AvatarLoader.loadAvatar(application, user, avatarWidth, avatarHeight, callback);
    }

}
