/*
 * The constructor creates the single EditText, preloads it with the given value and puts the
 * cursor at its end. show wraps that field in a new AlertDialog. Both buttons go through submit,
 * which reads the field at click time and passes the button's flag to the listener. createContent
 * is package-private and is also used by ChangePasswordDialog to lay out its fields. Dismissing
 * with back or a tap outside fires neither button handler, so the listener is not called then.
 */
package com.telleza.app.util.component.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telleza.R;
import com.telleza.app.util.AppUtils;

/**
 * Edits one text value. type "PHONE", "EMAIL" or "NAME" picks the keyboard. The listener gets the
 * trimmed text and whether "OK" (true) or "Cancel" (false) closed the dialog.
 */
public class EditDialog {

    public interface OnValueSubmitListener {
        void onSubmit(boolean ok, String value);
    }

    private Context context;
    private String title;
    private EditText input;
    private OnValueSubmitListener listener;

    public EditDialog(Context context, String title, String value, String type) {
        this.context = context;
        this.title = title;
        input = new EditText(context);
        // Any type other than "PHONE" or "EMAIL", including null, falls through to the name
        // keyboard, which capitalises each word.
        if ("PHONE".equals(type)) {
            input.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if ("EMAIL".equals(type)) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        }
        input.setText(value);
        // Places the cursor after the preloaded text so typing appends rather than inserts at the
        // start.
        input.setSelection(input.length());
    }

    public void setListener(OnValueSubmitListener listener) {
        this.listener = listener;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(createContent(context, input))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submit(false);
                    }
                })
                .show();
    }

    private void submit(boolean ok) {
        if (listener != null) {
            // Trimmed at submit time, so "  abc  " arrives as "abc". With no listener set, both
            // buttons only close the dialog.
            listener.onSubmit(ok, input.getText().toString().trim());
        }
    }

    /**
     * Stacks the fields with the dialog's side margins.
     */
    static View createContent(Context context, View... fields) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = AppUtils.dpToPx(20);
        // Side padding is the full value, the top gets half and the bottom none. The halving uses
        // integer division, so an odd pixel value rounds down; for example, 55 gives 27.
        content.setPadding(padding, padding / 2, padding, 0);
        for (View field : fields) {
            // Fields are added in argument order, top to bottom, with their own layout params.
            content.addView(field);
        }
        return content;
    }
}
