/*
 * Makes a fragment build its view once: the first onCreateView call hands off to the subclass's
 * createView, and each later call returns that same stored view instead of building another.
 */
package com.telleza.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class CachedViewFragment extends Fragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = createView(inflater, container, savedInstanceState);
        }

        return view;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
