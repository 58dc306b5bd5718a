package com.TalraDor.secureInputLib;

import android.util.Log;

/**
 * Small helpers of the secure input library.
 */
public class Utils {

    public static void SBLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    /** null gives "". */
    public static String charSequenceToString(CharSequence text) {
        return text == null ? "" : text.toString();
    }
}
