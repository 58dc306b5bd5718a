/*
 * Pairs a registration step with its presenter. login takes the credentials and the TLS setup. The
 * view hears success, a local validation failure raised before any request, a server failure code
 * with or without extra data, or a network or certificate failure.
 */
package com.talrador.mobilesecurity.register

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

interface RegistrationContract {

    interface View {
        fun setPresenter(presenter: Presenter)
        fun onRegistrationSuccess()
        fun onRegistrationValidationFailed(reasonCode: Int)
        fun onRegistrationFailed(errorCode: Int)
        fun onRegistrationFailed(errorCode: Int, data: String)
        fun onNetworkconnectionFailed()
        fun onCertificateInvalid()
    }

    interface Presenter {
        fun start()
        fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager)
    }
}
