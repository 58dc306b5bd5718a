/*
 * Pairs the subscribe caller with its presenter. The view hears success, a server failure code
 * with or without extra data, or a network or certificate failure.
 */
package com.talrador.mobilesecurity.register

import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface SubscribeContract {

    interface View {
        fun setPresenter(presenter: Presenter)
        fun onSubscribeSuccess()
        fun onSubscribeFailed(errorCode: Int)
        fun onSubscribeFailed(errorCode: Int, data: String)
        fun onNetworkconnectionFailed()
        fun onCertificateInvalid()
    }

    interface Presenter {
        fun start()
        /** Subscribes the device ("hwid") again with the map's "activation_code". */
        fun subscribe(configDataMap: HashMap<String, String>, socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }
}
