/*
 * Builds a fresh AlertDialog on every show, with two masked text fields stacked by
 * EditDialog.createContent. The listener field is read when "OK" is tapped, not when the dialog is
 * built, so it may be set or replaced after show. The fields' texts are passed untrimmed and
 * unchecked, so empty strings can reach the listener. "Cancel" has a null listener, which only
 * closes the dialog.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

import com.telleza.R;

/**
 * Asks for the current and the new password. Only "OK" reports them to the listener.
 */
public class ChangePasswordDialog {

    public interface PasswordChangeListener {
        void onPasswordChanged(String currentPassword, String newPassword);
    }

    private Context context;
    private String title;
    private PasswordChangeListener listener;

    public ChangePasswordDialog(Context context, String title) {
        this.context = context;
        this.title = title;
    }

    public void setListener(PasswordChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        // New inputs are created on each show, so a reopened dialog starts with empty fields.
        final EditText currentPasswordInput = createPasswordInput(R.string.util_dialog_current_password);
        final EditText newPasswordInput = createPasswordInput(R.string.util_dialog_new_password);
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(EditDialog.createContent(context, currentPasswordInput, newPasswordInput))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, "OK" only closes the dialog.
                        if (listener != null) {
                            listener.onPasswordChanged(currentPasswordInput.getText().toString(), newPasswordInput.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private EditText createPasswordInput(int hintRes) {
        EditText input = new EditText(context);
        // The password variation masks the typed characters and needs the text class to take
        // effect.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(hintRes);
        return input;
    }
}
