/*
 * Shows one toast at a time on the main thread. s and l post to a Handler on the main Looper when
 * called from another thread, and showToast cancels the toast it still holds before making a new
 * one from the application context.
 */
package com.wellavia.wnl.utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellavia.wnl.GApplication;

public class ToastUtil {

    private static final Looper sMainLooper = Looper.getMainLooper();
    private static final Handler sMainHandler = new Handler(sMainLooper);
    /**
     * Holds the last toast shown so the next call can cancel it; it is written only inside
     * showToast.
     */
    private static volatile Toast sToast = null;

    public static void s(String str) {
        if(Thread.currentThread() == sMainLooper.getThread()) {
            showToast(str, Toast.LENGTH_SHORT);
        } else {
            sMainHandler.post(() -> showToast(str, Toast.LENGTH_SHORT));
        }
    }

    public static void l(String str) {
        if(Thread.currentThread() == sMainLooper.getThread()) {
            showToast(str, Toast.LENGTH_LONG);
        } else {
            sMainHandler.post(() -> showToast(str, Toast.LENGTH_LONG));
        }
    }

    private static void showToast(String str, int duration) {
        if(sToast != null) {
            sToast.cancel();
            sToast = null;
        }
        sToast = Toast.makeText(GApplication.Companion.getMApplication(), str, duration);
        sToast.show();
    }
}
