package com.telleza.api.task;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telleza.api.client.request.ApiRequest;
import com.telleza.api.exception.APIException;

/**
 * ApiPromise implementation to perform an Request.
 *
 * @param <D> Type of data returned when task is resolved.
 */
public class RequestPromise<D> extends ApiPromise<D> {

    /**
     * Request to execute
     */
    private ApiRequest request;

    /**
     * Create and execute a promise for given request.
     *
     * @param request Request to execute
     */
    public RequestPromise(ApiRequest<?> request) {
        // The request runs from the constructor, so creating a RequestPromise sends it at once;
        // there is no separate start call.
        this.request = request;

        // execute task on creation
        execute();
    }

    /**
     * Execute the associated request.
     */
    @SuppressWarnings("unchecked")
    private void execute() {

        Response.Listener<D> listener = new Response.Listener<D>() {
            @Override
            public void onResponse(D response) {
                // A successful response resolves this promise, which sends RESOLVED and then
                // PROCESSED.
                RequestPromise.this.resolve(response);
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // parse request api exception
                APIException apie;
                try {
                    if (error instanceof ServerError) {
                        // The body bytes are decoded with the platform default charset before
                        // being parsed as JSON.
                        String resp_body = new String(((ServerError) error).networkResponse.data);
                        apie = APIException.fromJson(resp_body);

                    } else {
                        // If the error matches none of the types checked below, only the message
                        // is set and the key stays unset.
                        apie = new APIException();
                        apie.setError(error.getMessage());

                        // set client request error to be able to process it
                        if (error instanceof AuthFailureError) {
                            // The X-Telleza key in the response headers marks an authentication error; without
                            // it the error counts as having no access.
                            if (error.networkResponse.headers.containsKey("X-Telleza")) {
                                apie.setKey("authentication.error");
                            } else {
                                apie.setKey("internet.noAccess");
                            }
                        } else if (error instanceof ParseError) {
                            apie.setKey("unknown.error");

                        } else if (error instanceof NoConnectionError) {
                            apie.setKey("internet.noConnection");

                        } else if (error instanceof TimeoutError) {
                            apie.setKey("timeout.error");

                        } else if (error instanceof NetworkError) {
                            apie.setKey("network.error");
                        }
                    }
                } catch (Exception e) {
                    // Any failure while building the exception, such as a body that does not
                    // parse, yields a bare unknown.error with no message.
                    apie = new APIException();
                    apie.setKey("unknown.error");
                }

                // reject the promise with the api exception
                rejectWithError(apie);
            }
        };

        // set request listeners
        request.setListener(listener);
        request.setErrorListener(errorListener);

        // execute the request
        request.execute();
    }
}
