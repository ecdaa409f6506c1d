package syrono.com.abframe.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * ctx must be an Activity with an AppCompat theme, as the androidx AlertDialog requires; each call
 * shows a dialog at once.
 */
public class DialogHelper {

    /**
     * A dialog with one button; listener may be null (the button then just closes it).
     */
    public static void Alert(Context ctx, String title, String msg, String button, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg).setPositiveButton(button, listener).show();
    }

    public static void alert(Context ctx, String msg) {
        // The null listener means "OK" only closes the dialog.
        new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("OK", null).show();
    }
}
