/*
 * Keeps the auth token in the default shared preferences under the key "token", and
 * ApiRequest.execute reads it for the X-Token header.
 */
package com.telleza.api.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class TokenStore {
    private static TokenStore instance;

    private SharedPreferences prefs;

    private TokenStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static TokenStore getInstance(Context context) {
        // Only the Context from the first call is used; later calls return the same store whatever
        // they pass.
        if (instance == null) {
            instance = new TokenStore(context);
        }

        return instance;
    }

    public void setToken(String token) {
        // Null removes the key, so getToken then returns null and no X-Token header is sent.
        if (token != null) {
            prefs.edit().putString("token", token).apply();
        } else {
            prefs.edit().remove("token").apply();
        }
    }

    public String getToken() {
        return prefs.getString("token", null);
    }
}
