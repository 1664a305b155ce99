/*
 * Connects a MapFragment to the views of an inflated layout and routes taps on seven of those
 * views to the fragment's click handlers. The constructor looks up every view by resource id in
 * the given source view, stores most of them in the fragment's fields and attaches listeners. It
 * also keeps its own references to the clickable views, so that unbind can detach their listeners
 * after the fragment's fields have been cleared. Construct it once per inflated layout and call
 * unbind exactly once when that layout is discarded.
 */
package com.telleza.app.fragment.circle;

import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.google.android.gms.maps.MapView;

public class MapFragment_ViewBinding implements Unbinder {
	/**
	 * Non-null only between construction and unbind; unbind uses it to detect a second call.
	 */
	private MapFragment target;

	/**
	 * Private copies of the clickable views, kept apart from the fragment's fields so unbind can
	 * still reach them after the fragment's references are nulled.
	 */
	private View callView;
	private View locateView;
	private View historyView;
	private View followView;
	private View zoomInView;
	private View zoomOutView;
	private View detailsView;

	/**
	 * Each lookup fails if its id is absent from source, and the typed lookups also fail if the
	 * view is not of the requested class. The quoted description is what the failure message
	 * reports, so a mismatch between layout and fragment shows up here rather than later as a null
	 * view.
	 */
	public MapFragment_ViewBinding(final MapFragment target, View source) {
		this.target = target;

		View view;
		target.coordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator_layout, "field 'coordinatorLayout'", CoordinatorLayout.class);
		target.mapView = Utils.findRequiredViewAsType(source, R.id.map, "field 'mapView'", MapView.class);
		target.bottomSheetView = Utils.findRequiredView(source, R.id.bottom_sheet, "field 'bottomSheetView'");
		target.memberView = Utils.findRequiredView(source, R.id.member, "field 'memberView'");
		target.membersView = Utils.findRequiredView(source, R.id.members, "field 'membersView'");
		target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatarView'", ImageView.class);
		target.nameView = Utils.findRequiredViewAsType(source, R.id.name, "field 'nameView'", TextView.class);
		target.activityTitleView = Utils.findRequiredViewAsType(source, R.id.activity_title, "field 'activityTitleView'", TextView.class);
		target.activityDescriptionView = Utils.findRequiredViewAsType(source, R.id.activity_description, "field 'activityDescriptionView'", TextView.class);
		target.activityTimeView = Utils.findRequiredViewAsType(source, R.id.activity_time, "field 'activityTimeView'", TextView.class);

		// The call row is needed twice: it is stored on the fragment and kept in callView so its
		// listener can be removed later.
		view = Utils.findRequiredView(source, R.id.call, "field 'callView' and method 'onCallClick'");
		target.callView = view;
		callView = view;
		// Debouncing collapses rapid repeated taps, so onCallClick is not fired several times by
		// one burst of touches; the same pattern is used for the other handlers below.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) 
			{
				target.onCallClick();
			}
		});

		target.callIconView = Utils.findRequiredViewAsType(source, R.id.call_icon, "field 'callIconView'", ImageView.class);

		view = Utils.findRequiredView(source, R.id.locate, "field 'locateView' and method 'onLocateClick'");
		target.locateView = view;
		locateView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) 
			{
				target.onLocateClick();
			}
		});

		target.locateIconView = Utils.findRequiredViewAsType(source, R.id.locate_icon, "field 'locateIconView'", ImageView.class);
		
		view = Utils.findRequiredView(source, R.id.history, "field 'historyView' and method 'onHistoryClick'");
		target.historyView = view;
		historyView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) 
			{
				target.onHistoryClick();
			}
		});
		
		target.historyIconView = Utils.findRequiredViewAsType(source, R.id.history_icon, "field 'historyIconView'", ImageView.class);

		view = Utils.findRequiredView(source, R.id.follow, "field 'followView' and method 'onFollowClick'");
		target.followView = view;
		followView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) 
			{
				target.onFollowClick();
			}
		});

		target.followIconView = Utils.findRequiredViewAsType(source, R.id.follow_icon, "field 'followIconView'", ImageView.class);
		target.followIconTextView = Utils.findRequiredViewAsType(source, R.id.follow_icon_text, "field 'followIconTextView'", TextView.class);

		view = Utils.findRequiredView(source, R.id.zoom_in, "field 'zoomInView' and method 'onZoomInClick'");
		target.zoomInView = view;
		zoomInView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) 
			{
				target.onZoomInClick();
			}
		});

		target.zoomInIconView = Utils.findRequiredViewAsType(source, R.id.zoom_in_icon, "field 'zoomInIconView'", ImageView.class);
		
		view = Utils.findRequiredView(source, R.id.zoom_out, "field 'zoomOutView' and method 'onZoomOutClick'");
		target.zoomOutView = view;
		zoomOutView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) 
			{
				target.onZoomOutClick();
			}
		});

		target.zoomOutIconView = Utils.findRequiredViewAsType(source, R.id.zoom_out_icon, "field 'zoomOutIconView'", ImageView.class);
		target.detailsIconView = Utils.findRequiredViewAsType(source, R.id.details_icon, "field 'detailsIconView'", ImageView.class);
		target.avatarsView = Utils.findRequiredViewAsType(source, R.id.avatars, "field 'avatarsView'", RecyclerView.class);

		// Unlike the other clickable rows, the details row has no fragment field and is reachable
		// only through detailsView, so unbind is the only place its listener is removed.
		view = Utils.findRequiredView(source, R.id.details, "method 'onDetailsClick'");
		detailsView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View clickedView) {
				target.onDetailsClick();
			}
		});
	}

	@Override
	public void unbind() {
		MapFragment target = this.target;
		// A second unbind fails here instead of dereferencing listeners that are already gone.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		// Clearing the field first means that if a later step throws, a retry still reports the
		// cleared state instead of repeating partial work.
		this.target = null;

		// Nulling the fragment's view fields lets the discarded layout be collected while the
		// fragment itself lives on.
		target.coordinatorLayout = null;
		target.mapView = null;
		target.bottomSheetView = null;
		target.memberView = null;
		target.membersView = null;
		target.avatarView = null;
		target.nameView = null;
		target.activityTitleView = null;
		target.activityDescriptionView = null;
		target.activityTimeView = null;
		target.callView = null;
		target.callIconView = null;
		target.locateView = null;
		target.locateIconView = null;
		target.historyView = null;
		target.historyIconView = null;
		target.followView = null;
		target.followIconView = null;
		target.followIconTextView = null;
		target.zoomInView = null;
		target.zoomInIconView = null;
		target.zoomOutView = null;
		target.zoomOutIconView = null;
		target.detailsIconView = null;
		target.avatarsView = null;

		// Each listener captures the fragment, so removing it drops the last links from the views
		// back to the fragment.
		callView.setOnClickListener(null);
		callView = null;
		locateView.setOnClickListener(null);
		locateView = null;
		historyView.setOnClickListener(null);
		historyView = null;
		followView.setOnClickListener(null);
		followView = null;
		zoomInView.setOnClickListener(null);
		zoomInView = null;
		zoomOutView.setOnClickListener(null);
		zoomOutView = null;
		// The details row must be detached too, even though the fragment never held a reference to
		// it.
		detailsView.setOnClickListener(null);
		detailsView = null;
	}
}
