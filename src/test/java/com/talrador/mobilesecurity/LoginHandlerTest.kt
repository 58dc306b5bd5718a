/*
 * Calls LoginHandler.doRegister directly on a registration URL and records which of the four
 * LoginHandlerInterface callbacks fires. Its own MobileServer, started once for the class on a
 * free port with the server.p12 keystore and a Conscrypt provider, gives the completion,
 * wrong-member and too-many-devices outcomes. The certificate outcome comes from a second server
 * with another keystore.
 */
package com.talrador.mobilesecurity

import android.app.Activity
import com.TalraDor.loginUtils.LoginHandler
import com.TalraDor.loginUtils.LoginHandlerInterface
import com.talrador.stubs.MobileServer
import org.conscrypt.Conscrypt
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** A server of its own: registering fills members' device slots. */
@RunWith(RobolectricTestRunner::class)
class LoginHandlerTest {
    companion object {
        val server: MobileServer by lazy { MobileServer.start(0, Conscrypt.newProvider(), "stubs/server.p12") }
    }

    private val outcomes = mutableListOf<String>()
    private val listener = object : LoginHandlerInterface {
        override fun OnRegistrationCompleted() { outcomes += "completed" }
        override fun onRegistrationAttemptFailed(errorCode: Int) { outcomes += "failed $errorCode" }
        override fun onRegistrationFailedTooManyDevices() { outcomes += "too many devices" }
        override fun onRegistrationFailedCertificateFailure() { outcomes += "certificate" }
    }

    /**
     * A random hwid by default makes each call a new device; otp is appended only when given.
     */
    private fun register(base: String, email: String, member: String, hwid: String = "lh-" + UUID.randomUUID(), otp: String? = null): String {
        outcomes.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        LoginHandler(activity, listener).doRegister("$base/register.php?email=$email&member_id=$member&hwid=$hwid" + (otp?.let { "&otp=$it" } ?: ""))
        StandIn.await("the registration outcome") { outcomes.isNotEmpty() }
        // single() requires exactly one callback per attempt.
        return outcomes.single()
    }

    @Test fun registersTheDevice() {
        assertEquals("completed", register(server.url(), "alice@example.com", "12345", "lh-device-1"))
        assertFalse("lh-device-1" in server.devicesOf("12345")) // the code is sent first
        // Repeating with the server's last code for that email completes the registration and adds
        // the device.
        assertEquals("completed", register(server.url(), "alice@example.com", "12345", "lh-device-1", server.lastOtp("alice@example.com")))
        assertTrue("lh-device-1" in server.devicesOf("12345"))
    }

    @Test fun failureOutcomes() {
        assertEquals("failed 20", register(server.url(), "bob@example.com", "12345"))

        // Started per test and stopped in finally, so its port is released even when the assertion
        // fails.
        val other = MobileServer.start(0, Conscrypt.newProvider(), "stubs/other.p12")
        try {
            assertEquals("certificate", register(other.url(), "alice@example.com", "12345"))
        } finally { other.stop() }

        assertEquals("too many devices", register(server.url(), "bob@example.com", "23456"))
        // After the device-limit outcome, LoginHandler.registeredDevices holds the member's one
        // device; values are lowercased so case differences don't matter.
        assertEquals(mapOf("label" to "old phone", "os" to "android", "version" to "13", "internalID" to "dev-1"),
            LoginHandler.registeredDevices.single().mapValues { it.value.lowercase() })
    }
}
