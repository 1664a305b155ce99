/*
 * Shows the current circle's places in a swipe-to-refresh list and lets members open a place, or
 * configure, edit or remove it through a contextual action bar. Adding a place depends on the
 * member's permission and on the circle owner's premium status. On resume the fragment reads the
 * current circle from the application, redraws the list and starts listening for activity
 * notifications, which patch single rows or reload the list. On pause it stops listening and
 * closes any selection. A pull to refresh fetches the places view from the server, writes places
 * and their member ids into the application store, drops stored places the server no longer
 * returned, and then redraws. The adapter, the empty-state views and the add button all follow
 * from that application-held state, so every change path ends in reloadAdapter or updateEmptyState
 * to keep the two refresh layouts and the empty hint consistent.
 */
package com.telleza.app.fragment.circle;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telleza.R;
import com.telleza.api.exception.APIException;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.api.model.Circle;
import com.telleza.api.model.Member;
import com.telleza.api.model.Permission;
import com.telleza.api.model.Place;
import com.telleza.api.model.User;
import com.telleza.api.model.view.PlacesViewItem;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.TaskState;
import com.telleza.app.TellezaApplication;
import com.telleza.app.activity.ConfigurePlaceActivity;
import com.telleza.app.activity.EditPlaceActivity;
import com.telleza.app.activity.PlaceActivity;
import com.telleza.app.activity.PremiumActivity;
import com.telleza.app.adapter.PlaceGroup;
import com.telleza.app.adapter.PlacesAdapter;
import com.telleza.app.fragment.CachedViewFragment;
import com.telleza.app.service.notification.NotificationService.ActivityListener;
import com.telleza.app.util.AppUtils;
import com.telleza.app.util.ListenerContracts;
import com.telleza.app.util.UiUtils;
import com.telleza.app.util.component.ShowcaseQueue;
import com.telleza.app.util.component.dialog.ActionDialog;
import com.telleza.app.util.component.dialog.MessageDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;

