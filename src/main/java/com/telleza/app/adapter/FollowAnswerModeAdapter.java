/*
 * Lists three fixed consent modes, each with an icon, title and description, and highlights the
 * mode passed in as selected. Rows are drawn only through getView, which picks each row's look
 * with a switch on the mode. The selection is fixed at construction, so showing a different one
 * takes a new adapter.
 */
package com.telleza.app.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.telleza.R;
import com.telleza.app.model.ConsentMode;

import java.util.ArrayList;
import java.util.List;

public class FollowAnswerModeAdapter extends ArrayAdapter<ConsentMode> {
    /**
     * Must be non-null, because getView calls equals on it for every row.
     */
    private ConsentMode selectedMode;

    public FollowAnswerModeAdapter(Context context, ConsentMode selectedMode) {
        super(context, 0, getModes());

        this.selectedMode = selectedMode;
    }

    private static List<ConsentMode> getModes() {
        // A fresh list for each instance. Its order is the order of the rows on screen.
        List<ConsentMode> modes = new ArrayList<>();

        modes.add(ConsentMode.BATTERY_CHARGING);
        modes.add(ConsentMode.ALWAYS_ASK);
        modes.add(ConsentMode.ALWAYS_REFUSE);

        return modes;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_follow_answer_mode, parent, false);
        }

        ConsentMode mode = getItem(position);

        View rootView = ButterKnife.findById(view, R.id.root);
        ImageView iconView = ButterKnife.findById(view, R.id.icon);
        TextView titleView = ButterKnife.findById(view, R.id.title);
        TextView descriptionView = ButterKnife.findById(view, R.id.description);

        // Both branches set the background because a recycled row may still carry the highlight
        // from another position.
        if (selectedMode.equals(mode)) {
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pressed_light));
        } else {
            rootView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        }

        // Guarded because a switch on a null enum throws. A null item keeps whatever the recycled
        // view last showed.
        if (mode != null) {
            switch (mode) {
                case BATTERY_CHARGING:
                    iconView.setImageResource(R.drawable.battery_charging);
                    titleView.setText(getContext().getString(R.string.follow_answer_mode_battery_charging));
                    descriptionView.setText(getContext().getString(R.string.dialog_follow_answer_mode_battery_charging_description));
                    break;
                case ALWAYS_ASK:
                    iconView.setImageResource(R.drawable.question_answer);
                    titleView.setText(getContext().getString(R.string.follow_answer_mode_always_ask));
                    descriptionView.setText(getContext().getString(R.string.dialog_follow_answer_mode_always_ask_description));
                    break;
                case ALWAYS_REFUSE:
                    iconView.setImageResource(R.drawable.thumb_down);
                    titleView.setText(getContext().getString(R.string.follow_answer_mode_always_refuse));
                    descriptionView.setText(getContext().getString(R.string.dialog_follow_answer_mode_always_refuse_description));
                    break;
            }
        }

        return view;
    }
}
