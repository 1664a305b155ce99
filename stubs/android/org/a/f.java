// Stand-in for jdeferred-core 1.2.6 org.jdeferred.FailCallback under its obfuscated name.
package org.a;

import org.jdeferred.FailCallback;

public interface f<F> extends FailCallback<F> {

    void a(F result);

    @Override
    default void onFail(F result) {
        a(result);
    }
}
