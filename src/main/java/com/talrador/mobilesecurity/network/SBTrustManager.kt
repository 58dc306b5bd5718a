/*
 * Pins the server's certificate by comparing a SHA-256 hash of the leaf public key with a fixed
 * value. On a match it records success in two preferences. On a mismatch it falls back to the
 * platform's default validation only when a stored preference says certificate failures are
 * ignored, and otherwise it rejects the connection. sslSocketFactory builds a TLS context whose
 * only trust manager is this instance, so every connection from that factory goes through
 * checkServerTrusted.
 */
package com.talrador.mobilesecurity.network

import android.content.Context
import android.util.Base64
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.utils.DebugTracing
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class SBTrustManager(private val mContext:Context, private val mCertName:String) : X509TrustManager {

    private var debugTracing: DebugTracing = DebugTracing.getInstance()
    private val TAG = "SBTrustManager"

    /**
     * Built from the system trust store (a null KeyStore selects the default) on first use, which
     * happens only on the fallback path.
     */
    private val defaultTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Each read creates a new context; if creating or initialising it throws, the result is null.
     */
    val sslSocketFactory: SSLSocketFactory? get() {
        // Create SSL context with myTrustManager
        var context:SSLContext? = null
        try {
            context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf<TrustManager>(this), null)
        } catch (e: Exception) {
            // Failures are ignored; the factory is taken from whatever context was created
        }
        return context?.socketFactory
    }

    /**
     * The empty body accepts any client chain.
     */
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {

    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        val prefManager = PrefManager.getInstance(mContext)
        // Certificate pinning by public key
        val theirPublicKey = chain[0].publicKey
        val instance = MessageDigest.getInstance("SHA-256")
        instance.update(theirPublicKey.encoded)
        // Base64.DEFAULT appends a line break, hence the trim before comparing.
        val sha256PublicKey = Base64.encodeToString(instance.digest(), Base64.DEFAULT)
        val theirPublicSha256 = sha256PublicKey.trim()
        debugTracing.SBLog(TAG, "certificates publicKey:[$theirPublicSha256]")
        debugTracing.SBLog(TAG, "certificates pin:[" + "Lq9q1Ky736WYzDPaZih6ETxdz9Xf5DOShNyX9YM7rGI=" + "]")
        // Exact string comparison of the Base64 hash of the encoded public key with the pin.
        val mCertOK = theirPublicSha256 == "Lq9q1Ky736WYzDPaZih6ETxdz9Xf5DOShNyX9YM7rGI="
        if(mCertOK){
            prefManager.mobileCertOk = true
            prefManager.certificateFailureIgnored = false
        } else if (prefManager.certificateFailureIgnored) {
            // The default manager throws its own CertificateException when the chain fails normal
            // validation.
            defaultTrustManager.checkServerTrusted(chain, authType)
        } else {
            throw CertificateException("NorthwindPinningCheck")
        }
    }


    /**
     * An empty array advertises no accepted issuers.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
