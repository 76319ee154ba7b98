/*
 * Keeps one static MMLoading dialog. showLoading dismisses any earlier dialog and shows a new one
 * with the given message and cancelling turned off, and hideLoading dismisses the dialog if it is
 * showing.
 */
package com.teldebex.yyzdwristband.utils;

import android.content.Context;

import com.mumu.dialog.MMLoading;

public class LoadingUtil {

    private static MMLoading mmLoading;

    public static void showLoading(Context context,String msg)
    {
        if(mmLoading == null){
            mmLoading = new MMLoading.Builder(context)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setCancelOutside(false)
                    .create();
        }else{
            // The old dialog is dismissed before its reference is replaced; otherwise it would
            // stay on screen with nothing left to dismiss it.
            mmLoading.dismiss();
            mmLoading = new MMLoading.Builder(context)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setCancelOutside(false)
                    .create();
        }

        mmLoading.show();
    }



    public static void hideLoading()
    {
        if(mmLoading != null && mmLoading.isShowing()){
            mmLoading.dismiss();
        }
    }
}
