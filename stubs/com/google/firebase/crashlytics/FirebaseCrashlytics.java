package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the crash-reporting client (not served here): log lines go to the device log only
 * and nothing is sent anywhere.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i("CrashLog", message);
    }
}
