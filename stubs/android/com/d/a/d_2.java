// Stand-in for TapTargetView's TapTargetSequence under its obfuscated name. Started, it shows each
// target's title and description in turn, as a plain overlay over the activity's window (centred;
// the targets' look options are not drawn); a tap goes on to the next, and after the last one the
// overlay is gone.
package com.d.a;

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

public class d_2 {

    private final Activity activity;
    private final List<c_2> targets = new ArrayList<>();
    private LinearLayout overlay;

    public d_2(Activity activity) {
        this.activity = activity;
    }

    /** targets */
    public d_2 a(c_2... targets) {
        this.targets.addAll(Arrays.asList(targets));
        return this;
    }

    /** start */
    public void a() {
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
