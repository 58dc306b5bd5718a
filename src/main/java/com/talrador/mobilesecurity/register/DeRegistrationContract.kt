/*
 * Pairs the deregistration caller with its presenter. logout sends the device's ids, and the view
 * hears success, a failure code with or without the server's data, a network failure or an invalid
 * certificate.
 */
package com.talrador.mobilesecurity.register

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface DeRegistrationContract {

    interface View {
        fun setPresenter(presenter: Presenter)
        fun onDeRegistrationSuccess()
        fun onDeRegistrationFailed(errorCode: Int)
        fun onDeRegistrationFailed(errorCode: Int, data: String)
        fun onNetworkconnectionFailed()
        fun onCertificateInvalid()
    }

    interface Presenter {
        fun start()
        /** Deregisters the device named by the map's "hwid" (and "brand"). */
        fun logout(configDataMap: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }
}
