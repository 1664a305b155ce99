/*
 * Keeps the builder for configuration and remembers the last dialog it built. Settings made before
 * show go through the builder, and a dismiss listener set afterwards also reaches the dialog
 * already on screen.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.telleza.R;

/**
 * A message with a single "OK" button that closes it.
 */
public class MessageDialog {

    private AlertDialog.Builder builder;
    /**
     * Null until the first show. Each later show replaces it, so only the latest dialog gets a
     * late dismiss listener.
     */
    private AlertDialog dialog;

    public MessageDialog(Context context, String title, String message) {
        builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null);
    }

    /**
     * Only affects dialogs built by later show calls.
     */
    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    /**
     * May be set before or after show.
     */
    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        builder.setOnDismissListener(listener);
        if (dialog != null) {
            dialog.setOnDismissListener(listener);
        }
    }

    public void show() {
        dialog = builder.show();
    }

    public void display() {
        show();
    }
}
