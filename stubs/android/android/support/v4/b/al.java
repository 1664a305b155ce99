// Stand-in for support 28.0.0 android.support.v4.app.NotificationCompat under its obfuscated name:
// holds its BigTextStyle (c_2).
package android.support.v4.b;

import android.support.v4.app.NotificationCompat;

public final class al {

    private al() {
    }

    /** NotificationCompat.BigTextStyle */
    public static class c_2 extends NotificationCompat.BigTextStyle {

        /** bigText */
        public c_2 a(CharSequence text) {
            bigText(text);
            return this;
        }
    }
}
