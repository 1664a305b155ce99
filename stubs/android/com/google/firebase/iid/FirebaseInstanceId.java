// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: the push token of this app
// instance, made locally (no Firebase service can be reached here) and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    /**
     * A random UUID, made anew in each process and never null, unlike a Firebase-issued token.
     */
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
