// Stand-in for jdeferred-core 1.2.6 org.jdeferred.DoneCallback under its obfuscated name.
package org.a;

import org.jdeferred.DoneCallback;

public interface d_2<D> extends DoneCallback<D> {

    void a(D result);

    @Override
    default void onDone(D result) {
        a(result);
    }
}
