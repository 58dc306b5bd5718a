package com.talrador.mobilesecurity

import android.os.Looper
import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.stubs.MobileServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in server, started once per test JVM on a free port, with the app's server setting
 * pointed at it; and a wait that runs the main looper until a condition holds.
 */
object StandIn {
    val server: MobileServer by lazy {
        MobileServer.start(0, org.conscrypt.Conscrypt.newProvider(), "stubs/server.p12")
    }

    /** Starts the server (once) and points the app at it; call at the start of each test. */
    fun use(): MobileServer {
        java.lang.System.setProperty(AppConfigBase.SERVER_URL_SETTING, server.url())
        return server
    }

    fun await(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = java.lang.System.currentTimeMillis() + timeoutMs
        while (java.lang.System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
