package com.telleza.api.service;

import android.content.Context;

import com.telleza.api.client.request.ApiEndpoint;

/**
 * Base service of all other services.<br>
 * Services query API using a list of requests.
 * Each request returns a promise which give results details.
 */
class BaseService {

    /**
     * Api endpoint
     */
    private ApiEndpoint client;

    /**
     * Initialize service with given context.
     *
     * @param context Android context
     * @param path    Endpoint base path
     */
    BaseService(Context context, String path) {
        // Each service owns one endpoint, bound here to its base path such as "/circles"; no
        // setter exists, so it stays fixed.
        client = new ApiEndpoint(context, path);
    }

    /**
     * Get client for API queries.
     *
     * @return Api client
     */
    ApiEndpoint getClient() {
        // Every call returns the same endpoint instance.
        return client;
    }
}
