package com.talrador.mobilesecurity.android

import android.content.Context
import android.os.Build
import com.TalraDor.appConfiguration.AppConfigBase

/**
 * Facts about this device that the server requests carry.
 */
class System private constructor(private val context: Context) {

    /** The current (version 2) hardware id; the same one the libraries send. */
    val newDeviceid: String
        get() = AppConfigBase.getInstance().newDeviceId

    val deviceName: String
        get() = Build.MODEL ?: "Android"

    companion object {
        @JvmStatic
        fun getInstance(context: Context): System = System(context.applicationContext ?: context)
    }
}
