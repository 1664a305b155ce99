/*
 * Adapts EditDialog to a phone-specific listener. It wraps the caller's listener in an
 * OnValueSubmitListener that forwards the ok flag and the trimmed text unchanged. show only
 * delegates, so one wrapped EditDialog backs every show.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;

/**
 * Edits a phone number with the phone keyboard; an EditDialog of type "PHONE".
 */
public class EditPhoneDialog {

    public interface OnPhoneSubmitListener {
        void onPhoneSubmitted(boolean submitted, String phone);
    }

    private EditDialog dialog;

    public EditPhoneDialog(Context context, String title, String phone) {
        dialog = new EditDialog(context, title, phone, "PHONE");
    }

    public void setListener(final OnPhoneSubmitListener listener) {
        dialog.setListener(new EditDialog.OnValueSubmitListener() {
            @Override
            public void onSubmit(boolean ok, String value) {
                listener.onPhoneSubmitted(ok, value);
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
