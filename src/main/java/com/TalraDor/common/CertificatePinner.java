/*
 * Builds a TLS socket factory whose only trust manager is this object, so every server handshake
 * made through sslSocketFactory runs checkServerTrusted against the one certificate loaded from
 * the app's assets. The constructor does all the setup, and if loading or setup fails, both fields
 * stay null and no factory is available.
 */
package com.TalraDor.common;

import android.content.Context;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts only the certificate the app ships in its assets as "<certName>.cer"; any other server
 * certificate fails the handshake with "TalraDorPinningCheck".
 */
public class CertificatePinner implements X509TrustManager {

    public final SSLSocketFactory sslSocketFactory;
    private final X509Certificate pinned;

    public CertificatePinner(Context context, String certName) {
        X509Certificate cert = null;
        SSLSocketFactory factory = null;
        try (InputStream in = context.getAssets().open(certName + ".cer")) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing this as the only trust manager is what routes each handshake of the
            // resulting factory through checkServerTrusted.
            sslContext.init(null, new TrustManager[]{this}, null);
            factory = sslContext.getSocketFactory();
        } catch (Exception e) {
            // On any failure both fields stay null, so callers must handle a null
            // sslSocketFactory.
            DebugTracing.getInstance().SBLog("CertificatePinner", "no pinned certificate " + certName + ": " + e);
        }
        pinned = cert;
        sslSocketFactory = factory;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("TalraDorPinningCheck");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the leaf certificate, chain[0], is compared byte for byte in its DER encoding. A
        // missing pinned certificate or an empty chain also rejects.
        if (pinned == null || chain == null || chain.length == 0
                || !Arrays.equals(chain[0].getEncoded(), pinned.getEncoded())) {
            throw new CertificateException("TalraDorPinningCheck");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // No issuers are advertised, because trust rests only on the exact certificate match
        // above.
        return new X509Certificate[0];
    }
}
