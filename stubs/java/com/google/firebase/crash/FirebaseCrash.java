package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting (a discontinued service that cannot be had here): the
 * report call writes the text to the Android log.
 */
public class FirebaseCrash {

    public static void log(String message) {
        Log.e("FirebaseCrash", message);
    }
}
