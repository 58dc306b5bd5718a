package com.talrador.mobilesecurity

import android.app.Application
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig

/**
 * Creates the configs and hands them the context; keeps the last device config the services
 * fetched.
 */
open class MobileSecurityBaseApplication : Application() {

    var configDataMap: HashMap<String, String>? = null

    override fun onCreate() {
        super.onCreate()
        MobileSecurityAppConfig.getInstance().setAppContext(this)
    }
}
