/*
 * Shows one tour page. It inflates the tour layout and fills its title and description text views
 * from the "TITLE" and "DESCRIPTION" string arguments, so the arguments bundle must be set before
 * the view is created.
 */
package com.telleza.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telleza.R;

public class TourFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tour, container, false);

        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);

        title.setText((String) getArguments().get("TITLE"));
        description.setText((String) getArguments().get("DESCRIPTION"));

        return view;
    }
}
