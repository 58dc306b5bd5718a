/*
 * Callback for a registration attempt: success, or one of three kinds of failure.
 */
package com.TalraDor.loginUtils;

public interface LoginHandlerInterface {
    void OnRegistrationCompleted();

    void onRegistrationAttemptFailed(int errorCode);

    void onRegistrationFailedTooManyDevices();

    void onRegistrationFailedCertificateFailure();
}
