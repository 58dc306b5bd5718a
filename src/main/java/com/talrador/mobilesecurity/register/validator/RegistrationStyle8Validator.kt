/*
 * Checks step-1 credentials in a fixed order and reports either the first failing reason or the
 * creds. The e-mail is checked first; codeReason runs only when the e-mail passes. Subclasses
 * replace codeReason to check other fields. The handler is called synchronously, exactly once per
 * validateCreds.
 */
package com.talrador.mobilesecurity.register.validator

import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidator
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler

/**
 * Step 1: the e-mail address and the membership number or confirmation code.
 */
open class RegistrationStyle8Validator(protected val creds: RegistrationCreds) : RegistrationValidator {

    override fun validateCreds(handler: RegistrationValidatorHandler) {
        // The elvis operator short-circuits, so an empty e-mail gives BLANK_EMAIL even when the
        // code is empty too.
        val reason = emailReason() ?: codeReason()
        if (reason == null) handler.onLoginCredentialsCheckSuccess(creds) else handler.onLoginCredentialCheckFailed(reason)
    }

    protected fun emailReason(): Int? = when {
        creds.emailId.isEmpty() -> RegistrationCreds.BLANK_EMAIL
        // Length is checked before the pattern, so a 101-character address gives
        // EMAIL_LENGTH_EXCEEDED whatever its form.
        creds.emailId.length > MAX_EMAIL_LENGTH -> RegistrationCreds.EMAIL_LENGTH_EXCEEDED
        !EMAIL.matches(creds.emailId) -> RegistrationCreds.INVALID_EMAIL
        else -> null
    }

    protected open fun codeReason(): Int? = when {
        creds.memberIdOrCode.isEmpty() -> RegistrationCreds.BLANK_CONFIRMATION_CODE
        // The pattern is tested before the lengths. "a#" gives INVALID_CONFIRMATION_CODE, "abc"
        // gives CONFIRMATION_CODE_LENGTH_TOO_SHORT, and 21 valid characters give
        // CONFIRMATION_CODE_LENGTH_EXCEEDED.
        !CODE.matches(creds.memberIdOrCode) -> RegistrationCreds.INVALID_CONFIRMATION_CODE
        creds.memberIdOrCode.length > MAX_CODE_LENGTH -> RegistrationCreds.CONFIRMATION_CODE_LENGTH_EXCEEDED
        creds.memberIdOrCode.length < MIN_CODE_LENGTH -> RegistrationCreds.CONFIRMATION_CODE_LENGTH_TOO_SHORT
        else -> null
    }

    companion object {
        const val MAX_EMAIL_LENGTH = 100
        const val MAX_CODE_LENGTH = 20
        const val MIN_CODE_LENGTH = 4
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        /**
         * Letters, digits, dots and hyphens only, with at least one character.
         */
        private val CODE = Regex("[A-Za-z0-9.\\-]+")
    }
}
