/*
 * Sends a deregister action for one device to setConfigURL and reports the parsed answer to its
 * view. The caller's map names the device; a missing entry falls back to this device's id or the
 * configured brand. The answer becomes success, a failure with server data, a plain failure code,
 * or code 0 when it cannot be parsed.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.ServerCall
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.register.DeRegistrationContract
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Removes a device ("hwid", this one when absent) from the member's registrations.
 */
class DeRegistrationPresenter(
    private val view: DeRegistrationContract.View,
    private val appConfig: AppConfig,
    private val androidSystem: System
) : DeRegistrationContract.Presenter {

    override fun start() {}

    override fun logout(configDataMap: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        // Only "hwid" and "brand" are read from the map. Only a missing key falls back, so an
        // empty-string hwid is sent as is.
        val params = hashMapOf(
            "action" to "deregister",
            "hwid" to (configDataMap["hwid"] ?: androidSystem.newDeviceid),
            "brand" to (configDataMap["brand"] ?: appConfig.brand)
        )
        ServerCall.get(appConfig.setConfigURL, params, socketFactory, tm, object : ServerCall.Result {
            override fun onAnswer(body: String) {
                val response = try { RegistrationResponse(body) } catch (e: Exception) { null }
                when {
                    // Code 0 marks an answer that could not be parsed.
                    response == null -> view.onDeRegistrationFailed(0)
                    response.isSuccess -> view.onDeRegistrationSuccess()
                    response.xmlData != null -> view.onDeRegistrationFailed(response.errorCode(), response.xmlData!!)
                    else -> view.onDeRegistrationFailed(response.errorCode())
                }
            }

            override fun onCertificateInvalid() = view.onCertificateInvalid()
            override fun onNetworkFailed() = view.onNetworkconnectionFailed()
        })
    }
}
