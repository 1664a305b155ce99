// Stand-in for rey material 1.2.5 com.rey.material.app.DialogFragment under its obfuscated name.
// a(Builder) makes a c_2 the way DialogFragment.newInstance makes a DialogFragment, so the
// builder's action callbacks get this fragment.
package com.rey.material.a;

import com.rey.material.app.DialogFragment;

public class c_2 extends DialogFragment {

    /** newInstance */
    public static c_2 a(DialogFragment.Builder builder) {
        c_2 fragment = new c_2();
        fragment.mBuilder = builder;
        return fragment;
    }
}
