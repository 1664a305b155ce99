package com.telleza.api.client;

import android.content.Context;

import com.a.b.a.i;
import com.a.b.l;
import com.a.b.m;

public class RequestQueueHolder {
    private static RequestQueueHolder instance;
    private static Context appContext;
    private m queue;


    /**
     * init must run first. Otherwise the first getInstance throws and nothing is cached, so a
     * later call tries again.
     */
    private RequestQueueHolder() {
        if (appContext == null) {
            throw new RuntimeException("You need to initialize the context before getting a queue instance");
        }
        queue = i.a(appContext);
    }

    /**
     * Only the context present when the first instance is built is used. Later init calls do not
     * change the queue.
     */
    public static void init(Context context) {
        appContext = context;
    }

    public static RequestQueueHolder getInstance() {
        if (instance == null) {
            synchronized (RequestQueueHolder.class) {
                if (instance == null) {
                    instance = new RequestQueueHolder();
                }
            }
        }
        return instance;
    }

    public void add(l<?> request) {
        queue.a(request);
    }

    public void add(Object request) {
        queue.a(request);
    }
}
