// Stand-in for support 28.0.0 android.support.v4.graphics.drawable.DrawableCompat under its
// obfuscated name (DrawableCompat can't be extended: private constructor).
package android.support.v4.c.a;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

public final class a_2 {

    private a_2() {
    }

    /** wrap */
    public static Drawable f(Drawable drawable) {
        return DrawableCompat.wrap(drawable);
    }

    /** setTint */
    public static void a(Drawable drawable, int tint) {
        DrawableCompat.setTint(drawable, tint);
    }
}
