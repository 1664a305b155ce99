// Stand-in for support 28.0.0 android.support.v7.app.AlertDialog under its obfuscated name; its
// Builder a_2 hands the obfuscated calls on to the real AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class d_2 extends AlertDialog {

    protected d_2(Context context) {
        super(context);
    }

    /** AlertDialog.Builder */
    public static class a_2 extends AlertDialog.Builder {

        public a_2(Context context) {
            super(context);
        }

        /** setView */
        public a_2 b(View view) {
            setView(view);
            return this;
        }

        /** setTitle */
        public a_2 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        /** setNegativeButton */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            setNegativeButton(textId, listener);
            return this;
        }

        /** show */
        public AlertDialog c() {
            return show();
        }
    }
}
