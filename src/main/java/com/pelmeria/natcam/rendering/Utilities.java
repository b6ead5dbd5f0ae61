/*
 * Static helpers send plugin messages to the Android log, all under the "Unity" tag with a fixed
 * prefix per level.
 */
package com.pelmeria.natcam.rendering;

import android.util.Log;

/**
 * NatCamRendering Utilities
 */

public final class Utilities {

    /**
     * Shared global switch; while it is false, logVerbose drops its message entirely.
     */
    public static boolean verboseMode = false;

    public static void log(String log) {
        Log.d("Unity", "NatCam Rendering: " + log);
    }

    public static void logVerbose(String log) {
        if (verboseMode)
            Log.i("Unity", "NatCam Rendering Logging: " + log);
    }

    public static void logError(String log) {
        Log.e("Unity", "NatCam Rendering Error: " + log);
    }
}
