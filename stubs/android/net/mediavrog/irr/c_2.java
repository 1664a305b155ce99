// Stand-in for the rating-request library's default rule engine under its obfuscated name. Its
// rule: the request is shown once per installation.
package net.mediavrog.irr;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

public class c_2 {

    private static final String PREFERENCES = "irr";
    private static final String SHOWN = "shown";

    private final IrrLayout layout;

    c_2(IrrLayout layout) {
        this.layout = layout;
    }

    /** app-start tracking: the show-once rule needs no count of starts. */
    public static void a(Context context) {
    }

    /** true when there is nothing to show: the request was shown before. */
    public boolean d() {
        return preferences().getBoolean(SHOWN, false);
    }

    /** evaluates the rule and shows the request if it passes */
    public void b() {
        if (!d()) {
            preferences().edit().putBoolean(SHOWN, true).apply();
            layout.setVisibility(View.VISIBLE);
        }
    }

    private SharedPreferences preferences() {
        return layout.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