public class PlacesFragment extends CachedViewFragment
  implements
  ActionMode.Callback,
  ActivityListener {
  
  private static final String TAG =
    PlacesFragment.class.getSimpleName();
  
  /**
   * Notification types this fragment reacts to; onActivity drops anything outside this set before
   * making any other test.
   */
  private static final Set<ActivityType> ACTIVITY_TYPES =
    new HashSet<>();
  
  static {
    ACTIVITY_TYPES.add(ActivityType.permission_changed);
    ACTIVITY_TYPES.add(ActivityType.place_created);
    ACTIVITY_TYPES.add(ActivityType.place_updated);
    ACTIVITY_TYPES.add(ActivityType.place_removed);
    ACTIVITY_TYPES.add(ActivityType.member_arrives);
    ACTIVITY_TYPES.add(ActivityType.member_leaves);
    ACTIVITY_TYPES.add(ActivityType.member_removed);
    ACTIVITY_TYPES.add(ActivityType.member_left);
    ACTIVITY_TYPES.add(ActivityType.user_arrives);
    ACTIVITY_TYPES.add(ActivityType.user_leaves);
    ACTIVITY_TYPES.add(ActivityType.event_started);
    ACTIVITY_TYPES.add(ActivityType.event_finished);
  }
  
  /**
   * Wraps the empty-state view so pull-to-refresh still works when there are no places;
   * updateEmptyState shows only one of the two refresh layouts at a time.
   */
  @BindView(R.id.refresh_layout_empty)
  SwipeRefreshLayout refreshLayoutEmpty;
  
  @BindView(R.id.refresh_layout)
  SwipeRefreshLayout refreshLayout;
  
  @BindView(R.id.coordinator_layout)
  CoordinatorLayout coordinatorLayout;
  
  @BindView(R.id.places)
  RecyclerView placesView;
  
  @BindView(R.id.no_places)
  View noPlacesView;
  
  @BindView(R.id.no_places_hint)
  TextView noPlacesHint;
  
  @BindView(R.id.add_place)
  FloatingActionButton addPlaceButton;
  
  private TellezaApplication app;
  
  private ApiServices apiServices;
  
  private Circle circle;
  
  /**
   * Non-null only while a place is selected; finishActionMode uses it to close the bar, and
   * onDestroyActionMode resets it.
   */
  private ActionMode actionMode;
  
  private PlacesAdapter adapter;
  
  /**
   * Set after the first full redraw, so setUserVisibleHint replays the showcase only once the
   * views have real content.
   */
  private boolean initialized;
  
  @Override
  public View
  createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    View v =
      inflater.inflate(R.layout.fragment_circle_places, container, false);
    
    // Binding must come before setupAdapter and setupRefresh, which dereference the bound views.
    ButterKnife.bind(this, v);
    
    app = AppUtils.getApp(this);
    
    apiServices = ApiServices.getInstance(getContext());
    
    setupAdapter();
    
    setupRefresh();
    
    return v;
  }
  
  private void setupAdapter() {
    
    adapter = new PlacesAdapter(getActivity());
    
    // A tap opens the place; a long press selects it and starts the contextual action bar.
    adapter
      .setSelectionListener(new ListenerContracts.ItemActionListener() {
        @Override
        public void onItemClick(View v, int position) {
          
          openPlace(position);
        }
        
        @Override
        public void onItemLongClick(View v, int position) {
          
          startSelection(position);
        }
      });
    
    placesView.setLayoutManager(new LinearLayoutManager(getActivity()));
    
    placesView.setAdapter(adapter);
  }
  
  private void setupRefresh() {
    
    UiUtils.setSwipeRefreshColors(refreshLayoutEmpty);
    
    UiUtils.setSwipeRefreshColors(refreshLayout);
    
    // Both layouts trigger the same refresh, because whichever one is visible receives the
    // gesture.
    refreshLayout
      .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          
          refreshPlaces();
        }
      });
    
    refreshLayoutEmpty
      .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          
          refreshPlaces();
        }
      });
  }
  
  /**
   * Stores the application's current circle in the field and reports whether there is one; most
   * other methods read the field this sets.
   */
  private boolean loadCircle() {
    
    circle = app.getCurrentCircle();
    
    return circle != null;
  }
  
  /**
   * The empty state is recomputed after every reload, since the adapter may have gone from empty
   * to filled or back.
   */
  private void reloadAdapter() {
    
    adapter.refresh();
    
    updateEmptyState();
  }
  
  /**
   * The button is always visible but tinted by permission: accent colours for a member above
   * Permission.user, disabled colours otherwise, including when the current user is not a member.
   * onNewPlaceClick repeats the permission check, so the tint is only a visual cue.
   */
  private void updateAddButton() {
    
    this.addPlaceButton.setVisibility(View.VISIBLE);
    
    Member currentUserMember = app.getCurrentUserMember(circle);
    
    if(
      currentUserMember != null
        &&
        !currentUserMember.getPermission().equals(Permission.user)
    ) {
      
      this.addPlaceButton.setBackgroundTintList(
        ColorStateList.valueOf(
          ContextCompat.getColor(
            getActivity(), R.color.accent
          )
        )
      );
      
      this.addPlaceButton.setRippleColor(
        ContextCompat.getColor(
          getActivity(), R.color.accent_dark
        )
      );
      
    } else {
      
      this.addPlaceButton.setBackgroundTintList(
        ColorStateList.valueOf(
          ContextCompat.getColor(
            getActivity(), R.color.button_disabled
          )
        )
      );
      
      this.addPlaceButton.setRippleColor(
        ContextCompat.getColor(
          getActivity(), R.color.button_disabled_dark
        )
      );
    }
  }
  
  /**
   * With no current circle nothing is redrawn, and initialized keeps its previous value.
   */
  private void refreshIfCircleLoaded() {
    
    if (loadCircle()) {
      
      refreshViews();
    }
  }
  
  /**
   * Redraws everything from the application's stored places and marks the fragment as initialized.
   */
  private void refreshViews() {
    
    reloadAdapter();
    
    updateAddButton();
    
    showFeatureShowcase();
    
    initialized = true;
  }
  
  @Override
  public void onResume() {
    
    super.onResume();
    
    // The list is redrawn from stored state before the listener is registered, so incoming
    // notifications patch an up-to-date adapter.
    refreshIfCircleLoaded();
    
    app.addActivityListener(this);
  }
  
  @Override
  public void onPause() {
    
    super.onPause();
    
    app.removeActivityListener(this);
    
    // Any open selection is closed so the action bar does not stay open when the fragment pauses.
    finishActionMode();
  }
  
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    
    super.setUserVisibleHint(isVisibleToUser);
    
    // Becoming hidden ends the selection; becoming visible replays the showcase, but only after
    // the first redraw.
    if (!isVisibleToUser) {
      
      finishActionMode();
      
    } else {
      
      if (initialized) {
        
        showFeatureShowcase();
      }
    }
  }
  
  @Override
  public void onActivity(Activity activity) {
    
    // A notification is ignored unless its type is in ACTIVITY_TYPES and it belongs to the circle
    // shown here; while circle is null, every notification is ignored.
    if (
      activity.isOneOf(PlacesFragment.ACTIVITY_TYPES)
        &&
        circle != null
        &&
        activity.getCircleId().equals(circle.getId())
    ) {
      
      // These types can change which rows exist, so the whole list is rebuilt from stored state.
      if (
        activity.isOneOf(
          ActivityType.place_created,
          ActivityType.member_left,
          ActivityType.member_removed,
          ActivityType.vehicle_removed
        )
      ) {
        
        reloadAdapter();
        
      } else if (
        activity.isOneOf(ActivityType.permission_changed)
          &&
          activity.getRelatedId().equals(app.getCurrentUserId())
      ) {
        
        // Only a change to the current user's own permission matters here, because it decides the
        // add button's colours.
        updateAddButton();
        
      } else {
        
        // The remaining types name one place. Every row whose place id matches is removed for
        // place_removed and redrawn otherwise; for example, a member_arrives for place 7 redraws
        // the row showing place 7.
        Long placeId = activity.findPlaceId();
        
        for (int i = 0; i < adapter.getItems().size(); i++) {
          
          if (adapter.getItem(i).getPlace().getId().equals(placeId)) {
            
            if (activity.isOneOf(ActivityType.place_removed)) {
              
              adapter.removeItemAt(i);
              
              updateEmptyState();
              
            } else {
              
              adapter.updateItemAt(i);
            }
          }
        }
      }
    }
  }
  
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    
    // The contextual bar uses a darker status bar colour, which onDestroyActionMode restores.
    mode.getMenuInflater().inflate(R.menu.menu_place_selected, menu);
    
    UiUtils.setStatusBarColor
            (getActivity(), R.color.cab_background_dark);
    
    return true;
  }
  
  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    
    // Requires a selected item; startSelection always selects before starting the mode.
    mode.setTitle(adapter.getSelectedItem().getPlace().getName());
    
    // Settings is shown to any member, while edit and remove appear only for members above
    // Permission.user. With no current member, the menu keeps its default visibility.
    Member currentMember = app.getCurrentCircleMember();
    
    if (currentMember != null) {
      
      menu.findItem(R.id.settings).setVisible(true);
      
      if (currentMember.getPermission().equals(Permission.user)) {
        
        menu.findItem(R.id.edit).setVisible(false);
        
        menu.findItem(R.id.remove).setVisible(false);
        
      } else {
        
        menu.findItem(R.id.edit).setVisible(true);
        
        menu.findItem(R.id.remove).setVisible(true);
      }
    }
    
    return true;
  }
  
  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    
    // Remove finishes the mode from its dialog or request callbacks. Settings and edit start
    // another activity, and the resulting onPause finishes the mode.
    switch (item.getItemId()) {
      
      case R.id.remove:
        confirmRemovePlace();
        break;
      
      case R.id.settings:
        configurePlace();
        break;
      
      case R.id.edit:
        editPlace();
        break;
    }
    
    return true;
  }
  
  @Override
  public void onDestroyActionMode(ActionMode mode) {
    
    // Clearing the field here covers every way the mode can end, including the user dismissing it.
    actionMode = null;
    
    adapter.clearSelection();
    
    // Restores the status bar colour that onCreateActionMode darkened.
    UiUtils.setStatusBarColor(getActivity(), R.color.primary_dark);
  }
  
  private void finishActionMode() {
    
    if (actionMode != null) {
      
      actionMode.finish();
    }
  }
  
  /**
   * Fewer than two stored places never need premium; from two onward, a non-premium owner blocks
   * new places. For example, with 2 places and a non-premium owner this returns true; if the owner
   * is not in the store, it returns false.
   */
  private boolean requiresPremium() {
    
    int currentPlaces = app.getCirclePlaces(circle).size();
    
    if (currentPlaces >= 2) {
      
      User circleOwner = app.getUser(circle.getOwnerId());
      
      return circleOwner != null && !circleOwner.isPremium();
    }
    
    return false;
  }
  
  @OnClick(R.id.add_place)
  void onNewPlaceClick() {
    
    Member currentMember = app.getCurrentUserMember(circle);
    
    // Members at Permission.user, and non-members, get the no-permission dialog. Others either
    // create a place or, past the free limit, are sent to upgrade if they own the circle, or are
    // told to ask the owner.
    if (
      currentMember != null
        &&
        !currentMember.getPermission().equals(Permission.user)
    ) {
      
      if (!requiresPremium()) {
        
        startActivity(
          new Intent(getContext(), EditPlaceActivity.class)
        );
        
      } else {
        
        // Obtain circle owner
        User circleOwner = app.getUser(circle.getOwnerId());
        
        // Only the owner is offered the upgrade; if the owner is missing from the store, the
        // message dialog shows an empty name.
        if (app.getCurrentUser().equals(circleOwner)) {
  
          startActivity(
            new Intent(getContext(), PremiumActivity.class)
          );
          
        } else {
          
          new MessageDialog(getActivity(),
            getString(R.string.activity_circle_dialog_no_permission_to_create_place_title),
            getString(
              R.string.activity_circle_dialog_no_permission_to_create_place_admin_message,
              circleOwner != null ? circleOwner.getFirstName() : ""
            )
          ).display();
        }
      }
      
    } else {
      
      new MessageDialog(getActivity(),
        getString(R.string.activity_circle_dialog_no_permission_to_create_place_title),
        getString(R.string.activity_circle_dialog_no_permission_to_create_place_message)
      ).display();
    }
  }
  
  @OnClick(R.id.no_places)
  void onNoPlacesClick() {
    
    // Tapping the empty state acts as the add button only for members who could add; other users
    // get no dialog from this tap.
    Member currentMember = app.getCurrentUserMember(circle);
    
    if (
      currentMember != null
        &&
        !currentMember.getPermission().equals(Permission.user)
    ) {
      
      onNewPlaceClick();
    }
  }
  
  private void openPlace(int position) {
    
    // Positions the adapter rejects are ignored.
    if (adapter.isValidPosition(position)) {
      
      PlaceGroup model = adapter.getItem(position);
      
      Place place = model.getPlace();
      
      Intent intent = new Intent(getContext(), PlaceActivity.class);
      
      // The place is passed by id under the PLACE_ID key, the same key that edit and configure
      // use.
      intent.putExtra("PLACE_ID", place.getId());
      
      startActivity(intent);
    }
  }
  
  private void startSelection(int position) {
    
    // Any earlier mode is closed first, so only one selection is active at a time.
    finishActionMode();
    
    Member currentMember = app.getCurrentUserMember(circle);
    
    // Non-members cannot select, so the action bar never opens for them.
    if (currentMember != null) {
      
      adapter.select(position);
      
      // Starting the mode with this fragment as the callback leads to onCreateActionMode and then
      // onPrepareActionMode.
      actionMode = getActivity().startActionMode(this);
    }
  }
  
  private void editPlace() {
    
    PlaceGroup model = adapter.getSelectedItem();
    
    if (model != null) {
      
      Place place = model.getPlace();
      
      Intent intent = new Intent(getContext(), EditPlaceActivity.class);
      
      intent.putExtra("PLACE_ID", place.getId());
      
      startActivity(intent);
    }
  }
  
  private void configurePlace() {
    
    PlaceGroup model = adapter.getSelectedItem();
    
    if (model != null) {
      
      Place place = model.getPlace();
      
      Intent intent = new Intent(getContext(), ConfigurePlaceActivity.class);
      
      intent.putExtra("PLACE_ID", place.getId());
      
      startActivity(intent);
    }
  }
  
  private void confirmRemovePlace() {
    
    // Captured as final so the dialog's positive listener removes exactly the group selected when
    // the dialog opened.
    final PlaceGroup model = adapter.getSelectedItem();
    
    if (model != null) {
      
      ActionDialog dialog = new ActionDialog(getActivity(),
        getString(R.string.dialog_remove_place_title),
        getString(R.string.dialog_remove_place_message, model.getPlace().getName())
      );
      
      dialog
        .setPositiveListener(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          
          removePlace(model);
        }
      });
      
      // Cancelling ends the selection; confirming leaves it open until the delete request
      // completes.
      dialog.setNegativeListener(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          
          finishActionMode();
        }
      });
      
      dialog.display();
    }
  }
  
  private void removePlace(final PlaceGroup model) {
    
    final Place place = model.getPlace();
    
    // On success the place leaves the application store and the adapter; on failure an error
    // naming the place is shown. Either way the action mode finishes, and the progress states show
    // and dismiss a progress dialog keyed by TAG.
    apiServices
      .getCircleService()
      .deletePlace(place)
      .done(new DoneCallback<Void>() {
        @Override
        public void onDone(Void aVoid) {
          
          app.removePlace(place);
          
          adapter.removeItem(model);
          
          updateEmptyState();
        }
      })
      .fail(new FailCallback<APIException>() {
        @Override
        public void onFail(APIException exception) {
          
          Log.e(TAG, "Error removing place", exception);
          
          UiUtils.showError(
            coordinatorLayout,
            exception,
            getString(R.string.message_error_removing_place, place.getName())
          );
        }
      })
      .always(new AlwaysCallback<Void, APIException>() {
        @Override
        public void onAlways(Promise.State state, Void result, APIException exception) {
          
          finishActionMode();
        }
      })
      .progress(new ProgressCallback<TaskState>() {
        @Override
        public void onProgress(TaskState state) {
          
          if (TaskState.PENDING.equals(state)) {
            
            UiUtils.showProgressDialog(
              TAG,
              getActivity(),
              R.string.dialog_removing_place
            );
            
          } else if (TaskState.PROCESSED.equals(state)) {
            
            UiUtils.dismissProgressDialog(TAG);
          }
        }
      });
  }
  
  /**
   * Switches between the list and the empty view, each inside its own refresh layout. The hint
   * invites members above Permission.user to add the first place and tells everyone else to ask
   * for places.
   */
  private void updateEmptyState() {
    
    if (adapter.isEmpty()) {
      
      Member currentMember = app.getCurrentUserMember(circle);
      
      if (
        currentMember != null
          &&
          !currentMember.getPermission().equals(Permission.user)
      ) {
        
        noPlacesHint.setText(getString(R.string.activity_circle_add_the_first_place));
        
      } else {
        
        noPlacesHint.setText(getString(R.string.activity_circle_ask_to_add_places));
      }
      
      noPlacesView.setVisibility(View.VISIBLE);
      
      refreshLayoutEmpty.setVisibility(View.VISIBLE);
      
      placesView.setVisibility(View.GONE);
      
      refreshLayout.setVisibility(View.GONE);
      
    } else {
      
      noPlacesView.setVisibility(View.GONE);
      
      refreshLayoutEmpty.setVisibility(View.GONE);
      
      placesView.setVisibility(View.VISIBLE);
      
      refreshLayout.setVisibility(View.VISIBLE);
    }
  }
  
  private void showFeatureShowcase() {
    
    // Targets are chosen only when the delay runs out, so they reflect the permission and the list
    // contents at that moment.
    final ShowcaseQueue queue = new ShowcaseQueue(getActivity());
    
    queue.runAfterDelay(new Runnable() {
      @Override
      public void run() {
        // Only run if the fragment is attached and visible
        if (isAdded() && getUserVisibleHint()) {
          
          Member currentMember = app.getCurrentUserMember(circle);
          
          if (
            currentMember != null
              &&
              !currentMember.getPermission().equals(Permission.user)
          ) {
            
            // The add-button tip goes only to members who can add places; the row tip below needs
            // at least one place in the list.
            queue.addViewTarget(
              "PLACE_FEATURES",
              addPlaceButton,
              getString(R.string.activity_circle_showcase_place_features_title),
              getString(R.string.activity_circle_showcase_place_features_description)
            );
          }
          
          if (!adapter.isEmpty()) {
            
            queue.addViewTargetFull(
              "PLACE_OPTIONS",
              UiUtils.findFirstVisibleChild(placesView),
              getString(R.string.activity_circle_showcase_place_options_title),
              getString(R.string.activity_circle_showcase_place_options_description),
              true, Gravity.BOTTOM
            );
          }
          
          queue.showAll();
        }
      }
    });
  }
  
  private void refreshPlaces() {
    
    // With no circle there is nothing to fetch, so both spinners stop at once.
    if (circle == null) {
      
      refreshLayout.setRefreshing(false);
      
      refreshLayoutEmpty.setRefreshing(false);
      
    } else {
      
      apiServices
        .getViewService()
        .getCirclePlacesView(circle)
        .done(new DoneCallback<List<PlacesViewItem>>() {
          @Override
          public void onDone(List<PlacesViewItem> viewItems) {
            
            // Collects every place the server returned, so that stored places missing from the
            // response can be pruned afterwards.
            Set<Place> visitedPlaces = new HashSet<>();
            
            for (PlacesViewItem viewItem : viewItems) {
              
              // Each place is stored together with the ids of the members currently inside it.
              app.putPlace(viewItem.getPlace());
              
              app.setPlaceMemberIds(
                viewItem.getPlace(),
                viewItem.getMembersWithin()
              );
              
              visitedPlaces.add(viewItem.getPlace());
            }
            
            // Remove unvisited places
            for (final Place place : app.getCirclePlaces(circle)) {
              
              // For example, if the store holds places A, B and C and the server returns A and C,
              // then B is removed before the redraw.
              if (!visitedPlaces.contains(place)) {
                
                app.removePlace(place);
              }
            }
            
            // The redraw happens only on success, so a failed fetch keeps the old list and just
            // shows the error.
            refreshViews();
          }
        })
        .fail(new FailCallback<APIException>() {
          @Override
          public void onFail(APIException exception) {
            
            Log.e(TAG, "Error loading circle places", exception);
            
            UiUtils.showError(
              coordinatorLayout,
              exception,
              getString(R.string.activity_circle_message_error_loading_places)
            );
          }
        })
        .progress(new ProgressCallback<TaskState>() {
          @Override
          public void onProgress(TaskState state) {
            
            // Both spinners are stopped, because either layout may have started the refresh.
            if (TaskState.PROCESSED.equals(state)) {
              // Turn loading indicators off
              refreshLayout.setRefreshing(false);
              
              refreshLayoutEmpty.setRefreshing(false);
            }
          }
        });
    }
  }
}
