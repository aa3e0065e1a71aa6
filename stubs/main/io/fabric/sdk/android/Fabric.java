/*
 * Stands in for Fabric, the crash-reporting service's set-up: the stand-in Crashlytics hands
 * straight to android.util.Log, so there is no service to start.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics... kits) {
    }
}
