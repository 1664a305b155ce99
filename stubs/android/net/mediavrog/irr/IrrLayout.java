// Stand-in for the rating-request library's net.mediavrog.irr.IrrLayout (not served by any
// registry): the layout that asks the user to rate the app. This stand-in draws no request of its
// own; it stays hidden until its rule engine (c_2) shows it.
package net.mediavrog.irr;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class IrrLayout extends FrameLayout {

    private final c_2 ruleEngine;
    private b_2 onUserActionListener;

    public IrrLayout(Context context) {
        this(context, null);
    }

    public IrrLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ruleEngine = new c_2(this);
        setVisibility(GONE);
    }

    public c_2 getRuleEngine() {
        return ruleEngine;
    }

    public void setOnUserActionListener(b_2 listener) {
        onUserActionListener = listener;
    }
}
