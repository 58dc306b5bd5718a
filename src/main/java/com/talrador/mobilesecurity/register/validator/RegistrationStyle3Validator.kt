package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds

/**
 * Step 2: what step 1 checked, plus the one-time code (the step's password).
 */
class RegistrationStyle3Validator(creds: RegistrationCreds) : RegistrationStyle8Validator(creds) {

    override fun codeReason(): Int? = when {
        creds.memberIdOrCode.isEmpty() -> RegistrationCreds.BLANK_CONFIRMATION_CODE
        creds.otp.isEmpty() -> RegistrationCreds.BLANK_PASSWORD
        else -> null
    }
}
