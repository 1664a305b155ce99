// Stand-in for TapTargetView's TapTargetSequence under its obfuscated name. This stand-in draws no
// overlays: started, the sequence has nothing to show and is over at once.
package com.d.a;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class d_2 {

    private final Activity activity;
    private final List<c_2> targets = new ArrayList<>();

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
    }
}
