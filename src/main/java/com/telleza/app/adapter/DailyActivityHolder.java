/*
 * Fills a day header with a two-digit day of the month and a short weekday name taken from an
 * activity's date. It exposes the parent view and its activities container so callers can add rows
 * beneath the header.
 */
package com.telleza.app.adapter;

import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Activity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DailyActivityHolder {

    @BindView(R.id.day)
    TextView dayView;
    @BindView(R.id.week_day)
    TextView weekDayView;
    @BindView(R.id.activities)
    LinearLayout activitiesLayout;
    private DateFormat dayFormat;
    private DateFormat weekDayFormat;
    private ViewGroup parent;

    /**
     * Views are looked up inside parent, and both formats take the default locale once, when the
     * holder is built.
     */
    public DailyActivityHolder(ViewGroup parent) {
        ButterKnife.bind(this, parent);
        this.parent = parent;
        // A day of 5 formats as "05".
        dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
        weekDayFormat = new SimpleDateFormat("E", Locale.getDefault());
    }

    public void bindActivity(Activity activity) {
        dayView.setText(dayFormat.format(activity.getOccurrenceDate()));
        weekDayView.setText(weekDayFormat.format(activity.getOccurrenceDate()));
    }

    public ViewGroup getParent() {
        return parent;
    }

    public LinearLayout getActivitiesLayout() {
        return activitiesLayout;
    }

}
