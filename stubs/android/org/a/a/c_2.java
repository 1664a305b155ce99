// Stand-in for jdeferred-core 1.2.6 org.jdeferred.impl.DefaultDeferredManager under its obfuscated
// name. a(promises) is when(promises), handed on through a deferred of the obfuscated kind; the
// results and reject are the library's own MultipleResults and OneReject.
package org.a.a;

import org.a.j;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.multiple.MasterProgress;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneReject;

public class c_2 extends DefaultDeferredManager {

    /** when(Promise...) */
    public j<MultipleResults, OneReject, MasterProgress> a(Promise... promises) {
        final d_2<MultipleResults, OneReject, MasterProgress> all = new d_2<>();
        when(promises).done(results -> all.resolve(results))
                .fail(reject -> all.reject(reject))
                .progress(progress -> all.notify(progress));
        return all;
    }
}
