// Stand-in for android-maps-utils 0.5 com.google.maps.android.ui.IconGenerator under its obfuscated
// name.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class b_2 extends IconGenerator {

    public b_2(Context context) {
        super(context);
    }

    /** setContentView */
    public void a(View contentView) {
        setContentView(contentView);
    }

    /** makeIcon */
    public Bitmap a() {
        return makeIcon();
    }
}
