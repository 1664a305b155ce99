/*
 * Holds a single process-wide Volley request queue, which ApiRequest.execute hands each finished
 * request to. init must store a Context before the first getInstance call, because the constructor
 * builds the queue from that Context and throws otherwise. Once the queue exists, later init calls
 * do not change it.
 */
package com.telleza.api.client;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestQueueHolder {
    private static volatile RequestQueueHolder instance;
    private static Context appContext;
    private RequestQueue queue;


    private RequestQueueHolder() {
        if (appContext == null) {
            throw new RuntimeException("You need to initialize the context before getting a queue instance");
        }
        queue = Volley.newRequestQueue(appContext);
    }

    public static void init(Context context) {
        appContext = context;
    }

    public static RequestQueueHolder getInstance() {
        // This is double-checked locking: the volatile field lets the unlocked first check see a
        // fully built holder, and the second check stops two threads from both building one.
        if (instance == null) {
            synchronized (RequestQueueHolder.class) {
                if (instance == null) {
                    instance = new RequestQueueHolder();
                }
            }
        }
        return instance;
    }

    public void add(Request<?> request) {
        queue.add(request);
    }

    public void cancel(Object tag) {
        queue.cancelAll(tag);
    }
}
