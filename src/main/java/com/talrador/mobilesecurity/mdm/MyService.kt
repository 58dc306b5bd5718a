package com.talrador.mobilesecurity.mdm

import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.TalraDor.common.ServerConfigCheckResultInterface
import com.TalraDor.common.ServerConfigChecker
import com.TalraDor.common.ServerConfigCheckerWithIMEI
import com.talrador.mobilesecurity.MobileSecurityBaseApplication
import com.talrador.mobilesecurity.config.ConfigValues

/**
 * Device service: on each start it fetches this device's config from the server, keeps it in the
 * Application, and locks or wipes the device when the server asks (only while DeviceAdminManager is
 * an active device admin).
 */
class MyService : Service(), ServerConfigCheckResultInterface {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ConfigValues.USE_IMEI) {
            ServerConfigCheckerWithIMEI(this, applicationContext, null).getConfigFromServer(null)
        } else {
            ServerConfigChecker(this, applicationContext, null).getConfigFromServer(null)
        }
        return START_STICKY
    }

    override fun onServerConfigCheckCertificateInvalid() {
        Log.d(TAG, "config check: certificate invalid")
    }

    /** Called on the checker's worker thread: the work is posted to the main thread. */
    override fun onServerConfigResult(parentalControl: String?, firstName: String?, originalUrl: String?, lock: Boolean,
                                      wipe: Boolean, password: String?, allItems: Map<String, String>?) {
        Handler(Looper.getMainLooper()).post {
            (application as MobileSecurityBaseApplication).configDataMap = HashMap(allItems ?: emptyMap())
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            if (dpm.isAdminActive(ComponentName(this, DeviceAdminManager::class.java))) {
                if (lock) {
                    Log.d(TAG, "server asks for lock")
                    dpm.lockNow()
                }
                if (wipe) {
                    Log.d(TAG, "server asks for wipe")
                    dpm.wipeData(0)
                }
            }
        }
    }

    companion object {
        private const val TAG = "MOBILESAFE_ADMIN"
    }
}
