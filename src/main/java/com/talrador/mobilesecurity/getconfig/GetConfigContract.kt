/*
 * Pairs the config screen with its presenter. The presenter fetches the config with the TLS
 * factory and trust manager passed in, and the view receives either the parsed map or one of
 * several failure callbacks.
 */
package com.talrador.mobilesecurity.getconfig

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface GetConfigContract {

    interface View {
        fun setPresenter(presenter: Presenter)
        fun onConfigReceived(configDataMap: HashMap<String, String>)
        fun onConfigFailed(errorCode: Int)
        fun onConfigFailed(errorCode: Int, data: String)
        fun onCheckLicenseFailed()
        fun onNetworkconnectionFailed()
        fun onCertificateInvalid()
    }

    interface Presenter {
        fun start()
        fun getConfig(socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }
}
