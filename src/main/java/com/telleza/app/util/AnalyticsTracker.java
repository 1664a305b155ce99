/*
 * Sends Google Analytics hits through the application's shared Tracker: a screen view per
 * activity, plus conversion events (signup, invitation, premium, cancel premium) and session
 * events (login, logout). Each public method gets the tracker from getTracker, which tags it with
 * the signed-in user's id, and then sends exactly one hit.
 */
package com.telleza.app.util;

import android.app.Activity;
import android.content.Context;

import com.telleza.api.model.User;
import com.telleza.app.TellezaApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {
  public static void trackScreen(Context context, Activity activity) {
    Tracker tracker = getTracker(context);
    // The screen name is the activity's simple class name, so an activity class MainActivity is
    // reported as MainActivity.
    tracker.setScreenName(activity.getClass().getSimpleName());
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  public static void trackSignup(Context context) {
    Tracker tracker = getTracker(context);
    tracker.send(new HitBuilders.EventBuilder("conversion", "signup").build());
  }

  public static void trackInvitation(Context context) {
    Tracker tracker = getTracker(context);
    tracker.send(new HitBuilders.EventBuilder("conversion", "invitation").build());
  }

  public static void trackPremium(Context context) {
    Tracker tracker = getTracker(context);
    tracker.send(new HitBuilders.EventBuilder("conversion", "premium").build());
  }

  public static void trackCancelPremium(Context context) {
    Tracker tracker = getTracker(context);
    tracker.send(new HitBuilders.EventBuilder("conversion", "cancel_premium").build());
  }

  public static void trackLogin(Context context) {
    Tracker tracker = getTracker(context);
    tracker.send(new HitBuilders.EventBuilder("session", "login").build());
  }

  public static void trackLogout(Context context) {
    Tracker tracker = getTracker(context);
    tracker.send(new HitBuilders.EventBuilder("session", "logout").build());
  }

  /**
   * The tracker is shared app-wide, so the "&uid" value set here goes out with later hits too.
   * When no user is signed in this method leaves any earlier value in place instead of clearing
   * it.
   */
  private static Tracker getTracker(Context context) {
    TellezaApplication app = AppUtils.getApp(context);
    User currentUser = app.getCurrentUser();
    Tracker tracker = app.getTracker();
    if(currentUser != null) tracker.set("&uid", currentUser.getId().toString());
    return tracker;
  }
}
