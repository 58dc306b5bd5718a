package com.TalraDor.securebrowserlibv2

import android.app.AlertDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.secureBrowser.PhishingCheckResultInterface
import com.TalraDor.secureBrowser.PhishingChecker
import com.TalraDor.secureInputLib.SecureWebView
import com.talrador.mobilesecurity.R

/**
 * The secure browser: a SecureWebView whose every page is checked by PhishingChecker. A hit opens
 * the warning page the check returns. The toolbar stays hidden; subclasses may show it.
 */
open class BrowserAC : AppCompatActivity(), PhishingCheckResultInterface {

    lateinit var webView: SecureWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.browser_ac)

        webView = findViewById(R.id.browserWebView)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (url != null) {
                    PhishingChecker(this@BrowserAC, applicationContext, this@BrowserAC)
                        .doPhishCheckWithURLCheck(url, null)
                }
            }
        }

        // A requested page is opened once, then the default home page applies again.
        val appConfig = AppConfigBase.getInstance()
        val homePageUrl = appConfig.specificHomePageUrl ?: appConfig.defaultHomePageUrl()
        appConfig.specificHomePageUrl = null
        webView.loadUrl(homePageUrl)
    }

    override fun onPhishingCheckFailed(alertUrl: String?) {
        if (alertUrl != null) {
            webView.loadUrl(alertUrl)
        }
    }

    override fun onPhishingCheckCertificateInvalid() {
        if (isFinishing) {
            return
        }
        AlertDialog.Builder(this, AppConfigBase.getInstance().alertDialogTheme)
            .setMessage(R.string._BrowserInvalidCertificate_)
            .setPositiveButton(R.string._InvalidCertificateDialogOkText_, null)
            .show()
    }
}
