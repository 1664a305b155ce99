// Stand-in for jdeferred-core 1.2.6 org.jdeferred.ProgressCallback under its obfuscated name.
package org.a;

import org.jdeferred.ProgressCallback;

public interface h<P> extends ProgressCallback<P> {

    void a(P progress);

    @Override
    default void onProgress(P progress) {
        a(progress);
    }
}
