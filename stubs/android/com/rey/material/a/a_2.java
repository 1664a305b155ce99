// Stand-in for rey material 1.2.5 com.rey.material.app.DatePickerDialog under its obfuscated name.
// The dialog itself is made by the library (callers use the real type); this holds its Builder
// (a_3), which hands the obfuscated calls on to DatePickerDialog.Builder.
package com.rey.material.a;

import com.rey.material.app.DatePickerDialog;
import com.rey.material.app.DialogFragment;

public final class a_2 {

    private a_2() {
    }

    /** DatePickerDialog.Builder */
    public static class a_3 extends DatePickerDialog.Builder {

        /** date */
        public a_3 a(long date) {
            date(date);
            return this;
        }

        /** dateRange */
        public a_3 a(long minDate, long maxDate) {
            dateRange(minDate, maxDate);
            return this;
        }

        /** positiveAction */
        public a_3 a(CharSequence action) {
            positiveAction(action);
            return this;
        }

        /** negativeAction */
        public a_3 b(CharSequence action) {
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
