// Stand-in for sticky-headers-recyclerview 0.4.3 com.timehop.stickyheadersrecyclerview
// .StickyRecyclerHeadersDecoration under its obfuscated name.
package com.e.a;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

public class c_2 extends StickyRecyclerHeadersDecoration {

    public c_2(StickyRecyclerHeadersAdapter adapter) {
        super(adapter);
    }

    /** invalidateHeaders */
    public void a() {
        invalidateHeaders();
    }
}
