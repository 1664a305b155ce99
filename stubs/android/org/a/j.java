// Stand-in for jdeferred-core 1.2.6 org.jdeferred.Promise under its obfuscated name: the real
// interface, with default methods handing the obfuscated names on to the real ones.
package org.a;

import org.jdeferred.Promise;

public interface j<D, F, P> extends Promise<D, F, P> {

    /** done */
    default j<D, F, P> a(d_2<D> callback) {
        done(callback);
        return this;
    }

    /** fail */
    default j<D, F, P> a(f<F> callback) {
        fail(callback);
        return this;
    }

    /** progress */
    default j<D, F, P> a(h<P> callback) {
        progress(callback);
        return this;
    }

    /** always */
    default j<D, F, P> a(a_2<D, F> callback) {
        always(callback);
        return this;
    }

    /** then(DoneCallback), the same as done */
    default j<D, F, P> b(d_2<D> callback) {
        then(callback);
        return this;
    }

    /** then(DonePipe): the piped promise, handed on through a deferred of this kind */
    default <D_OUT, F_OUT, P_OUT> j<D_OUT, F_OUT, P_OUT> a(e_2<D, D_OUT, F_OUT, P_OUT> pipe) {
        final org.a.a.d_2<D_OUT, F_OUT, P_OUT> piped = new org.a.a.d_2<>();
        then(pipe).done(result -> piped.resolve(result))
                .fail(reject -> piped.reject(reject))
                .progress(progress -> piped.notify(progress));
        return piped;
    }

    /** isPending */
    default boolean a() {
        return isPending();
    }

    /** isRejected */
    default boolean b() {
        return isRejected();
    }

    /** isResolved */
    default boolean c() {
        return isResolved();
    }
}
