/*
 * Runnable that holds an activity and a message and shows them as a short toast when run, for
 * posting through runOnUiThread. Exceptions thrown while creating or showing the toast are caught
 * and not rethrown.
 */
package com.telvero.tcs1s;

import android.widget.Toast;

public class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final String message;

    public ToastRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        try {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }catch(Exception ex){
            ex.getMessage();
        }
    }
}
