// Stand-in for jdeferred-core 1.2.6 org.jdeferred.impl.DeferredObject under its obfuscated name.
// The obfuscated resolve/reject/progress members are the ones subclasses override, so the real
// names hand on to them: an override of a(D), b(F) or a(h) sees the call under either name.
package org.a.a;

import org.a.b_2;
import org.a.h;
import org.a.j;
import org.jdeferred.Deferred;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

public class d_2<D, F, P> extends DeferredObject<D, F, P> implements b_2<D, F, P> {

    /** resolve */
    public b_2<D, F, P> a(D resolve) {
        super.resolve(resolve);
        return this;
    }

    /** reject */
    public b_2<D, F, P> b(F reject) {
        super.reject(reject);
        return this;
    }

    /** progress(ProgressCallback) */
    @Override
    public j<D, F, P> a(h<P> callback) {
        super.progress(callback);
        return this;
    }

    /** triggerProgress: unlike notify, it reaches the callbacks after the promise is settled too. */
    protected void e(P progress) {
        triggerProgress(progress);
    }

    @Override
    public Deferred<D, F, P> resolve(D resolve) {
        return a(resolve);
    }

    @Override
    public Deferred<D, F, P> reject(F reject) {
        return b(reject);
    }

    @Override
    public Promise<D, F, P> progress(ProgressCallback<P> callback) {
        h<P> progress = callback instanceof h ? (h<P>) callback : callback::onProgress;
        return a(progress);
    }
}
