/*
 * Holds the header and the container for one month of an activity timeline. It binds the month
 * name and the daily-activities layout from the given view group. bindActivity() writes the month
 * of an activity's date into the header. Callers add the day rows to getDailyActivitiesLayout()
 * themselves.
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

public class MonthlyActivityHolder {

    private ViewGroup rootView;

    /**
     * The "MMMM" pattern gives the full month name in the default locale, for example "March",
     * with no year or day.
     */
    private DateFormat monthFormat;

    @BindView(R.id.month) TextView monthView;
    @BindView(R.id.daily_activities) LinearLayout dailyActivitiesLayout;

    public MonthlyActivityHolder(ViewGroup itemView) {
        ButterKnife.bind(this, itemView);
        // The root is kept so callers can attach the whole month block to a parent.
        rootView = itemView;
        monthFormat = new SimpleDateFormat("MMMM", Locale.getDefault());
    }

    /**
     * Only the month of the activity's occurrence date is shown, so any activity from that month
     * gives the same header.
     */
    public void bindActivity(Activity activity) {
        monthView.setText(monthFormat.format(activity.getOccurrenceDate()));
    }

    public ViewGroup getRoot() {
        return rootView;
    }

    public LinearLayout getDailyActivitiesLayout() {
        return dailyActivitiesLayout;
    }

}
