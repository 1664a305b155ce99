/*
 * Screen that shows one activity passed in the intent extra "ACTIVITY". If that extra is null, the
 * screen finishes at once and skips the rest of its setup. Otherwise it sets ONLY_ACTIVITIES to
 * true on its own intent, hides the keyboard and picks a title from the activity type.
 */
package com.telleza.app.activity;

import android.os.Bundle;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.api.model.Activity;
import com.telleza.api.model.ActivityType;
import com.telleza.app.util.UiUtils;

public class ActivityDetailsActivity extends SubscriptionActivity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_details);

        ButterKnife.bind(this);

        boolean loaded = loadActivity();
        if(loaded) {
            UiUtils.hideKeyboard(this);
            updateTitle();
        }
    }

    /**
     * Returns false after calling finish, so onCreate skips the keyboard and title steps that
     * would read the null activity.
     */
    private boolean loadActivity() {
        boolean loaded = true;

        this.activity = (Activity) getIntent().getExtras().get("ACTIVITY");
        if(activity == null) {
            finish();
            loaded = false;
        } else {
            // Writes to this screen's own intent, so any code that later reads getIntent() here
            // finds the flag set.
            getIntent().putExtra("ONLY_ACTIVITIES", true);
        }

        return loaded;
    }

    /**
     * Only checkin and help_alert set a title; for any other type the title is left as it was.
     */
    private void updateTitle() {
        if(activity.isOneOf(ActivityType.checkin)) {
            setTitle(getString(R.string.activity_title_activity_details_checkin));
        } else if(activity.isOneOf(ActivityType.help_alert)) {
            setTitle(getString(R.string.activity_title_activity_details_help_alert));
        }
    }

}
