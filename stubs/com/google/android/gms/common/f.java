// Stand-in for Play services' GooglePlayServicesUtil (shrunk name): availability check and its error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class f {
    public static int a(Context context) {
        return c_2.a().a(context);
    }

    /** A dialog telling the user the services can't be used, or null when there is nothing to show. */
    public static Dialog a(int errorCode, Activity activity, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == c_2.SUCCESS) {
            return null;
        }
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services: " + c_2.a().b(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
