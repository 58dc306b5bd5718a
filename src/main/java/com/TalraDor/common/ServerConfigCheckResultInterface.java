/*
 * Callback with two outcomes: a certificate failure, or the parsed config fields together with the
 * full key/value map.
 */
package com.TalraDor.common;

import java.util.Map;

public interface ServerConfigCheckResultInterface {
    void onServerConfigCheckCertificateInvalid();

    void onServerConfigResult(String parentalControl, String firstName, String originalUrl, boolean lock,
                              boolean wipe, String password, Map<String, String> allItems);
}
