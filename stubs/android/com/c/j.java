// Stand-in for an SDK's initialisation entry point under its obfuscated name (com.c.j), called on
// every screen's onCreate; its result is never read and its service can't be reached here, so it
// does nothing.
package com.c;

import android.content.Context;

public final class j {

    private j() {
    }

    /** SDK initialisation */
    public static void a(Context context) {
    }
}
