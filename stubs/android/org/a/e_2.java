// Stand-in for jdeferred-core 1.2.6 org.jdeferred.DonePipe under its obfuscated name.
package org.a;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

public interface e_2<D, D_OUT, F_OUT, P_OUT> extends DonePipe<D, D_OUT, F_OUT, P_OUT> {

    j<D_OUT, F_OUT, P_OUT> a(D result);

    @Override
    default Promise<D_OUT, F_OUT, P_OUT> pipeDone(D result) {
        return a(result);
    }
}
