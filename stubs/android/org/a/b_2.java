// Stand-in for jdeferred-core 1.2.6 org.jdeferred.Deferred under its obfuscated name.
package org.a;

import org.jdeferred.Deferred;

public interface b_2<D, F, P> extends Deferred<D, F, P>, j<D, F, P> {
}
