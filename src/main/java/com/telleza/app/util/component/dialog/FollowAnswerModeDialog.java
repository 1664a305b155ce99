/*
 * Shows the modes supplied by FollowAnswerModeAdapter as an AlertDialog list, rebuilding the
 * adapter and the dialog on every show. The adapter gets the current mode, and "Cancel" reports
 * that same stored mode. A listener can therefore apply the reported mode in both cases and use
 * the flag only to tell a pick from a cancel. Both paths go through select, which skips the call
 * when no listener is set.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.telleza.R;
import com.telleza.app.adapter.FollowAnswerModeAdapter;
import com.telleza.app.model.ConsentMode;

/**
 * Lists the follow answer modes with the current one highlighted. Tapping a mode reports it with
 * true; "Cancel" reports the current mode with false.
 */
public class FollowAnswerModeDialog {

    public interface OnModeSelectedListener {
        void onModeSelected(boolean ok, ConsentMode mode);
    }

    private Context context;
    private ConsentMode mode;
    private OnModeSelectedListener listener;

    public FollowAnswerModeDialog(Context context, ConsentMode mode) {
        this.context = context;
        this.mode = mode;
    }

    public void setListener(OnModeSelectedListener listener) {
        this.listener = listener;
    }

    public void show() {
        // Final so the click handler can map the tapped row position to its mode through getItem.
        final FollowAnswerModeAdapter adapter = new FollowAnswerModeAdapter(context, mode);
        new AlertDialog.Builder(context)
                .setTitle(R.string.util_dialog_follow_answer_mode_title)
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
                        // Reports the mode given at construction, not anything highlighted since,
                        // so the caller's state is unchanged by a cancel.
                        select(false, mode);
                    }
                })
                .show();
    }

    private void select(boolean ok, ConsentMode selectedMode) {
        if (listener != null) {
            listener.onModeSelected(ok, selectedMode);
        }
    }
}
