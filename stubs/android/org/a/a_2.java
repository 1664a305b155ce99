// Stand-in for jdeferred-core 1.2.6 org.jdeferred.AlwaysCallback under its obfuscated name. The
// state is the library's own Promise.State.
package org.a;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise;

public interface a_2<D, R> extends AlwaysCallback<D, R> {

    void a(Promise.State state, D resolved, R rejected);

    @Override
    default void onAlways(Promise.State state, D resolved, R rejected) {
        a(state, resolved, rejected);
    }
}
