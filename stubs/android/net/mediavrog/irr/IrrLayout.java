// Stand-in for the rating-request library's net.mediavrog.irr.IrrLayout (not served by any
// registry): the layout that asks the user to rate the app. It stays hidden until its rule engine
// (c_2) shows it; then it shows a plain request of its own, a line of text with a rate and a
// feedback button. Either choice hides it again.
package net.mediavrog.irr;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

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
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));

        LinearLayout request = new LinearLayout(context);
        request.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText("Do you like the app? Rate it, or tell us what to make better.");
        text.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        request.addView(text);
        LinearLayout buttons = new LinearLayout(context);
        buttons.addView(button("Rate", true));
        buttons.addView(button("Feedback", false));
        request.addView(buttons);
        addView(request);
    }

    private Button button(String word, final boolean rate) {
        Button button = new Button(getContext());
        button.setText(word);
        button.setOnClickListener(v -> {
            setVisibility(GONE);
            if (onUserActionListener == null) {
                return;
            }
            if (rate) {
                onUserActionListener.rate(getContext());
            } else {
                onUserActionListener.a(getContext());
            }
        });
        return button;
    }

    public c_2 getRuleEngine() {
        return ruleEngine;
    }

    public void setOnUserActionListener(b_2 listener) {
        onUserActionListener = listener;
    }
}
