/*
 * Builds non-cancelable alert dialogs with a single positive action, and keeps the most recent one
 * in a static field so dismissDialog can close it later.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    /**
     * Holds only the most recently created dialog. Creating a new one replaces the reference
     * without dismissing the old dialog.
     */
    public static Dialog dialog;

    public static Dialog createDialog(Context context, String title, String message, String action, DialogInterface.OnClickListener listener,int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // An icon value of 1 means no icon is set.
        if(icon != 1){
            builder.setIcon(icon);
        }
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(action, listener);
        builder.setNeutralButton(null, null);
        // The dialog cannot be canceled, so it closes only through the action button or
        // dismissDialog.
        builder.setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            // Cleared only after a dismissal. A dialog that is not showing keeps its reference.
            dialog = null;
        }
    }
}
