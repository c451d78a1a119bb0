package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-report service's Fabric entry point: starting the kits does nothing here,
 * since no report is sent anywhere.
 */
public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
