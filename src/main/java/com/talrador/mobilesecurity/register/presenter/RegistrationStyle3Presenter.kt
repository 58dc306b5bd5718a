/*
 * Registers a device using a member number, device name, email and OTP. login stores the TLS
 * socket factory and trust manager in inherited fields, then builds a validator for the
 * credentials and hands this presenter to it.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.validator.RegistrationStyle3Validator
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

class RegistrationStyle3Presenter : BaseRegistrationPresenter {

    constructor(registrationView: RegistrationContract.View, appConfig: AppConfig, androidSystem: System): super(registrationView, appConfig, androidSystem)

    override fun login(creds: RegistrationCreds, socketFactory: SSLSocketFactory, tm: X509TrustManager) {
        this.mSSLSocketFactory = socketFactory
        this.mTrustManager = tm
        this.mRegistrationValidator = RegistrationStyle3Validator(creds)
        // The fields are assigned before this call, so they are already set for anything the
        // validator does through this presenter.
        this.mRegistrationValidator!!.validateCreds(this)
    }

    override fun getMapFromLoginCredentials(creds: RegistrationCreds): Map<String, String> {
        val registrationParams = HashMap<String, String>()
        // Makes the member id end in ".0": "12345" becomes "12345.0", while "12345.0" is kept as
        // it is. The last name is not sent.
        registrationParams.put("member_id", if(creds.memberIdOrCode.endsWith(".0")) creds.memberIdOrCode else "${creds.memberIdOrCode}.0")
        registrationParams.put("phone_label", creds.deviceName)
        registrationParams.put("email", creds.emailId)
        registrationParams.put("otp", creds.otp)

        return registrationParams
    }
}
