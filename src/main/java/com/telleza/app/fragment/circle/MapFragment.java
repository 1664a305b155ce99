/*
 * Shows the current circle on a Google map: its places as filled circles, its users and vehicles
 * as clustered avatar markers, and checkin or help-alert activities as standalone markers. Nothing
 * is drawn until onMapReady stores the map, builds the cluster manager and calls refreshMap, which
 * positions the camera from intent extras or from the circle. While resumed, the fragment listens
 * to the application for positions and activities and redraws members or places as they arrive.
 * Tapping a cluster, member or activity marker fills a bottom sheet whose buttons act on whichever
 * one selection field is set. The intent extra ONLY_ACTIVITIES skips places, members, listeners
 * and the my-location layer.
 */
package com.telleza.app.fragment.circle;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Avatar;
import com.telleza.api.model.Circle;
import com.telleza.api.model.LocationMode;
import com.telleza.api.model.Member;
import com.telleza.api.model.Place;
import com.telleza.api.model.PlaceType;
import com.telleza.api.model.Position;
import com.telleza.api.model.Positions;
import com.telleza.api.model.User;
import com.telleza.api.model.Vehicle;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.TaskState;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.LocationHistoryActivity;
import com.telleza.app.adapter.MembersAvatarsAdapter;
import com.telleza.app.fragment.CachedViewFragment;
import com.telleza.app.model.MemberMarkerItem;
import com.telleza.app.service.notification.NotificationService;
import com.telleza.app.util.AppPreferences;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.AvatarLoader;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.MapHelper;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.AvatarStackDrawable;
import com.telleza.app.util.component.ShowcaseQueue;
import com.telleza.app.util.component.TileBitmapCache;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Fragment that is its own listener for map readiness, marker and cluster clicks, the my-location
 * button, a location source and application position and activity notifications, so every callback
 * works on the same selection and marker state.
 */
