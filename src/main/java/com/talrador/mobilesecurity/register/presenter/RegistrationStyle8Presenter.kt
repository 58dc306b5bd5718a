/*
 * Binds the first registration step to the step-1 validator. login stores the TLS setup in the
 * base class. Validation then calls back into BaseRegistrationPresenter, which sends the request
 * only when the credentials pass.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle8Validator
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Step 1: e-mail and membership number or confirmation code; the server then sends the one-time
 * code.
 */
class RegistrationStyle8Presenter(registrationView: RegistrationContract.View, appConfig: AppConfig, androidSystem: System) :
    BaseRegistrationPresenter(registrationView, appConfig, androidSystem) {

    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        // These are stored before validation, because validateCreds calls back synchronously and
        // the request step reads these fields.
        mSSLSocketFactory = socketFactory
        mTrustManager = tm
        mRegistrationValidator = RegistrationStyle8Validator(creds)
        mRegistrationValidator!!.validateCreds(this)
    }
}
