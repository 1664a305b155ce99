// Stand-in for support 28.0.0 android.support.v4.content.ContextCompat under its obfuscated name.
package android.support.v4.content;

import android.content.Context;

public class a_2 extends ContextCompat {

    protected a_2() {
    }

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    /** getColor */
    public static int c(Context context, int id) {
        return getColor(context, id);
    }
}
