/*
 * Wraps an AlertDialog.Builder that collects the title and message or the custom view, plus both
 * buttons. Each show builds and shows a dialog from whatever the builder holds at that moment.
 * Every constructor goes through the private one, which installs the default buttons. Later setter
 * calls replace a button's label and listener on the same builder. show, showDialog and display
 * all do the same thing.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.telleza.R;

/**
 * A question with a positive and a negative button. Both buttons close the dialog; until a
 * listener or label is set, they read "OK" and "Cancel" and do nothing else.
 */
public class ActionDialog {

    private Context context;
    private AlertDialog.Builder builder;

    public ActionDialog(Context context, String title, String message) {
        this(context, new AlertDialog.Builder(context).setTitle(title).setMessage(message));
    }

    public ActionDialog(Context context, View content) {
        this(context, new AlertDialog.Builder(context).setView(content));
    }

    private ActionDialog(Context context, AlertDialog.Builder builder) {
        this.context = context;
        this.builder = builder;
        // These run before any caller setter, so anything the caller sets afterwards overrides
        // these defaults.
        setPositiveListener(null);
        setNegativeListener(null);
    }

    /**
     * Always resets the label to the ok string, so calling this after setPositiveButton discards a
     * custom label.
     */
    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        setPositiveButton(context.getString(R.string.ok), listener);
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        setNegativeButton(context.getString(R.string.cancel), listener);
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
    }

    public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
    }

    public void show() {
        // Each call builds a new dialog from the current builder state, so repeated calls show
        // separate dialogs.
        builder.show();
    }

    public void showDialog() {
        show();
    }

    public void display() {
        show();
    }
}
