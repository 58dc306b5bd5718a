/*
 * Runs a registration step in two stages. First, a subclass's login stores the TLS setup and a
 * validator, and the validator calls back into this class. Then onLoginCredentialsCheckSuccess
 * builds the parameters and issues the GET to registrationURL. The answer is parsed by
 * RegistrationResponse and mapped to one view callback.
 */
package com.talrador.mobilesecurity.register.presenter

import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.ServerCall
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.RegistrationValidator
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * Validates the credentials, then sends them to register.php and reports the answer to the view.
 */
abstract class BaseRegistrationPresenter(
    protected val registrationView: RegistrationContract.View,
    protected val appConfig: AppConfig,
    protected val androidSystem: System
) : RegistrationContract.Presenter, RegistrationValidatorHandler {

    /**
     * These are set by the subclass's login before validation. The request step dereferences them
     * with !!, so they must be set before onLoginCredentialsCheckSuccess runs.
     */
    var mSSLSocketFactory: SSLSocketFactory? = null
    var mTrustManager: X509TrustManager? = null
    var mRegistrationValidator: RegistrationValidator? = null

    override fun start() {}

    /**
     * Open so a subclass can send other fields. The keys returned here are merged over the common
     * server parameters.
     */
    open fun getMapFromLoginCredentials(creds: RegistrationCreds): Map<String, String> =
        hashMapOf("email" to creds.emailId, "member_id" to creds.memberIdOrCode, "phone_label" to creds.deviceName)

    override fun onLoginCredentialCheckFailed(reasonCode: Int) {
        registrationView.onRegistrationValidationFailed(reasonCode)
    }

    override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) {
        // Order matters here. Credential fields overwrite common parameters of the same name, and
        // hwid is set afterwards, so it always holds this device's id.
        val params = appConfig.getCommonServerParameters()
        params.putAll(getMapFromLoginCredentials(creds))
        params["hwid"] = androidSystem.newDeviceid
        // An empty or missing label falls back to the system device name.
        if (params["phone_label"].isNullOrEmpty()) params["phone_label"] = androidSystem.deviceName
        ServerCall.get(appConfig.registrationURL, params, mSSLSocketFactory!!, mTrustManager!!, object : ServerCall.Result {
            override fun onAnswer(body: String) {
                val response = try { RegistrationResponse(body) } catch (e: Exception) { null }
                when {
                    // An answer that RegistrationResponse cannot parse is shown to the user as a
                    // network failure.
                    response == null -> registrationView.onNetworkconnectionFailed()
                    response.isSuccess -> registrationView.onRegistrationSuccess()
                    // An error answer with xmlData goes to the two-argument callback, which the
                    // fragment uses to open the device list.
                    response.xmlData != null -> registrationView.onRegistrationFailed(response.errorCode(), response.xmlData!!)
                    else -> registrationView.onRegistrationFailed(response.errorCode())
                }
            }

            override fun onCertificateInvalid() = registrationView.onCertificateInvalid()
            override fun onNetworkFailed() = registrationView.onNetworkconnectionFailed()
        })
    }
}
