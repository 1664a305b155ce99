// Stand-in for the NewRelic Android agent's com.newrelic.agent.android.NewRelic: no monitoring
// service can be reached here, so starting the agent and naming the user do nothing.
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {

    private NewRelic() {
    }

    public static NewRelic withApplicationToken(String token) {
        return new NewRelic();
    }

    public void start(Context context) {
    }

    public static boolean setUserId(String userId) {
        // Always true here, and nothing is sent anywhere.
        return true;
    }
}
