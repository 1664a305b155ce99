// Stand-in for an SDK's app-event logger under its obfuscated name (com.c.a.a_2), called on every
// screen's onCreate; its result is never read and its service can't be reached here, so it does
// nothing.
package com.c.a;

import android.content.Context;

public final class a_2 {

    private a_2() {
    }

    /** app activation */
    public static void a(Context context) {
    }
}
