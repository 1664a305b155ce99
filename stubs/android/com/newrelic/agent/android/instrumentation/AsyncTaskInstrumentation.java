// Stand-in for the NewRelic Android agent's
// com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation: runs the task as
// task.execute(params) would, with nothing traced.
package com.newrelic.agent.android.instrumentation;

import android.os.AsyncTask;

public final class AsyncTaskInstrumentation {

    private AsyncTaskInstrumentation() {
    }

    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> execute(AsyncTask<Params, Progress, Result> task, Params... params) {
        return task.execute(params);
    }
}
