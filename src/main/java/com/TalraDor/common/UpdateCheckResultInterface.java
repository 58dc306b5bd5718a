/*
 * Callback with four exclusive outcomes of an update check.
 */
package com.TalraDor.common;

public interface UpdateCheckResultInterface {
    void onUpdateNoUpdateNeeded(boolean checked);

    void onUpdateRecommended();

    void onUpdateMandatory();

    void onUpdateCertificateInvalid();
}