public class MapFragment extends CachedViewFragment implements
        NotificationService.ActivityListener,
        NotificationService.PositionsListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        LocationSource,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<MemberMarkerItem>,
        ClusterManager.OnClusterItemClickListener<MemberMarkerItem> {

    private static final String TAG = MapFragment.class.getSimpleName();

    /**
     * Activity types onActivity acts on. Any other type is dropped before the type
     * dispatch.
     */
    private static final Set<ActivityType> RELEVANT_ACTIVITY_TYPES = new HashSet<>();

    static {
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.circle_location_mode_changed);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.new_member);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.member_left);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.member_removed);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.vehicle_added);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.vehicle_removed);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.place_created);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.place_updated);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.place_removed);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.location_mode_changed);
        // checkin and help alerts
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.checkin);
        RELEVANT_ACTIVITY_TYPES.add(ActivityType.help_alert);
    }

    /**
     * Bound by ButterKnife in createView; these view fields are null until that call and are used
     * by every later step.
     */
    @BindView(R.id.coordinator_layout)
    CoordinatorLayout coordinatorLayout;

    @BindView(R.id.map)
    MapView mapView;

    @BindView(R.id.bottom_sheet)
    View bottomSheetView;

    @BindView(R.id.member)
    View memberView;

    @BindView(R.id.members)
    View membersView;

    @BindView(R.id.avatars)
    RecyclerView avatarsView;

    @BindView(R.id.call_icon)
    ImageView callIconView;

    @BindView(R.id.call)
    View callView;

    @BindView(R.id.zoom_in_icon)
    ImageView zoomInIconView;

    @BindView(R.id.zoom_out_icon)
    ImageView zoomOutIconView;

    @BindView(R.id.zoom_in)
    View zoomInView;

    @BindView(R.id.zoom_out)
    View zoomOutView;

    @BindView(R.id.locate_icon)
    ImageView locateIconView;

    @BindView(R.id.locate)
    View locateView;

    @BindView(R.id.follow_icon)
    ImageView followIconView;

    @BindView(R.id.follow)
    View followView;

    @BindView(R.id.follow_icon_text)
    TextView followIconTextView;

    @BindView(R.id.history_icon)
    ImageView historyIconView;

    @BindView(R.id.history)
    View historyView;

    @BindView(R.id.details_icon)
    ImageView detailsIconView;

    @BindView(R.id.avatar)
    ImageView avatarView;

    @BindView(R.id.name)
    TextView nameView;

    @BindView(R.id.activity_title)
    TextView activityTitleView;

    @BindView(R.id.activity_description)
    TextView activityDescriptionView;

    @BindView(R.id.activity_time)
    TextView activityTimeView;

    /**
     * Built from bottomSheetView in setupViews and hidden at first; refreshMembers and the cluster
     * renderer read its state to decide whether the sheet controls need updating.
     */
    private BottomSheetBehavior bottomSheet;
    private TellezaApplication app;
    private ApiServices api;

    private MembersAvatarsAdapter membersAdapter;
    private PrettyTime prettyTime;

    /**
     * Null until onMapReady delivers it; refreshMembers, addPlaceCircles, addActivityMarker and
     * tryRefresh check it first so that calls made before the map is ready do nothing.
     */
    private GoogleMap map;
    /**
     * Reloaded from app.getCurrentCircle on every hasCircle call, so members, places and the
     * initial camera follow whatever circle the application currently holds.
     */
    private Circle circle;

    /**
     * True from construction and cleared the first time moveToCircle runs, so the camera jumps to
     * the circle only once per fragment instance and later refreshes keep the user's own camera
     * position.
     */
    private boolean needsInitialCamera;

    /**
     * Place id to drawn area; drawPlaceCircle updates an entry in place instead of adding a second
     * circle, and stale or removed places are taken off both the map and this map.
     */
    private Map<Long, com.telleza.app.model.CircleMarker> placeCircles;
    /**
     * Member id to marker item, rebuilt from scratch by each refreshMembers; it holds only members
     * that pass isMemberVisible and have known positions, so a lookup can return null.
     */
    private Map<Long, MemberMarkerItem> memberItems;
    /**
     * Activity marker to its activity; onMarkerClick uses membership here to tell activity markers
     * apart from the markers owned by the cluster manager.
     */
    private Map<Marker, Activity> activityMarkers;

    private ClusterManager<MemberMarkerItem> clusterManager;

    /**
     * The three selection fields are cleared together by clearSelection, and each show method
     * calls it before setting its own field, so at most one of them is non-null at a time.
     */
    private com.google.maps.android.clustering.Cluster<MemberMarkerItem> selectedCluster;
    private MemberMarkerItem selectedMember;
    private Activity selectedActivity;

    /**
     * Accuracy area of the selected member; replaced by drawAccuracyCircle and taken off the map
     * by clearSelection.
     */
    private com.google.android.gms.maps.model.Circle accuracyCircle;

    /**
     * PrettyTime in the default locale formats the relative times shown in the bottom sheet.
     */
    public MapFragment() {
        this.prettyTime = new PrettyTime(Locale.getDefault());
        this.needsInitialCamera = true;
        this.placeCircles = new HashMap<>();
        this.memberItems = new HashMap<>();
        this.activityMarkers = new HashMap<>();
    }

    /**
     * Binding must come first because setupViews and the MapView calls use the bound fields;
     * setupViews runs before initMap so bottomSheet and the adapter already exist when onMapReady
     * calls into refreshMembers.
     */
    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_circle_map, container, false);
        ButterKnife.bind(this, view);

        this.app = AppUtils.getApp(this);
        this.api = ApiServices.getInstance(getContext());

        // MapView needs the host lifecycle forwarded by hand, starting with onCreate and the saved
        // state; the other lifecycle methods below forward the rest.
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }

        setupViews();
        initMap();

        return view;
    }

    /**
     * Asynchronous: the map arrives later through onMapReady on this fragment.
     */
    private void initMap() {
        if (mapView != null) {
            mapView.getMapAsync(this);
        }
    }

    /**
     * Has a side effect: it overwrites the circle field, so callers that test it also refresh the
     * circle the rest of the code draws.
     */
    private boolean hasCircle() {
        circle = app.getCurrentCircle();
        return circle != null;
    }

    /**
     * The cluster manager must be assigned before the renderer is built, because
     * AvatarClusterRenderer's constructor reads the clusterManager and map fields. Camera-idle
     * events go to the manager so it reclusters after every move, while map marker clicks come to
     * this fragment first, which forwards non-activity markers to the manager.
     */
    private void setupClusterManager() {
        clusterManager = new ClusterManager<>(getActivity(), map);

        clusterManager.setRenderer(new MapFragment.AvatarClusterRenderer());
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);

        map.setOnCameraIdleListener(clusterManager);
        map.setOnMarkerClickListener(this);
    }

    /**
     * Read from the host activity's intent on every call, defaulting to false when the extra is
     * absent.
     */
    private boolean isOnlyActivities() {
        return getActivity().getIntent().getBooleanExtra("ONLY_ACTIVITIES", false);
    }

    /**
     * Places and members are drawn only in the full mode; the camera then goes to an item named by
     * the intent or, failing that, to the circle.
     */
    private void refreshMap() {
        if (!isOnlyActivities()) {
            addPlaceCircles();
            refreshMembers();
        }
        // it may return true if there's something in the extras to highlight
        if (!handleIncomingIntent()) {
            moveToCircle();
        }
    }

    /**
     * Reads the ACTIVITY and POSITIONS extras and removes them at once, so a later refresh from
     * onResume does not handle them again. ACTIVITY wins when present: for a member_arrives
     * activity the camera moves to that member's current position and true is returned, which
     * skips moveToCircle and leaves needsInitialCamera set. An activity of any other type returns
     * false without looking at POSITIONS.
     */
    private boolean handleIncomingIntent() {
        Bundle extras = getActivity().getIntent().getExtras();

        Activity activity = (Activity) extras.get("ACTIVITY");
        Positions positions = (Positions) extras.get("POSITIONS");

        getActivity().getIntent().removeExtra("ACTIVITY");
        getActivity().getIntent().removeExtra("POSITIONS");

        if (activity != null) {
            if (activity.isOneOf(ActivityType.user_arrives, ActivityType.user_leaves, ActivityType.member_arrives, ActivityType.member_leaves)) {
                moveToActivityLocation(activity);
                return true;
            }
            if (activity.isOneOf(ActivityType.checkin)) {
                addActivityMarker(R.drawable.marker_location, activity);
                return true;
            }
            if (activity.isOneOf(ActivityType.help_alert)) {
                addActivityMarker(R.drawable.marker_help_alert, activity);
                return true;
            }
        } else if (positions != null) {
            moveToPositions(positions);
            return true;
        }

        return false;
    }

    /**
     * Builds the horizontal avatar strip used for cluster selections and tints the sheet icons.
     * Tapping an avatar looks the member up in memberItems, selects it and animates the camera to
     * it; showMemberDetails ignores a member without an item.
     */
    public void setupViews() {
        membersAdapter = new MembersAvatarsAdapter(getContext(), new ArrayList<Member>());
        membersAdapter.setOnAvatarClickListener(new ListenerContracts.ViewClickListener() {
            @Override
            public void onViewClick(View view, int position) {
                Member member = membersAdapter.getItem(position);
                MemberMarkerItem item = memberItems.get(member.getId());
                showMemberDetails(item);
                moveToMember(item, true);
            }
        });
        avatarsView.setHasFixedSize(true);
        avatarsView.setNestedScrollingEnabled(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        avatarsView.setLayoutManager(layoutManager);
        avatarsView.setAdapter(membersAdapter);

        // mutate on a fresh drawable from the constant state gives each icon its own state, so the
        // tint does not change other drawables loaded from the same resource.
        Drawable call = callIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(call, ContextCompat.getColor(getContext(), R.color.accent));
        callIconView.setImageDrawable(call);

        Drawable locate = locateIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(locate, ContextCompat.getColor(getContext(), R.color.accent));
        locateIconView.setImageDrawable(locate);

        Drawable history = historyIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(history, ContextCompat.getColor(getContext(), R.color.accent));
        historyIconView.setImageDrawable(history);

        Drawable zoomIn = zoomInIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(zoomIn, ContextCompat.getColor(getContext(), R.color.accent));
        zoomInIconView.setImageDrawable(zoomIn);

        Drawable zoomOut = zoomOutIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(zoomOut, ContextCompat.getColor(getContext(), R.color.accent));
        zoomOutIconView.setImageDrawable(zoomOut);

        Drawable details = detailsIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(details, ContextCompat.getColor(getContext(), R.color.accent));
        detailsIconView.setImageDrawable(details);

        Drawable follow = followIconView.getDrawable().getConstantState().newDrawable().mutate();
        DrawableCompat.setTint(follow, ContextCompat.getColor(getContext(), R.color.accent));
        followIconView.setImageDrawable(follow);

        // The callback keeps map padding in step with the sheet when the user drags it: hiding
        // removes the padding and drops the selection, expanding pads the map bottom by the sheet
        // height.
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    map.setPadding(0, 0, 0, 0);
                    clearSelection();
                } else if (BottomSheetBehavior.STATE_EXPANDED == newState) {
                    map.setPadding(0, 0, 0, bottomSheetView.getHeight());
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Both fine and coarse location are requested together under request code 4, which
     * onRequestPermissionsResult matches; if both are already granted the location layer is
     * enabled at once.
     */
    private void requestLocationPermission() {
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    4);
        } else {
            enableMyLocation();
        }
    }

    /**
     * Runs only in the full mode and with both permissions granted; it makes this fragment the
     * map's location source and button handler, then turns on the my-location layer and its
     * button.
     */
    private void enableMyLocation() {
        if (!isOnlyActivities()
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setLocationSource(this);
            map.setOnMyLocationButtonClickListener(this);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Does nothing until onMapReady has stored the map, so the first onResume leaves the initial
     * draw to onMapReady.
     */
    private void tryRefresh() {
        if (hasCircle() && map != null) {
            refreshMap();
        }
    }

    /**
     * Only the first grant result is checked; for request code 4 a grant enables the location
     * layer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 4:
                    enableMyLocation();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Refreshes members and places on every return to the foreground and subscribes to application
     * updates, which onPause undoes; both steps are skipped in the ONLY_ACTIVITIES mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }

        tryRefresh();
        if (!isOnlyActivities()) {
            app.addPositionListener(this);
            app.addActivityListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

        if (!isOnlyActivities()) {
            app.removePositionListener(this);
            app.removeActivityListener(this);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    /**
     * Clearing the map after the MapView is destroyed removes the markers and circles added by
     * this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (map != null) {
            map.clear();
        }
    }

    /**
     * With no current circle nothing is set up, so clusterManager stays null and refreshMembers
     * keeps skipping its work. Otherwise the cluster manager is built before refreshMap because
     * refreshMembers needs it, and permission is asked for only after the first draw.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        MapHelper.enableMapGestures(googleMap);

        if (hasCircle()) {
            setupClusterManager();
            refreshMap();

            requestLocationPermission();
        }
    }

    /**
     * The location-source callbacks keep neither the listener nor any state.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // no-op
    }

    @Override
    public void deactivate() {
        // no-op
    }

    /**
     * Handles the my-location button: when MapHelper returns a camera update, the current user's
     * own member is selected and the camera moves there. showMemberDetails ignores the null item
     * of a member that is hidden or has no position.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        CameraUpdate update = MapHelper.currentLocationUpdate(getContext());
        if (update != null) {
            Member member = app.getCurrentUserMember(circle);
            showMemberDetails(memberItems.get(member.getId()));
            MapHelper.moveOrAnimateCamera(map, update, true);
        }
        // return true to prevent the default behavior of moving the camera
        return true;
    }

    /**
     * Every user position update rebuilds all member markers; the camera then follows only if the
     * user whose positions arrived is followed.
     */
    @Override
    public void onPositions(Positions positions) {
        refreshMembers();
        if (AppPreferences.isFollowingUser(getContext(), positions.getId())) {
            focusOnFollowed();
        }
    }

    /**
     * Same as onPositions, but checked against followed vehicles.
     */
    @Override
    public void onVehiclePositions(Positions positions) {
        refreshMembers();
        if (AppPreferences.isFollowingVehicle(getContext(), positions.getId())) {
            focusOnFollowed();
        }
    }

    /**
     * With a member selected, the camera centers on it only if that member is followed, and other
     * followed members are ignored. With nothing selected, the camera frames all followed members:
     * if users A and B are followed and both have items, cameraForMembers receives both. It does
     * not move when no shown member is followed.
     */
    private void focusOnFollowed() {
        if (selectedMember != null) {
            boolean followingUser = selectedMember.getMember().isUserMember()
                    && AppPreferences.isFollowingUser(getContext(), selectedMember.getMember().getUserId());

            boolean followingVehicle = selectedMember.getMember().isVehicleMember()
                    && AppPreferences.isFollowingVehicle(getContext(), selectedMember.getMember().getVehicleId());

            if (followingUser || followingVehicle) {
                MapHelper.moveCamera(map, selectedMember.getPosition(), -1, true);
            }
        } else {
            List<Member> circleMembers = new ArrayList<>();
            for (MemberMarkerItem item : memberItems.values()) {
                Member member = item.getMember();
                if ((member.isUserMember() && AppPreferences.isFollowingUser(getContext(), member.getUserId()))
                        || (member.isVehicleMember() && AppPreferences.isFollowingVehicle(getContext(), member.getVehicleId()))) {
                    circleMembers.add(item.getMember());
                }
            }
            if (!circleMembers.isEmpty()) {
                CameraUpdate update = MapHelper.cameraForMembers(getContext(), circleMembers);
                MapHelper.moveOrAnimateCamera(map, update, true);
            }
        }
    }

    /**
     * Activities are dropped unless their type is listed in RELEVANT_ACTIVITY_TYPES and they
     * belong to the circle currently shown. Membership or location-mode changes rebuild all
     * members, place changes redraw or remove one area, and checkins and help alerts only offer a
     * snackbar.
     */
    @Override
    public void onActivity(Activity activity) {
        Circle current = app.getCurrentCircle();
        if (activity.isOneOf(RELEVANT_ACTIVITY_TYPES)
                && current != null
                && activity.getCircleId().equals(current.getId())) {
            if (activity.isOneOf(ActivityType.circle_location_mode_changed,
                    ActivityType.location_mode_changed,
                    ActivityType.new_member,
                    ActivityType.member_left,
                    ActivityType.member_removed,
                    ActivityType.vehicle_added,
                    ActivityType.vehicle_removed)) {
                refreshMembers();
            } else if (activity.isOneOf(ActivityType.place_created, ActivityType.place_updated)) {
                drawPlaceCircle(app.getPlace(activity.getPlaceId()));
            } else if (activity.isOneOf(ActivityType.place_removed)) {
                // The application no longer holds a removed place, so its id is taken from the
                // activity and used to find the drawn area.
                Place removed = new Place(activity.findPlaceId());
                com.telleza.app.model.CircleMarker marker = placeCircles.get(removed.getId());
                if (marker != null) {
                    marker.getCircle().remove();
                    placeCircles.remove(removed.getId());
                }
            } else if (activity.isOneOf(ActivityType.checkin)) {
                showCheckInMessage(activity);
            } else if (activity.isOneOf(ActivityType.help_alert)) {
                showHelpAlertMessage(activity);
            }
        }
    }

    /**
     * The marker is added only if the user taps the snackbar action; the first name comes from the
     * user the application holds for the activity.
     */
    private void showCheckInMessage(final Activity activity) {
        String name = app.getUser(activity.getUserId()).getFirstName();
        UiUtils.showSnackbar(mapView, getString(R.string.activity_circle_message_checked_in, name), getString(R.string.activity_circle_message_view_action), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addActivityMarker(R.drawable.marker_location, activity);
            }
        });
    }

    /**
     * Same flow as the checkin message, with the help-alert marker icon.
     */
    private void showHelpAlertMessage(final Activity activity) {
        String name = app.getUser(activity.getUserId()).getFirstName();
        UiUtils.showSnackbar(mapView, getString(R.string.activity_circle_message_sent_help_alert, name), getString(R.string.activity_circle_message_view_action), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addActivityMarker(R.drawable.marker_help_alert, activity);
            }
        });
    }

    /**
     * Uses the user's positions when the activity names a user, otherwise the vehicle's, and moves
     * the camera without animation; nothing happens when no positions are known.
     */
    private void moveToActivityLocation(Activity activity) {
        Positions positions = null;
        if (activity.getUserId() != null) {
            User user = app.getUser(activity.getUserId());
            positions = app.getUserPositions(user);
        } else {
            Vehicle vehicle = app.getVehicle(activity.getVehicleId());
            positions = app.getVehiclePositions(vehicle);
        }
        if (positions != null) {
            MapHelper.moveCameraToPosition(map, positions.getCurrent(), false);
        }
    }

    /**
     * Moves the camera without animation to the current entry of positions passed in the intent.
     */
    private void moveToPositions(Positions positions) {
        MapHelper.moveCameraToPosition(map, positions.getCurrent(), false);
    }

    /**
     * Parses the activity's latitude and longitude parameters, adds a marker centered on that
     * point and records it in activityMarkers, then selects it through onMarkerClick so the sheet
     * opens at once, and finally moves the camera without animation.
     */
    private void addActivityMarker(int icon, Activity activity) {
        if (map != null) {
            LatLng latLng = getActivityLatLng(activity);

            MarkerOptions options = new MarkerOptions();
            options.position(latLng);
            options.icon(BitmapDescriptorFactory.fromBitmap(AvatarLoader.getMarkerBitmap(getContext(), icon)));
            options.anchor(0.5f, 0.5f);

            Marker marker = map.addMarker(options);

            activityMarkers.put(marker, activity);

            onMarkerClick(marker);
            MapHelper.moveCamera(map, latLng, false);
        }
    }

    /**
     * Draws or updates the area of every place the circle has, then removes areas whose place the
     * application no longer knows.
     */
    private void addPlaceCircles() {
        if (map != null) {
            if (app.hasPlaces(circle)) {
                for (Place place : app.getCirclePlaces(circle)) {
                    drawPlaceCircle(place);
                }
            }
            removeStalePlaceCircles();
        }
    }

    /**
     * An area already drawn for the place is updated in place, recentering it when either
     * coordinate differs and always recomputing the fill color; otherwise a new borderless circle
     * is added and stored under the place id.
     */
    private void drawPlaceCircle(Place place) {
        com.telleza.app.model.CircleMarker marker = placeCircles.get(place.getId());

        if (marker != null) {
            if (!place.getLatitude().equals(marker.getCircle().getCenter().latitude)
                    || !place.getLongitude().equals(marker.getCircle().getCenter().longitude)) {
                LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
                marker.getCircle().setCenter(latLng);
                marker.getCircle().setRadius(place.getRadius().floatValue());
            }
            marker.getCircle().setFillColor(MapHelper.placeAreaColor(getContext(), place));
        } else {
            LatLng latLng = new LatLng(place.getLatitude(), place.getLongitude());
            CircleOptions options = new CircleOptions();
            options.center(latLng);
            options.radius(place.getRadius().floatValue());
            options.strokeWidth(0);
            options.fillColor(MapHelper.placeAreaColor(getContext(), place));
            placeCircles.put(place.getId(), new com.telleza.app.model.CircleMarker(place.getId(), null, map.addCircle(options)));
        }
    }

    /**
     * Iterator.remove is used so entries can be dropped while iterating over the map's values
     * without a ConcurrentModificationException.
     */
    private void removeStalePlaceCircles() {
        Iterator<com.telleza.app.model.CircleMarker> iterator = placeCircles.values().iterator();
        while (iterator.hasNext()) {
            com.telleza.app.model.CircleMarker circle = iterator.next();
            if (app.getPlace(circle.getId()) == null) {
                circle.getCircle().remove();
                iterator.remove();
            }
        }
    }

    /**
     * Rebuilds the member markers from scratch: items are cleared, recreated for visible members
     * with known positions, and clustered again. When the new item matches the selected member, it
     * is selected again so the sheet and accuracy area track the fresh position. The sheet
     * controls are refreshed whenever the sheet is expanded, even when the map is not ready.
     */
    private void refreshMembers() {
        if (map != null && clusterManager != null) {
            memberItems.clear();

            clusterManager.clearItems();

            for (Member member : app.getCircleMembers(circle)) {
                if (isMemberVisible(member)) {
                    MemberMarkerItem item = new MemberMarkerItem();
                    item.setMember(member);

                    Positions positions = null;
                    if (member.isUserMember()) {
                        User user = app.getMemberUser(member);
                        positions = app.getUserPositions(user);
                    } else {
                        Vehicle vehicle = app.getMemberVehicle(member);
                        positions = app.getVehiclePositions(vehicle);
                    }

                    if (positions != null) {
                        item.setPosition(positions.getCurrent());
                        memberItems.put(item.getMember().getId(), item);
                        clusterManager.addItem(item);
                        if (selectedMember != null && selectedMember.getMember().equals(member)) {
                            showMemberDetails(item);
                        }
                    }
                }
            }

            clusterManager.cluster();
        }

        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            updateBottomControls();
        }
    }

    /**
     * Only the places_only location mode can hide a member; every other mode shows it. Such a
     * member stays visible only when its latest activity names a place the application knows, the
     * activity is not user_leaves, and the place is not an event or the event is ongoing. For
     * example, user_arrives at a non-event place shows the member, while user_leaves hides it.
     */
    private boolean isMemberVisible(Member member) {
        boolean visible = true;
        LocationMode locationMode = AppUtils.getEffectiveLocationMode(getActivity(), member);
        Activity activity = app.getMemberActivity(member);
        if (locationMode.equals(LocationMode.places_only)) {
            visible = false;
            if (activity != null) {
                Place place = app.getPlace(activity.getPlaceId());
                if (place != null
                        && !activity.getType().equals(ActivityType.user_leaves)
                        && (!place.getType().equals(PlaceType.event) || AppUtils.isOngoing(place))) {
                    visible = true;
                }
            }
        }
        return visible;
    }

    /**
     * Runs only once per fragment, because needsInitialCamera is cleared before the move.
     */
    private void moveToCircle() {
        if (needsInitialCamera) {
            needsInitialCamera = false;
            MapHelper.moveCameraToCircle(getContext(), map, circle, false);
        }
    }

    /**
     * Animates to the cluster; tapping the cluster that is already selected closes the sheet, any
     * other cluster lists its members. Returning true tells the cluster manager the click is
     * consumed.
     */
    @Override
    public boolean onClusterClick(com.google.maps.android.clustering.Cluster<MemberMarkerItem> cluster) {
        MapHelper.moveCamera(map, cluster.getPosition(), true);
        if (cluster.equals(selectedCluster)) {
            hideSheet();
        } else {
            showClusterMembers(cluster);
        }
        return true;
    }

    /**
     * A second tap on the selected member closes the sheet, though the camera still moves;
     * returning false lets the map also handle the marker click itself.
     */
    @Override
    public boolean onClusterItemClick(MemberMarkerItem item) {
        if (item.equals(selectedMember)) {
            hideSheet();
            moveToMember(item, false);
        } else {
            showMemberDetails(item);
            moveToMember(item, false);
        }
        return false;
    }

    /**
     * Because this fragment replaced the cluster manager as the map's marker click listener,
     * clicks on markers that are not activity markers are forwarded to the manager by hand.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (activityMarkers.containsKey(marker)) {
            toggleActivitySelection(marker);
        } else {
            clusterManager.onMarkerClick(marker);
        }
        // we need to return false so it centers on the marker too
        return false;
    }

    /**
     * Tapping the selected activity's marker again closes the sheet; otherwise the activity is
     * shown and the camera animates to its coordinates.
     */
    private void toggleActivitySelection(Marker marker) {
        if (selectedActivity != null && selectedActivity.equals(activityMarkers.get(marker))) {
            hideSheet();
        } else {
            showActivityDetails(marker);
            MapHelper.moveCamera(map, getActivityLatLng(selectedActivity), -1, true);
        }
    }

    /**
     * Sets selectedActivity even when the sheet ends up not shown, which happens when the
     * activity's user is unknown or the type is neither checkin nor help_alert. For a checkin, the
     * title uses the place_name parameter and the description the address parameter; a help alert
     * uses a fixed title with the same address.
     */
    private void showActivityDetails(Marker marker) {
        clearSelection();
        this.selectedActivity = activityMarkers.get(marker);

        User user = app.getUser(selectedActivity.getUserId());

        if (user != null) {
            String title = null;
            String description = null;
            Date date = null;
            boolean show = true;
            
            if (selectedActivity.isOneOf(ActivityType.checkin)) {
                title = getString(R.string.activity_circle_checked_in_at, selectedActivity.getParameters().get("place_name"));
                description = selectedActivity.getParameters().get("address");
                date = selectedActivity.getOccurrenceDate();
            } else if (selectedActivity.isOneOf(ActivityType.help_alert)) {
                title = getString(R.string.activity_circle_sent_help_alert);
                description = selectedActivity.getParameters().get("address");
                date = selectedActivity.getOccurrenceDate();
            } else {
                show = false;
            }
            
            if (show) {
                memberView.setVisibility(View.VISIBLE);
                membersView.setVisibility(View.GONE);

                AvatarLoader.loadAvatar(user, avatarView, (int)getContext().getResources().getDimension(R.dimen.avatar_micro));

                nameView.setText(user.getFirstName());
                activityTitleView.setText(title);
                activityDescriptionView.setText(description);
                activityTimeView.setText(prettyTime.format(date));
                activityTimeView.setVisibility(View.VISIBLE);
                activityTitleView.setVisibility(View.VISIBLE);

                updateBottomControls();
                expandSheet();
            }
        }
    }

    /**
     * An empty cluster is ignored; otherwise the sheet switches to the avatar strip listing every
     * member of the cluster.
     */
    private void showClusterMembers(com.google.maps.android.clustering.Cluster<MemberMarkerItem> cluster) {
        if (!cluster.getItems().isEmpty()) {
            clearSelection();
            this.selectedCluster = cluster;

            List<Member> members = new ArrayList<>();
            for (MemberMarkerItem memberMarkerItem : cluster.getItems()) {
                members.add(memberMarkerItem.getMember());
            }
            membersAdapter.setItems(members);
            membersAdapter.refresh();

            memberView.setVisibility(View.GONE);
            membersView.setVisibility(View.VISIBLE);

            expandSheet();
        }
    }

    /**
     * Sets selectedMember before updateBottomControls and drawAccuracyCircle, because both read
     * the selection through getSelectedUser and getCurrentPosition. After a delay, a showcase of
     * the sheet buttons runs only if the fragment is still added and visible, and the locate hint
     * only when the locate button is shown.
     */
    private void showMemberDetails(MemberMarkerItem item) {
        if (item != null) {
            clearSelection();
            this.selectedMember = item;

            AvatarLoader.loadAvatar(getContext(), item.getMember(), avatarView, (int)getContext().getResources().getDimension(R.dimen.avatar_micro));
            nameView.setText(AppUtils.getMemberName(getContext(), item.getMember(), true));
            // The description gives the age of the member's last known position, or the current
            // time when no positions are known.
            activityDescriptionView.setText(getContext().getString(R.string.activity_circle_located_at, prettyTime.format(getLastPositionDate(item))));
            memberView.setVisibility(View.VISIBLE);
            membersView.setVisibility(View.GONE);
            activityTitleView.setVisibility(View.GONE);
            activityTimeView.setVisibility(View.GONE);

            updateBottomControls();
            drawAccuracyCircle();
            expandSheet();

            final ShowcaseQueue showcase = new ShowcaseQueue(getActivity());
            showcase.runAfterDelay(new Runnable() {
                @Override
                public void run() {
                    if (isAdded() && MapFragment.this.getUserVisibleHint()) {
                        if (locateView.getVisibility() == View.VISIBLE) {
                            showcase.addViewTarget(
                                    "MAP_LOCATE",
                                    locateView,
                                    getString(R.string.activity_circle_showcase_map_locate_title),
                                    getString(R.string.activity_circle_showcase_map_locate_description));
                        }
                        showcase.addViewTarget(
                                "MAP_HISTORY",
                                historyView,
                                getString(R.string.activity_circle_showcase_map_history_title),
                                getString(R.string.activity_circle_showcase_map_history_description));
                        showcase.addViewTarget(
                                "MAP_FOLLOW",
                                followView,
                                getString(R.string.activity_circle_showcase_map_follow_title),
                                getString(R.string.activity_circle_showcase_map_follow_description));

                        showcase.showAll();
                    }
                }
            });
        }
    }

    /**
     * For a selected member, call is shown only for another user with a phone number, so vehicle
     * members and the current user never get it. The follow label checks user or vehicle follow
     * preferences, and locate appears only for users. For a selected activity, call depends on the
     * phone number, and locate and follow are hidden. The zoom buttons are updated in every case.
     */
    private void updateBottomControls() {
        if (selectedMember != null) {
            User user = getSelectedUser();
            if (user == null || user.equals(app.getCurrentUser())) {
                callView.setVisibility(View.GONE);
            } else {
                if (user.getPhone() != null) {
                    callView.setVisibility(View.VISIBLE);
                } else {
                    callView.setVisibility(View.GONE);
                }
            }
            boolean isFollowing = selectedMember.getMember().isUserMember()
                    ? AppPreferences.isFollowingUser(getContext(), selectedMember.getMember().getUserId())
                    : AppPreferences.isFollowingVehicle(getContext(), selectedMember.getMember().getVehicleId());
            followIconTextView.setText(getContext().getString(isFollowing ? R.string.activity_circle_stop : R.string.activity_circle_follow));
            locateView.setVisibility(user != null ? View.VISIBLE : View.GONE);
            historyView.setVisibility(View.VISIBLE);
            followView.setVisibility(View.VISIBLE);
        } else if (selectedActivity != null) {
            User user = app.getUser(selectedActivity.getUserId());
            if (user == null || user.getPhone() == null) {
                callView.setVisibility(View.GONE);
            } else {
                callView.setVisibility(View.VISIBLE);
            }
            locateView.setVisibility(View.GONE);
            historyView.setVisibility(View.VISIBLE);
            followView.setVisibility(View.GONE);
        }
        updateZoomButtons();
        coordinatorLayout.requestLayout();
    }

    /**
     * The previous area is removed first so only one is on the map; the radius is the position's
     * accuracy in meters, so an accuracy of 25 draws a 25 m circle. Nothing is drawn when the
     * position or its accuracy is unknown.
     */
    private void drawAccuracyCircle() {
        if (accuracyCircle != null) {
            accuracyCircle.remove();
        }
        Position position = getCurrentPosition();
        if (position != null && position.getAccuracy() != null) {
            CircleOptions options = new CircleOptions();
            options.center(new LatLng(position.getLatitude(), position.getLongitude()));
            options.radius(position.getAccuracy().floatValue());
            options.strokeWidth(0);
            options.fillColor(ContextCompat.getColor(getActivity(), R.color.accuracy_area));
            accuracyCircle = map.addCircle(options);
        }
    }

    /**
     * The padding uses the sheet height at call time and is set directly, without waiting for the
     * state callback.
     */
    private void expandSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        map.setPadding(0, 0, 0, bottomSheetView.getHeight());
    }

    /**
     * Selection is cleared before hiding so the sheet controls stop acting on the old item; the
     * hidden-state callback clears it again and resets the padding.
     */
    private void hideSheet() {
        clearSelection();
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        map.setPadding(0, 0, 0, 0);
    }

    /**
     * Also removes the accuracy area, since it belongs to the selected member.
     */
    private void clearSelection() {
        if (accuracyCircle != null) {
            accuracyCircle.remove();
        }
        selectedMember = null;
        selectedCluster = null;
        selectedActivity = null;
    }

    /**
     * The member selection wins over the activity selection; a vehicle member gives no user, so
     * nothing happens. ACTION_DIAL opens the dialer with the number filled in and does not place
     * the call.
     */
    @OnClick(R.id.call)
    void onCallClick() {
        User user;
        if (selectedMember != null) {
            user = getUser(selectedMember);
        } else {
            user = getActivityUser(selectedActivity);
        }
        if (user != null) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getPhone()));
            getContext().startActivity(intent);
        }
    }

    /**
     * For the current user a fresh own location update is requested; for anyone else a location
     * request is sent to that user for this circle.
     */
    @OnClick(R.id.locate)
    void onLocateClick() {
        User user;
        if (selectedMember != null) {
            user = getUser(selectedMember);
        } else {
            user = getActivityUser(selectedActivity);
        }
        if (user != null) {
            if(user.equals(app.getCurrentUser())){
                AppUtils.requestLocationUpdate(getContext());
            } else {
                AppUtils.requestUserLocation(getContext(), coordinatorLayout, user, circle);
            }
        }
    }

    /**
     * With an activity selected, the member is resolved from the activity's circle and user; the
     * history screen receives only the member id.
     */
    @OnClick(R.id.history)
    void onHistoryClick() {
        Member member;
        if (selectedMember != null) {
            member = selectedMember.getMember();
        } else {
            Circle currentCircle = app.getCircle(selectedActivity.getCircleId());
            User user = app.getUser(selectedActivity.getUserId());
            member = app.getUserMember(currentCircle, user);
        }
        if (member != null) {
            Intent intent = new Intent(getContext(), LocationHistoryActivity.class);
            intent.putExtra("MEMBER_ID", member.getId());
            getContext().startActivity(intent);
        }
    }

    /**
     * For a user, following writes the local preference before the request dialog is answered, and
     * unfollowing removes it locally while the server call is still running; the camera then moves
     * to the user and the controls update. For a vehicle, the preference changes only in the
     * server call's done callback.
     */
    @OnClick(R.id.follow)
    void onFollowClick() {
        final User user = getSelectedUser();
        final Vehicle vehicle = getSelectedVehicle();
        if (user != null) {
            if (!AppPreferences.isFollowingUser(getContext(), user.getId())) {
                showFollowRequestDialog(user);
                AppPreferences.addFollowedUser(getContext(), user);
            } else {
                unfollowUser(user);
                AppPreferences.removeFollowedUser(getContext(), user);
                UiUtils.showToast(getContext(), getString(R.string.activity_circle_you_stopped_following, user.getFirstName()));
            }
            MapHelper.moveCameraToUser(getContext(), map, user, true);
            updateBottomControls();
        } else if (vehicle != null) {
            if (!AppPreferences.isFollowingVehicle(getContext(), vehicle.getId())) {
                followVehicle(vehicle);
            } else {
                unfollowVehicle(vehicle);
            }
        }
    }

    /**
     * Both dialog buttons show the "you are following" toast, matching the preference already
     * added by onFollowClick; only the positive button sends the follow request to the server.
     */
    private void showFollowRequestDialog(final User user) {
        View view = getLayoutInflater(null).inflate(R.layout.dialog_request_follow, null, false);
        TextView messageView = ButterKnife.findById(view, R.id.message);
        messageView.setText(getString(R.string.dialog_request_follow_message, user.getFirstName()));

        ActionDialog dialog = new ActionDialog(getContext(), view);
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.showToast(getContext(), getString(R.string.activity_circle_you_are_following, user.getFirstName()));
                // The progress callback shows a wait dialog, keyed by TAG, while the request is
                // pending and dismisses it once processed; failures are logged and shown as an
                // error on the coordinator layout.
                api.getUserService().followUser(user)
                        .fail(new FailCallback<APIException>() {
                            @Override
                            public void onFail(APIException e) {
                                Log.e(TAG, "Error requesting to follow user", e);
                                UiUtils.showError(coordinatorLayout, e, getString(R.string.activity_circle_message_error_requesting_follow));
                            }
                        })
                        .progress(new ProgressCallback<TaskState>() {
                            @Override
                            public void onProgress(TaskState param) {
                                if (TaskState.PENDING.equals(param)) {
                                    UiUtils.showProgressDialog(TAG, getActivity(), R.string.dialog_wait_a_moment);
                                } else if (TaskState.PROCESSED.equals(param)) {
                                    UiUtils.dismissProgressDialog(TAG);
                                }
                            }
                        });
            }
        });
        dialog.setNegativeButton(getString(R.string.dialog_not_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.showToast(getContext(), getString(R.string.activity_circle_you_are_following, user.getFirstName()));
            }
        });
        dialog.show();
    }

    /**
     * The followed-vehicle preference, camera move, toast and control refresh all happen only
     * after the server confirms the request.
     */
    private void followVehicle(final Vehicle vehicle) {
        api.getVehicleService().followVehicle(vehicle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void param) {
                        AppPreferences.addFollowedVehicle(getContext(), vehicle);
                        MapHelper.moveCameraToVehicle(getContext(), map, vehicle, true);
                        UiUtils.showToast(getContext(), getString(R.string.activity_circle_you_are_following, vehicle.getName()));
                        updateBottomControls();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(TAG, "Error following vehicle", e);
                        UiUtils.showError(coordinatorLayout, e, getString(R.string.activity_circle_message_error_following_vehicle));
                    }
                }).progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState param) {
                if (TaskState.PENDING.equals(param)) {
                    UiUtils.showProgressDialog(TAG, getActivity(), R.string.dialog_wait_a_moment);
                } else if (TaskState.PROCESSED.equals(param)) {
                    UiUtils.dismissProgressDialog(TAG);
                }
            }
        });
    }

    /**
     * Mirror of followVehicle: the preference is removed only once the server confirms.
     */
    private void unfollowVehicle(final Vehicle vehicle) {
        api.getVehicleService().unfollowVehicle(vehicle)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void param) {
                        AppPreferences.removeFollowedVehicle(getContext(), vehicle);
                        MapHelper.moveCameraToVehicle(getContext(), map, vehicle, true);
                        UiUtils.showToast(getContext(), getString(R.string.activity_circle_you_stopped_following, vehicle.getName()));
                        updateBottomControls();
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(TAG, "Error stopping to follow vehicle", e);
                        UiUtils.showError(coordinatorLayout, e, getString(R.string.activity_circle_message_error_unfollowing));
                    }
                }).progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState param) {
                if (TaskState.PENDING.equals(param)) {
                    UiUtils.showProgressDialog(TAG, getActivity(), R.string.dialog_wait_a_moment);
                } else if (TaskState.PROCESSED.equals(param)) {
                    UiUtils.dismissProgressDialog(TAG);
                }
            }
        });
    }

    /**
     * The done callback removes the followed-user preference again, which onFollowClick has
     * already removed, and moves the camera back to the user.
     */
    private void unfollowUser(final User user) {
        api.getUserService().unfollowUser(user)
                .done(new DoneCallback<Void>() {
                    @Override
                    public void onDone(Void param) {
                        AppPreferences.removeFollowedUser(getContext(), user);
                        MapHelper.moveCameraToUser(getContext(), map, user, true);
                        UiUtils.showToast(getContext(), getString(R.string.activity_circle_you_stopped_following, user.getFirstName()));
                    }
                })
                .fail(new FailCallback<APIException>() {
                    @Override
                    public void onFail(APIException e) {
                        Log.e(TAG, "Error stopping to follow user", e);
                        UiUtils.showError(coordinatorLayout, e, getString(R.string.activity_circle_message_error_unfollowing));
                    }
                }).progress(new ProgressCallback<TaskState>() {
            @Override
            public void onProgress(TaskState param) {
                if (TaskState.PENDING.equals(param)) {
                    UiUtils.showProgressDialog(TAG, getActivity(), R.string.dialog_wait_a_moment);
                } else if (TaskState.PROCESSED.equals(param)) {
                    UiUtils.dismissProgressDialog(TAG);
                }
            }
        });
    }

    /**
     * Below zoom 16 the sheet offers zoom-in, otherwise zoom-out; zoom 14.5 shows zoom-in, 16
     * shows zoom-out. onClustersChanged calls this again after the camera settles.
     */
    private void updateZoomButtons() {
        if (map.getCameraPosition().zoom < 16.0F) {
            zoomInView.setVisibility(View.VISIBLE);
            zoomOutView.setVisibility(View.GONE);
        } else {
            zoomInView.setVisibility(View.GONE);
            zoomOutView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zooms to the selected item's current position using MapHelper's default zoom level; no
     * selected position means no move.
     */
    @OnClick(R.id.zoom_in)
    void onZoomInClick() {
        Position position = getCurrentPosition();
        if (position != null) {
            MapHelper.moveCameraToPosition(map, position, true);
            updateZoomButtons();
            coordinatorLayout.requestLayout();
        }
    }

    /**
     * Zooms out to level 13 around the selected item's current position.
     */
    @OnClick(R.id.zoom_out)
    void onZoomOutClick() {
        Position position = getCurrentPosition();
        if (position != null) {
            MapHelper.moveCameraToPosition(map, position, 13.0F, true);
            updateZoomButtons();
            coordinatorLayout.requestLayout();
        }
    }

    /**
     * Opens the dialog at once with a progress view, then fills it when reverse geocoding returns.
     * A null address switches to the error content; otherwise the address and the coordinates of
     * the geocoded address are shown, each copyable by tapping the text or its copy button.
     */
    @OnClick(R.id.details)
    void onDetailsClick() {
        final Position position = getCurrentPosition();
        if (position != null) {
            final View view = getLayoutInflater(null).inflate(R.layout.dialog_location_details, null, false);

            UiUtils.showProgress(view);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setView(view);
            builder.setTitle(getString(R.string.activity_circle_location_details));
            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // just close
                }
            });
            builder.show();

            MapHelper.reverseGeocode(getContext(), position, new MapHelper.AddressCallback() {
                @Override
                public void onAddressSelected(final Address address) {
                    UiUtils.hideProgress(view);
                    if (address != null) {
                        final TextView addressView = ButterKnife.findById(view, R.id.address);
                        addressView.setText(MapHelper.formatAddress(getContext(), address));
                        addressView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.copyToClipboard(getContext(), "Address", addressView.getText().toString(), R.string.activity_circle_address_copied);
                            }
                        });
                        TextView copyAddressView = ButterKnife.findById(view, R.id.copy_address);
                        copyAddressView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.copyToClipboard(getContext(), "Address", addressView.getText().toString(), R.string.activity_circle_address_copied);
                            }
                        });
                        final TextView coordinatesView = ButterKnife.findById(view, R.id.coordinates);
                        coordinatesView.setText(getString(R.string.activity_circle_coordinates_value, address.getLatitude(), address.getLongitude()));
                        coordinatesView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.copyToClipboard(getContext(), "Coordinates", coordinatesView.getText().toString(), R.string.activity_circle_coordinates_copied);
                            }
                        });
                        TextView copyCoordinatesView = ButterKnife.findById(view, R.id.copy_coordinates);
                        copyCoordinatesView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.copyToClipboard(getContext(), "Coordinates", coordinatesView.getText().toString(), R.string.activity_circle_coordinates_copied);
                            }
                        });
                        ButterKnife.findById(view, R.id.content).setVisibility(View.VISIBLE);
                        ButterKnife.findById(view, R.id.content_error).setVisibility(View.GONE);
                    } else {
                        ButterKnife.findById(view, R.id.content).setVisibility(View.GONE);
                        ButterKnife.findById(view, R.id.content_error).setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Users and vehicles are looked up by their own ids before the camera moves to them.
     */
    private void moveToMember(MemberMarkerItem item, boolean animate) {
        if (item.getMember().isUserMember()) {
            User user = app.getUser(item.getMember().getUserId());
            MapHelper.moveCameraToUser(getContext(), map, user, animate, true);
        } else {
            Vehicle vehicle = app.getVehicle(item.getMember().getVehicleId());
            MapHelper.moveCameraToVehicle(getContext(), map, vehicle, animate, true);
        }
    }

    /**
     * Returns the date of the member's latest positions, falling back to the current time when
     * none are known.
     */
    private Date getLastPositionDate(MemberMarkerItem item) {
        Date date = new Date();
        if (item.getMember().isUserMember()) {
            User user = app.getUser(item.getMember().getUserId());
            Positions positions = app.getUserPositions(user);
            if (positions != null) {
                date = positions.getDate();
            }
        } else {
            Vehicle vehicle = app.getVehicle(item.getMember().getVehicleId());
            Positions positions = app.getVehiclePositions(vehicle);
            if (positions != null) {
                date = positions.getDate();
            }
        }
        return date;
    }
    
    /**
     * Priority is selected user, then selected vehicle, then the selected activity's latitude and
     * longitude parameters; it returns null when nothing is selected or no positions are known.
     */
    private Position getCurrentPosition() {
        Position position = null;
            
        User user = getSelectedUser();
        Vehicle vehicle = getSelectedVehicle(); 
        
        if (user != null) {
            Positions positions = app.getUserPositions(user);
            if (positions != null) {
                position = positions.getCurrent();
            }
        } else if (vehicle != null) {
            Positions positions = app.getVehiclePositions(vehicle);
            if (positions != null) {
                position = positions.getCurrent();
            }
        } else if (selectedActivity != null){
            Double latitude = Double.valueOf(selectedActivity.getParameters().get("latitude"));
            Double longitude = Double.valueOf(selectedActivity.getParameters().get("longitude"));
            position = new Position(latitude, longitude);
        }
        return position;
    }

    /**
     * Returns null for vehicle members and for a null item.
     */
    private User getUser(MemberMarkerItem selected) {
        return selected != null && selected.getMember().isUserMember() ? app.getUser(selected.getMember().getUserId()) : null;
    }

    private User getActivityUser(Activity selected) {
        return selected != null && selected.getUserId() != null ? app.getUser(selected.getUserId()) : null;
    }
    
    /**
     * Returns null for user members and for a null item.
     */
    private Vehicle getMemberVehicle(MemberMarkerItem selected) {
        return selected != null && selected.getMember().isVehicleMember() ? app.getVehicle(selected.getMember().getVehicleId()) : null;
    }

    private User getSelectedUser() {
        return getUser(selectedMember);
    }

    private Vehicle getSelectedVehicle() {
        return getMemberVehicle(selectedMember);
    }
    
    /**
     * Expects numeric latitude and longitude parameters; Double.valueOf throws when either is
     * missing or not a number.
     */
    private LatLng getActivityLatLng(Activity activity) {
        Double latitude = Double.valueOf(activity.getParameters().get("latitude"));
        Double longitude = Double.valueOf(activity.getParameters().get("longitude"));
        return new LatLng(latitude, longitude);
    }
    
    /**
     * Renderer for member markers; it is an inner class because it reads the fragment's app, map,
     * clusterManager and bottom sheet. One avatar ImageView and one inflated cluster layout are
     * reused for every icon, so each icon is made right after its content is set.
     */
    private class AvatarClusterRenderer extends DefaultClusterRenderer<MemberMarkerItem> {

        /**
         * Clusters of up to this many members show stacked avatars; larger ones show a count
         * instead.
         */
        private final int maxAvatars = 4;
        /**
         * Any group of two or more members is drawn as one cluster marker; a single member gets
         * its own avatar marker.
         */
        private final int minClusterSize = 2;

        private IconGenerator avatarIconFactory;
        private IconGenerator clusterIconFactory;

        private int avatarSize;
        private int clusterMarkerSize;

        private ImageView avatarImage;

        private ImageView avatarsView;
        private TextView amountView;

        public AvatarClusterRenderer() {
            super(MapFragment.this.app, map, clusterManager);

            this.avatarIconFactory = new IconGenerator(MapFragment.this.app);
            this.clusterIconFactory = new IconGenerator(MapFragment.this.app);

            avatarSize = (int) MapFragment.this.getResources().getDimension(R.dimen.avatar_micro);

            avatarImage = new ImageView(MapFragment.this.getContext());
            avatarImage.setLayoutParams(new ViewGroup.LayoutParams(avatarSize, avatarSize));
            avatarImage.setMaxWidth(avatarSize);
            avatarImage.setMaxHeight(avatarSize);

            avatarIconFactory.setContentView(avatarImage);

            View view = MapFragment.this.getLayoutInflater(null).inflate(R.layout.item_cluster_marker, null);

            clusterMarkerSize = (int) MapFragment.this.getResources().getDimension(R.dimen.cluster_marker);

            avatarsView = ButterKnife.findById(view, R.id.avatars);
            amountView = ButterKnife.findById(view, R.id.amount);

            clusterIconFactory.setContentView(view);
        }

        /**
         * After each reclustering the map type is adjusted, and the zoom buttons are rechecked
         * when the sheet is open because the camera may have moved.
         */
        @Override
        public void onClustersChanged(Set<? extends com.google.maps.android.clustering.Cluster<MemberMarkerItem>> set) {
            super.onClustersChanged(set);

            MapHelper.adjustMapType(app, map);
            if (BottomSheetBehavior.STATE_EXPANDED == bottomSheet.getState()) {
                updateZoomButtons();
                coordinatorLayout.requestLayout();
            }
        }

        /**
         * The isAdded check keeps rendering from using a missing context after detach. The
         * callback renders the shared avatar view into the marker icon, using a square tile of the
         * member name when no avatar loads; a member that is neither user nor vehicle keeps the
         * default icon.
         */
        @Override
        protected void onBeforeClusterItemRendered(final MemberMarkerItem item, final MarkerOptions markerOptions) {
            if (isAdded()) {
                User user = getUser(item);
                Vehicle vehicle = getMemberVehicle(item);

                AvatarLoader.AvatarLoadCallback callback = new AvatarLoader.AvatarLoadCallback() {

                    @Override
                    public void onFallback() {
                        Bitmap bitmap = TileBitmapCache.getInstance(getContext()).getSquareTile(AppUtils.getMemberName(getContext(), item.getMember()), avatarSize);
                        avatarImage.setImageBitmap(bitmap);

                        Bitmap bitmapIcon = avatarIconFactory.makeIcon();
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmapIcon));
                    }

                    @Override
                    public void onLoaded(Avatar avatar) {
                        avatarImage.setImageBitmap(avatar.getImage());

                        Bitmap bitmapIcon = avatarIconFactory.makeIcon();
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmapIcon));
                    }
                };

                if (user != null) {
                    AvatarLoader.loadAvatar(MapFragment.this.getContext(), user, avatarSize, avatarSize, callback);
                } else if (vehicle != null) {
                    AvatarLoader.loadAvatar(MapFragment.this.getContext(), vehicle, avatarSize, avatarSize, callback);
                }
            }
        }

        /**
         * Renders up to maxAvatars avatars while including every item in the bounds. A cluster of
         * 3 shows a stack of 3 avatars with the count hidden; a cluster of 7 still renders 4
         * avatars, but the image is cleared and "7" shown. The marker sits at the center of the
         * items' bounds.
         */
        @Override
        protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<MemberMarkerItem> cluster, MarkerOptions options) {
            if (isAdded()) {
                List<Drawable> avatars = new ArrayList<>();

                int width = clusterMarkerSize;
                int height = clusterMarkerSize;

                LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                for (MemberMarkerItem item : cluster.getItems()) {
                    if (avatars.size() < maxAvatars) {
                        Drawable avatarDrawable = null;

                        User user = getUser(item);
                        Vehicle vehicle = getMemberVehicle(item);

                        if (user != null) {
                            Avatar avatar = app.getUserAvatar(user);
                            avatarDrawable = new BitmapDrawable(getResources(), AvatarLoader.renderAvatar(getContext(), user, avatar, width, height).getImage());
                        } else if (vehicle != null) {
                            Avatar avatar = app.getVehicleAvatar(vehicle);
                            avatarDrawable = new BitmapDrawable(getResources(), AvatarLoader.renderAvatar(getContext(), vehicle, avatar, width, height).getImage());
                        }

                        if (avatarDrawable != null) {
                            avatarDrawable.setBounds(0, 0, width, height);
                            avatars.add(avatarDrawable);
                        }
                    }
                    bounds.include(item.getPosition());
                }

                options.position(bounds.build().getCenter());

                if (cluster.getSize() <= maxAvatars) {
                    AvatarStackDrawable stack = new AvatarStackDrawable(avatars);
                    stack.setBounds(0, 0, width, height);

                    amountView.setVisibility(View.GONE);

                    avatarsView.setImageDrawable(stack);
                } else {
                    avatarsView.setImageBitmap(null);

                    amountView.setText(String.valueOf(cluster.getSize()));
                    amountView.setVisibility(View.VISIBLE);
                }

                options.icon(BitmapDescriptorFactory.fromBitmap(clusterIconFactory.makeIcon()));
            }
        }

        @Override
        protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster cluster) {
            // Uses minClusterSize as the only rule, so two members at any distance that the
            // manager groups are drawn as a cluster.
            return cluster.getSize() >= minClusterSize;
        }
    }
}
