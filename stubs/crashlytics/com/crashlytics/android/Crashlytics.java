package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service's Crashlytics kit, which no reachable registry serves.
 * Only the members the app calls: log lines go on to android.util.Log so they show in a run; the
 * user fields are sent nowhere.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
