// Stand-in for support 28.0.0 android.support.v4.app.ActivityCompat under its obfuscated name.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.ActivityCompat;

public class a_2 extends ActivityCompat {

    protected a_2() {
    }

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        requestPermissions(activity, permissions, requestCode);
    }
}
