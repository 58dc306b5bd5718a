/*
 * Callback for a page that fails the phishing check, or for a certificate failure during the
 * check.
 */
package com.TalraDor.secureBrowser;

public interface PhishingCheckResultInterface {
    void onPhishingCheckFailed(String alertUrl);

    void onPhishingCheckCertificateInvalid();
}
