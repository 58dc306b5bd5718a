/*
 * Sends a subscribe action to setConfigURL on top of the common server parameters. The parsed
 * answer becomes success, a failure with server data, a plain code, or code 0 when it cannot be
 * parsed.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.ServerCall
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.register.SubscribeContract
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Subscribes the device again with the activation code its config carries.
 */
class SubscribePresenter(
    private val view: SubscribeContract.View,
    private val appConfig: AppConfig,
    private val androidSystem: System
) : SubscribeContract.Presenter {

    override fun start() {}

    override fun subscribe(configDataMap: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        val params = appConfig.getCommonServerParameters()
        // These fields are set after the common parameters, so they override any parameter of the
        // same name.
        params["action"] = "subscribe"
        // A missing activation code is sent as an empty string, and the server's answer decides
        // the outcome.
        params["activation_code"] = configDataMap["activation_code"] ?: ""
        // The hwid from the config map wins; this device's id is used only when the key is absent.
        params["hwid"] = configDataMap["hwid"] ?: androidSystem.newDeviceid
        // The label is always the system device name here, never a user-entered one.
        params["phone_label"] = androidSystem.deviceName
        ServerCall.get(appConfig.setConfigURL, params, socketFactory, tm, object : ServerCall.Result {
            override fun onAnswer(body: String) {
                val response = try { RegistrationResponse(body) } catch (e: Exception) { null }
                when {
                    response == null -> view.onSubscribeFailed(0)
                    response.isSuccess -> view.onSubscribeSuccess()
                    response.xmlData != null -> view.onSubscribeFailed(response.errorCode(), response.xmlData!!)
                    else -> view.onSubscribeFailed(response.errorCode())
                }
            }

            override fun onCertificateInvalid() = view.onCertificateInvalid()
            override fun onNetworkFailed() = view.onNetworkconnectionFailed()
        })
    }
}
