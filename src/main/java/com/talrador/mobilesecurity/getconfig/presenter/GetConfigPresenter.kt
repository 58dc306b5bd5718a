/*
 * Requests the device's config from getConfigURL with hwid and brand, and turns the text answer
 * into exactly one view callback. A body not starting with "error" is parsed by parseConfig into a
 * map. An error body goes through RegistrationResponse, which picks the failure callback. Network
 * and certificate failures pass straight through to the view.
 */
package com.talrador.mobilesecurity.getconfig.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.getconfig.GetConfigContract
import com.talrador.mobilesecurity.network.ServerCall
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Fetches this device's config ("k=v;k=v"); an "error 34" answer is a failed licence check.
 */
class GetConfigPresenter(
    private val view: GetConfigContract.View,
    private val appConfig: AppConfig,
    private val androidSystem: System
) : GetConfigContract.Presenter {

    override fun start() {}

    override fun getConfig(socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        val params = hashMapOf("hwid" to androidSystem.newDeviceid, "brand" to appConfig.brand)
        ServerCall.get(appConfig.getConfigURL, params, socketFactory, tm, object : ServerCall.Result {
            override fun onAnswer(body: String) {
                // Leading whitespace is trimmed and case is ignored, so "  Error 12" counts as an
                // error answer.
                if (!body.trim().startsWith("error", ignoreCase = true)) {
                    view.onConfigReceived(parseConfig(body))
                    return
                }
                // An error body that RegistrationResponse cannot parse is reported as code 0.
                val response = try { RegistrationResponse(body.trim()) } catch (e: Exception) { null }
                when {
                    response == null -> view.onConfigFailed(0)
                    response.errorCode() == RegistrationResponse.LICENSE_PAC_FAILED -> view.onCheckLicenseFailed()
                    // An error answer that carries xmlData uses the two-argument failure callback.
                    response.xmlData != null -> view.onConfigFailed(response.errorCode(), response.xmlData!!)
                    else -> view.onConfigFailed(response.errorCode())
                }
            }

            override fun onCertificateInvalid() = view.onCertificateInvalid()
            override fun onNetworkFailed() = view.onNetworkconnectionFailed()
        })
    }

    companion object {
        /** "a=b" entries; an entry without exactly one "=" is left out. */
        @JvmStatic
        fun parseConfig(body: String): HashMap<String, String> {
            val map = HashMap<String, String>()
            for (entry in body.trim().split(";")) {
                // For "a=1; b = 2;c;d=x=y" the map is {a=1, b=2}: "c" splits into one part and
                // "d=x=y" into three. An empty body yields an empty map, and a repeated key keeps
                // its last value.
                val pair = entry.split("=")
                if (pair.size == 2) map[pair[0].trim()] = pair[1].trim()
            }
            return map
        }
    }
}
