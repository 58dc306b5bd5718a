/*
 * Debug logging that the build-time LOGGING_ENABLED flag switches on or off.
 */
package com.talrador.mobilesecurity.app

import android.util.Log
import com.talrador.mobilesecurity.BuildConfig

object SBLogger {
    @JvmStatic
    fun log(tag: String, message: String) {
        if (BuildConfig.LOGGING_ENABLED) Log.d(tag, message)
    }
}
