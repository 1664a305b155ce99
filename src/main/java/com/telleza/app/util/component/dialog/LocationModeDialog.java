/*
 * Shows the modes supplied by LocationModeAdapter as an AlertDialog list, rebuilding the adapter
 * and the dialog on every show. The constructor's mode and flag are stored and handed to the
 * adapter each time. "Cancel" reports the stored mode, so a listener can apply the reported mode
 * in both cases and use the flag to tell a pick from a cancel. Both paths go through select, which
 * skips the call when no listener is set. Dismissing with back or a tap outside calls neither
 * handler.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.telleza.R;
import com.telleza.api.model.LocationMode;
import com.telleza.app.adapter.LocationModeAdapter;

/**
 * Lists the location modes with the current one highlighted; defaultModes picks the rows'
 * descriptions. Tapping a mode reports it with true; "Cancel" reports the current mode with false.
 */
public class LocationModeDialog {

    public interface OnLocationModeSelectedListener {
        void onLocationModeSelected(boolean ok, LocationMode locationMode);
    }

    private Context context;
    private LocationMode locationMode;
    /**
     * Passed unchanged to the adapter; nothing in this class reads it otherwise.
     */
    private boolean defaultModes;
    private OnLocationModeSelectedListener listener;

    public LocationModeDialog(Context context, LocationMode locationMode, boolean defaultModes) {
        this.context = context;
        this.locationMode = locationMode;
        this.defaultModes = defaultModes;
    }

    public void setListener(OnLocationModeSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Final so the click handler can map the tapped row position to its mode through getItem.
        final LocationModeAdapter adapter = new LocationModeAdapter(context, locationMode, defaultModes);
        new AlertDialog.Builder(context)
                .setTitle(R.string.util_dialog_location_mode_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped row's position in the adapter; tapping a list row
                        // also closes the dialog.
                        select(true, adapter.getItem(which));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the mode given at construction, so a cancel leaves the caller's
                        // state as it was.
                        select(false, locationMode);
                    }
                })
                .show();
    }

    private void select(boolean ok, LocationMode selectedMode) {
        if (listener != null) {
            listener.onLocationModeSelected(ok, selectedMode);
        }
    }
}
