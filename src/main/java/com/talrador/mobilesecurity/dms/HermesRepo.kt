/*
 * Talks to the server's /hermes/ endpoints. Each public call builds a claims map, hands it to
 * AuthInterceptor through a fresh client, and lets send enqueue the call and post the body to the
 * main thread. getNotificationCount reads member, device and brand from the stored prefs and sends
 * them as query parameters of a GET. unSubscribe takes them from its caller and sends them as a
 * POST form. No state is kept between calls.
 */
package com.talrador.mobilesecurity.dms

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * The data-monitoring notification server: the member's unread count, and unsubscribing a device.
 * Every request carries AuthInterceptor's signed token; results arrive on the main thread.
 */
object HermesRepo {

    /**
     * Builds a new client for each call, and its interceptor is given only that call's claims.
     */
    private fun client(claims: HashMap<String, String>) = OkHttpClient.Builder().addInterceptor(AuthInterceptor(claims)).build()

    /**
     * Joins the configured server URL, "/hermes/" and the path. toHttpUrl throws
     * IllegalArgumentException when the result is not a valid http or https URL.
     */
    private fun url(path: String) = (AppConfigBase.mobileServerUrl() + "/hermes/" + path).toHttpUrl().newBuilder()

    fun getNotificationCount(context: Context, onCount: (Int) -> Unit) {
        val prefs = PrefManager.getInstance(context)
        // A missing member id is sent as an empty string.
        val claims = hashMapOf(
            "memberId" to (prefs.memberId ?: ""),
            "deviceId" to System.getInstance(context).newDeviceid,
            "brandId" to prefs.dynamicBrandId
        )
        // The same three claims also become query parameters, added in the map's iteration order,
        // giving notifications/count?memberId=..&deviceId=..&brandId=.. in some order.
        val request = url("notifications/count").apply { claims.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        // A body without a "count" key yields 0.
        send(client(claims).newCall(Request.Builder().url(request).build())) { body ->
            onCount(JSONObject(body).optInt("count", 0))
        }
    }

    fun unSubscribe(context: Context, brandId: String, memberId: String, deviceId: String, onDone: () -> Unit) {
        val claims = hashMapOf("memberId" to memberId, "deviceId" to deviceId, "brandId" to brandId)
        // The claims also form the POST body. onDone receives nothing from the answer.
        val form = FormBody.Builder().apply { claims.forEach { (k, v) -> add(k, v) } }.build()
        send(client(claims).newCall(Request.Builder().url(url("unsubscribe").build()).post(form).build())) { onDone() }
    }

    /** Only a successful answer reaches the callback. */
    private fun send(call: Call, onBody: (String) -> Unit) {
        // The Handler is created on the calling thread, while the OkHttp callback runs on a worker
        // thread and hands its result over through this Handler.
        val main = Handler(Looper.getMainLooper())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path. A missing body also returns here, so
                // nothing is posted.
                val body = response.use { if (it.isSuccessful) it.body?.string() else null } ?: return
                main.post { onBody(body) }
            }
        })
    }
}
