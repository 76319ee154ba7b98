package com.mumu.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Stand-in for the mumu dialog library's MMAlertDialog: a two-button alert with a title and a
 * message; the left button is the negative one, the right button the positive one.
 */
public class MMAlertDialog {

    public static AlertDialog showDialog(Context context, String title, String content, String leftText, String rightText,
                                         boolean cancelable, DialogInterface.OnClickListener leftListener,
                                         DialogInterface.OnClickListener rightListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setNegativeButton(leftText, leftListener)
                .setPositiveButton(rightText, rightListener)
                .setCancelable(cancelable)
                .create();
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
        return dialog;
    }
}
