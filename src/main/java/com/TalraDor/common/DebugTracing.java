/*
 * Logging switch shared by the libraries: one lazily created instance, and messages go to the
 * debug log only while the static enabled flag is true.
 */
package com.TalraDor.common;

import android.util.Log;

/**
 * Debug log of the libraries; quiet unless enabled.
 */
public class DebugTracing {

    private static DebugTracing instance;

    public static boolean enabled = false;

    /**
     * The instance is created on the first call and reused afterwards.
     */
    public static DebugTracing getInstance() {
        if (instance == null) {
            instance = new DebugTracing();
        }
        return instance;
    }

    public void SBLog(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }
}
