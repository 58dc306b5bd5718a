/*
 * Builds the request URL from the base URL and parameters and runs it on an OkHttp client that
 * uses the given socket factory and trust manager. The outcome goes to the caller's Result on the
 * main thread. The shown presenters pass a Result whose three methods forward to their view's
 * callbacks.
 */
package com.talrador.mobilesecurity.network

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.security.cert.CertificateException
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * One GET to the mobile server with the given trust, answered on the main thread: the body text,
 * or a certificate failure, or a network failure.
 */
object ServerCall {

    interface Result {
        fun onAnswer(body: String)
        fun onCertificateInvalid()
        fun onNetworkFailed()
    }

    @JvmStatic
    fun get(url: String, params: Map<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager, result: Result) {
        val main = Handler(Looper.getMainLooper())
        val builder = url.trimEnd('?').toHttpUrl().newBuilder()
        params.forEach { (k, v) -> builder.addQueryParameter(k, v) }
        val client = OkHttpClient.Builder().sslSocketFactory(socketFactory, tm).build()
        client.newCall(Request.Builder().url(builder.build()).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only an IOException whose direct cause is a CertificateException counts as a
                // certificate failure. Every other I/O failure, timeouts included, is a network
                // failure.
                val certificate = e.cause is CertificateException
                main.post { if (certificate) result.onCertificateInvalid() else result.onNetworkFailed() }
            }

            override fun onResponse(call: Call, response: Response) {
                // Every HTTP status is passed on as an answer, with the body text or "" when there
                // is none. The caller decides from the text alone.
                val body = response.use { it.body?.string() ?: "" }
                main.post { result.onAnswer(body) }
            }
        })
    }
}
