/*
 * Connects PremiumActivity's annotated fields and click handlers to views found under source, and
 * undoes the connection on unbind. The constructor looks up each required view by id, casts the
 * typed ones, and attaches debouncing listeners that call onSubscribeMonthlyClick and
 * onManageSubscriptionClick. It keeps the two clickable views in its own fields so unbind can
 * detach their listeners after clearing the activity's references.
 */
package com.telleza.app.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telleza.R;
import com.rey.material.widget.ProgressView;
import com.viewpagerindicator.CirclePageIndicator;

public class PremiumActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a null value marks this binding as already released.
   */
  private PremiumActivity target;

  /**
   * Kept only so unbind can remove the click listener; the activity holds the same view as
   * subscribeButton.
   */
  private View subscribeView;

  /**
   * manage_subscription has no field on the activity, so this is the only reference to that view.
   */
  private View manageSubscriptionView;

  public PremiumActivity_ViewBinding(final PremiumActivity target, View source) {
    this.target = target;

    View view;
    // Each description string names the activity field or method and appears in the error raised
    // when the id is missing under source.
    target.rootView = Utils.findRequiredView(source, R.id.root, "field 'rootView'");
    target.premiumIntroView = Utils.findRequiredView(source, R.id.premium_intro, "field 'premiumIntroView'");
    target.tourPager = Utils.findRequiredViewAsType(source, R.id.tour_pager, "field 'tourPager'", ViewPager.class);
    target.tourIndicator = Utils.findRequiredViewAsType(source, R.id.tour_indicator, "field 'tourIndicator'", CirclePageIndicator.class);
    target.progressView = Utils.findRequiredViewAsType(source, R.id.progress_view, "field 'progressView'", ProgressView.class);
    target.subscriptionOptionsView = Utils.findRequiredView(source, R.id.subscription_options, "field 'subscriptionOptionsView'");
    target.monthlyRadioButton = Utils.findRequiredViewAsType(source, R.id.monthly_option, "field 'monthlyRadioButton'", RadioButton.class);
    target.annuallyRadioButton = Utils.findRequiredViewAsType(source, R.id.annually_option, "field 'annuallyRadioButton'", RadioButton.class);
    // One lookup serves both the subscribeButton field and its click handler; castView checks the
    // Button type after the untyped lookup.
    view = Utils.findRequiredView(source, R.id.subscribe, "field 'subscribeButton' and method 'onSubscribeMonthlyClick'");
    target.subscribeButton = Utils.castView(view, R.id.subscribe, "field 'subscribeButton'", Button.class);
    subscribeView = view;
    // The debouncing listener drops a repeat tap that arrives before the previous one was handled,
    // so a double tap does not call onSubscribeMonthlyClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubscribeMonthlyClick();
      }
    });
    target.alreadyPremiumView = Utils.findRequiredView(source, R.id.already_premium, "field 'alreadyPremiumView'");
    view = Utils.findRequiredView(source, R.id.manage_subscription, "method 'onManageSubscriptionClick'");
    manageSubscriptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onManageSubscriptionClick();
      }
    });
  }

  @Override
  public void unbind() {
    PremiumActivity target = this.target;
    // A second unbind call fails here rather than touching released views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.premiumIntroView = null;
    target.tourPager = null;
    target.tourIndicator = null;
    target.progressView = null;
    target.subscriptionOptionsView = null;
    target.monthlyRadioButton = null;
    target.annuallyRadioButton = null;
    target.subscribeButton = null;
    target.alreadyPremiumView = null;

    // Removing the listeners drops the views' references to the anonymous listeners, which capture
    // target.
    subscribeView.setOnClickListener(null);
    subscribeView = null;
    manageSubscriptionView.setOnClickListener(null);
    manageSubscriptionView = null;
  }
}
