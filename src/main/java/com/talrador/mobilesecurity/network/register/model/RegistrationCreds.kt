/*
 * Holds the values entered during registration as one serializable object, so it can be passed
 * whole between components. The full constructor lets any field default to an empty string, while
 * the two-argument form keeps only the email and a confirmation code. The companion lists
 * validation error codes grouped by field in blocks of ten, where the code ending in 1 marks a
 * blank value, for example 11 for the confirmation code and 41 for the last name.
 */
package com.talrador.mobilesecurity.network.register.model

class RegistrationCreds : java.io.Serializable {

        var emailId: String
        var deviceName: String
        var memberIdOrCode: String
        var otp: String
        var lastName: String

        constructor(emailId: String = "", deviceName: String = "", memberIdOrCode: String = "", otp: String = "", lastName: String = "") {
                this.emailId = emailId
                this.deviceName = deviceName
                this.memberIdOrCode = memberIdOrCode
                this.otp = otp
                this.lastName = lastName
        }

        /**
         * The confirmation code is stored in memberIdOrCode, and the device name, last name and
         * OTP stay empty.
         */
        constructor(emailId: String, confirmationCode: String) {
                this.deviceName = ""
                this.lastName = ""
                this.otp = ""
                this.emailId = emailId
                this.memberIdOrCode = confirmationCode
        }

        // Validation error codes
        companion object {

                // Email
                const val BLANK_EMAIL = 1
                const val INVALID_EMAIL = 2
                const val EMAIL_LENGTH_EXCEEDED = 3

                // Confirmation Code
                const val BLANK_CONFIRMATION_CODE = 11
                const val INVALID_CONFIRMATION_CODE = 12
                const val CONFIRMATION_CODE_LENGTH_EXCEEDED = 13
                /**
                 * Only the confirmation code has both an upper (13) and a lower (14) length code.
                 */
                const val CONFIRMATION_CODE_LENGTH_TOO_SHORT = 14

                // Device Name
                const val BLANK_DEVICE_NAME = 21
                const val INVALID_DEVICE_NAME = 22
                const val DEVICE_NAME_LENGTH_EXCEEDED = 23

                // Membership No/Number
                const val BLANK_MEMBERSHIP_NUMBER = 31
                const val MEMBERSHIP_NUMBER_LENGTH_EXCEEDED = 32

                // Last Name
                const val BLANK_LAST_NAME = 41
                const val LAST_NAME_LENGTH_EXCEEDED = 43

                // Password
                const val BLANK_PASSWORD = 51
        }
}
