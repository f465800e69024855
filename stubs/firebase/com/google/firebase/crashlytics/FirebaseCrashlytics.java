/*
 * Stand-in for Firebase Crashlytics, which is not served here: it keeps the two calls the app
 * makes and writes each recorded exception to the log instead of reporting it.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void recordException(Throwable throwable) {
        Log.e("FirebaseCrashlytics", "Recorded exception", throwable);
    }
}
