package com.telleza.api.task;

import com.telleza.api.exception.APIException;

import org.a.a.d_2;
import org.a.h;
import org.a.j;

/**
 * Promise implementation to perform an API task.
 *
 * @param <D> Type of data returned when task is resolved.
 */
@SuppressWarnings("unchecked")
public class ApiPromise<D> extends d_2 {

    // rejections always carry an APIException
    @Override
    public org.a.b_2 b(Object error) {
        // Any error that is not an APIException fails here with a ClassCastException, so every
        // rejection goes through rejectWithError.
        return rejectWithError((APIException) error);
    }

    // notify the current state once super has handled the call
    @Override
    public j a(h request) {
        j<D, APIException, TaskState> promise = super.a(request);
        if (a()) {
            e(TaskState.PENDING);

        } else if (c() || b()) {
            e(TaskState.PROCESSED);
        }
        return promise;
    }

    // change promise state when resolve
    @Override
    public org.a.b_2 a(Object result) {
        try {
            // RESOLVED is sent before super resolves, and the finally block sends PROCESSED even
            // if super throws.
            e(TaskState.RESOLVED);
            return super.a((D) result);
        } finally {
            e(TaskState.PROCESSED);
        }
    }

    /**
     * Change promise state when rejecting with an error.
     *
     * @param result Error
     * @return This promise
     * @see d_2#b(Object)
     */
    public org.a.b_2<D, APIException, TaskState> rejectWithError(APIException result) {
        try {
            // Same order as resolving: REJECTED first, then PROCESSED from the finally block even
            // if super throws.
            e(TaskState.REJECTED);
            return super.b(result);

        } finally {
            e(TaskState.PROCESSED);
        }
    }
}
