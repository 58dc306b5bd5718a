/*
 * Receives a validator's verdict: the checked credentials on success, or a reason code on failure.
 */
package com.talrador.mobilesecurity.register

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds

interface RegistrationValidatorHandler {
    fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds)
    fun onLoginCredentialCheckFailed(reasonCode: Int)
}
