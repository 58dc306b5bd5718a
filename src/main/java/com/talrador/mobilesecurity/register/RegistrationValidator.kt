package com.talrador.mobilesecurity.register

/**
 * Checks a registration step's credentials and reports to the handler.
 */
interface RegistrationValidator {
    fun validateCreds(handler: RegistrationValidatorHandler)
}
