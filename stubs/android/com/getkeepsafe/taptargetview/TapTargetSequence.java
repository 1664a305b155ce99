// Stand-in for TapTargetView's TapTargetSequence. Started, it shows each
// target's title and description in turn, as a plain overlay over the activity's window (centred;
// the targets' look options are not drawn); a tap goes on to the next, and after the last one the
// overlay is gone.
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TapTargetSequence {

    private final Activity activity;
    private final List<TapTarget> targets = new ArrayList<>();
    private LinearLayout overlay;

    public TapTargetSequence(Activity activity) {
        this.activity = activity;
    }

    public TapTargetSequence targets(TapTarget... targets) {
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    /**
     * Calling start again restarts at the first target; the library ignores start while its
     * sequence runs.
     */
    public void start() {
        show(0);
    }

    private void show(final int index) {
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        if (overlay != null) {
            window.removeView(overlay);
            overlay = null;
        }
        if (index < targets.size()) {
            overlay = new LinearLayout(activity);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            overlay.setBackgroundColor(Color.argb(0xDD, 0x21, 0x21, 0x21));
            overlay.addView(text(targets.get(index).title, 22, Typeface.BOLD));
            overlay.addView(text(targets.get(index).description, 16, Typeface.NORMAL));
            // A tap anywhere on the overlay moves on; the library moves on only on a tap of the
            // target, with cancelable deciding what a tap elsewhere does.
            overlay.setOnClickListener(v -> show(index + 1));
            window.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private TextView text(CharSequence words, int sizeSp, int style) {
        TextView text = new TextView(activity);
        text.setText(words);
        text.setTextSize(sizeSp);
        text.setTypeface(null, style);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        return text;
    }
}
