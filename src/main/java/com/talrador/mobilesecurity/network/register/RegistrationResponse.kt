/*
 * Turns a raw registration reply into a success flag, a numeric error code and any trailing XML,
 * or records a failed certificate check instead. The text constructor reads only the first word
 * before the first colon: "ok" sets success, while "error" also reads the integer after it as the
 * code, which callers can compare with the companion constants. The boolean constructor never sets
 * success, and toString returns the raw reply, or a fixed message when no reply was given.
 */
package com.talrador.mobilesecurity.network.register

import java.util.Scanner

class RegistrationResponse {

    private var mString: String? = null

    var isSuccess = false
        private set
    private var mErrorCode = 0
    var xmlData: String? = null
        private set
    var isCertificateInvalid: Boolean = false
        private set

    constructor(httpResponse: String) {
        mString = httpResponse
        val tokens = httpResponse.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        val header = tokens[0]
        val scanner = Scanner(header)
        val keyword = scanner.next()
        if (keyword.equals("ok", ignoreCase = true)) {
            isSuccess = true
        } else if (keyword.equals("error", ignoreCase = true)) {
            // For "error 24: <msg/>" the header is "error 24", so the code is 24
            // (ALREADY_REGISTERED) and xmlData becomes "<msg/>", taken from the whole reply rather
            // than the header.
            mErrorCode = scanner.nextInt()
            val firstAngleBracketIndex = httpResponse.indexOf("<")
            if (firstAngleBracketIndex != -1) {
                this.xmlData = httpResponse.substring(firstAngleBracketIndex)
            }
        }
        scanner.close()
    }

    /**
     * With true nothing changes, so the response still reads as unsuccessful, with error code 0
     * and isCertificateInvalid false.
     */
    constructor(isCertificateValid: Boolean) {
        if (!isCertificateValid) {
            // If the SSL certificate is invalid, the request is not successful either
            this.isSuccess = false
            this.isCertificateInvalid = true
        }
    }

    fun errorCode(): Int {
        return mErrorCode
    }

    override fun toString(): String {
        return mString ?: "Invalid Certificate"

    }

    companion object {

        // 20 Unauthorized member
        // 22 Phone label is taken
        // 24 Already registered
        // 25 Member cancelled

        const val UNAUTHORIZED_MEMBER = 20
        const val DUPLICATED_PHONE_LABEL = 22
        const val ALREADY_REGISTERED = 24
        const val CANCELLED_MEMBER = 25

        const val LICENSE_PAC_FAILED = 34

        const val INVALID_OTP = 40
        const val EXPIRED_OTP = 41
    }
}
