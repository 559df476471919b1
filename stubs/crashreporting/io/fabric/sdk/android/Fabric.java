package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the crash-reporting service's entry point, which no package registry serves: it
 * starts no kit and sends nothing.
 */
public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
