package com.telleza.api.task;

import com.telleza.api.exception.APIException;

import org.jdeferred.Deferred;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Promise implementation to perform an API task.
 *
 * @param <D> Type of data returned when task is resolved.
 */
public class ApiPromise<D> extends DeferredObject<D, APIException, TaskState> {

    // rejections always carry an APIException
    @Override
    public Deferred<D, APIException, TaskState> reject(APIException error) {
        // Every rejection goes through rejectWithError.
        return rejectWithError(error);
    }

    // notify the current state once super has handled the call
    @Override
    public Promise<D, APIException, TaskState> progress(ProgressCallback<TaskState> request) {
        Promise<D, APIException, TaskState> promise = super.progress(request);
        if (isPending()) {
            triggerProgress(TaskState.PENDING);

        } else if (isResolved() || isRejected()) {
            triggerProgress(TaskState.PROCESSED);
        }
        return promise;
    }

    // change promise state when resolve
    @Override
    public Deferred<D, APIException, TaskState> resolve(D result) {
        try {
            // RESOLVED is sent before super resolves, and the finally block sends PROCESSED even
            // if super throws.
            triggerProgress(TaskState.RESOLVED);
            return super.resolve(result);
        } finally {
            triggerProgress(TaskState.PROCESSED);
        }
    }

    /**
     * Change promise state when rejecting with an error.
     *
     * @param result Error
     * @return This promise
     * @see DeferredObject#reject(Object)
     */
    public Deferred<D, APIException, TaskState> rejectWithError(APIException result) {
        try {
            // Same order as resolving: REJECTED first, then PROCESSED from the finally block even
            // if super throws.
            triggerProgress(TaskState.REJECTED);
            return super.reject(result);

        } finally {
            triggerProgress(TaskState.PROCESSED);
        }
    }
}
