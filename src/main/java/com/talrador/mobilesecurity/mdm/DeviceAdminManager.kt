package com.talrador.mobilesecurity.mdm

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * The app's device admin (policies in res/xml/device_admin_policies.xml). MyService uses it to
 * lock or wipe the device when the server asks.
 */
class DeviceAdminManager : DeviceAdminReceiver() {

    override fun onEnabled(context: Context, intent: Intent) {
        Log.d(TAG, "device admin enabled")
    }

    override fun onDisabled(context: Context, intent: Intent) {
        Log.d(TAG, "device admin disabled")
    }

    companion object {
        private const val TAG = "MOBILESAFE_ADMIN"
    }
}
