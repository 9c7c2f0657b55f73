// Stand-in for the shrunk support-library AlertDialog (android.support.v7.app.d_2) and its Builder (a_2), handing on to android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class d_2 {

    private final AlertDialog dialog;

    d_2(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class a_2 {

        private final AlertDialog.Builder builder;

        public a_2(Context context) {
            // Wraps the framework AlertDialog.Builder, so the dialog is a plain framework dialog
            // rather than the support library's AppCompat-styled AlertDialog.
            builder = new AlertDialog.Builder(context);
        }

        /** setCancelable */
        public a_2 a(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        /** setMessage */
        public a_2 b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setPositiveButton */
        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /** setNegativeButton */
        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        /** create */
        public d_2 b() {
            return new d_2(builder.create());
        }
    }
}
