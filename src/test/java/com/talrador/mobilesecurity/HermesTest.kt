/*
 * Checks HermesRepo's notification count and unsubscribe against StandIn's server, and that
 * AuthInterceptor puts a JWT signed with the HERMES_JWT_KEY key in the Authorization header.
 * HermesRepo answers through callbacks, so count stores the member id first, waits for the result
 * and asserts that it was delivered on the main looper.
 */
package com.talrador.mobilesecurity

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.dms.AuthInterceptor
import com.talrador.mobilesecurity.dms.HermesRepo
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HermesTest {
    private val server = StandIn.use()
    private val app = RuntimeEnvironment.getApplication() as MobileSecurityBaseApplication

    private fun count(member: String): Int {
        // The member id is stored before the call; the repo is given only the context.
        PrefManager.getInstance(app).memberId = member
        var result: Int? = null
        HermesRepo.getNotificationCount(app) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper())
            result = it
        }
        StandIn.await("the count") { result != null }
        return result!!
    }

    @Test
    fun countAndUnsubscribeReachTheServerSigned() {
        // Member 12345 has three notifications on this server.
        assertEquals(3, count("12345"))

        val before = server.requestCount("/hermes/unsubscribe")
        var done = false
        HermesRepo.unSubscribe(app, "aol", "23456", "hwid-hermes") { done = true }
        StandIn.await("the unsubscribe") { done }
        // Exactly one unsubscribe request reaches the server.
        assertEquals(before + 1, server.requestCount("/hermes/unsubscribe"))
        assertEquals(0, count("23456")) // the member had one notification
    }

    @Test
    fun tokenIsSignedWithTheNativeKey() {
        val url = "${server.url()}/hermes/notifications/count?memberId=12345"
        var token: String? = null
        // Interceptors run in the order they were added, so the second one sees the request after
        // AuthInterceptor has added its header and records that header.
        val signed = OkHttpClient.Builder().addInterceptor(AuthInterceptor(hashMapOf("memberId" to "12345")))
            .addInterceptor { chain -> token = chain.request().header("Authorization"); chain.proceed(chain.request()) }
            .build()
        // A 200 means the server accepted the signed request.
        assertEquals(200, signed.newCall(Request.Builder().url(url).build()).execute().use { it.code })

        val key = Keys.hmacShaKeyFor(java.lang.System.getenv("HERMES_JWT_KEY").toByteArray())
        // parseSignedClaims fails on a wrong signature or on any prefix before the token, so the
        // header must hold the bare token signed with this key.
        val claims = Jwts.parser().verifyWith(key).build().parseSignedClaims(token).payload
        assertEquals("12345", claims["memberId"])
        // The timestamp claim is a string down to seconds, ending in a numeric zone offset such as
        // +0000.
        assertTrue((claims["timestamp"] as String).matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d[+-]\d{4}""")))
    }
}
