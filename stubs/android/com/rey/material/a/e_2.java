// Stand-in for rey material 1.2.5 com.rey.material.app.TimePickerDialog under its obfuscated name.
// The dialog itself is made by the library (callers use the real type); this holds its Builder
// (a_2), which hands the obfuscated calls on to TimePickerDialog.Builder.
package com.rey.material.a;

import com.rey.material.app.DialogFragment;
import com.rey.material.app.TimePickerDialog;

public final class e_2 {

    private e_2() {
    }

    /** TimePickerDialog.Builder */
    public static class a_2 extends TimePickerDialog.Builder {

        /** hour */
        public a_2 a(int hour) {
            hour(hour);
            return this;
        }

        /** minute */
        public a_2 b(int minute) {
            minute(minute);
            return this;
        }

        /** positiveAction */
        public a_2 a(CharSequence action) {
            positiveAction(action);
            return this;
        }

        /** negativeAction */
        public a_2 b(CharSequence action) {
            negativeAction(action);
            return this;
        }

        /** onPositiveActionClicked */
        public void a(c_2 fragment) {
            super.onPositiveActionClicked(fragment);
        }

        @Override
        public void onPositiveActionClicked(DialogFragment fragment) {
            a((c_2) fragment);
        }
    }
}
