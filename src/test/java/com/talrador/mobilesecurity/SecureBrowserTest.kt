/*
 * Robolectric tests for the secure browser screen. They cover opening it from the dashboard row or
 * from a vault row, checking pages through PhishingChecker, skipping the URLs the checker leaves
 * alone, and picking brand colours. The tests drive activities through Robolectric shadows and
 * count check_url.php requests on the server that StandIn.use() returns. Answers arrive
 * asynchronously, so tests wait with StandIn.await and then settle. A device must be registered on
 * that server before a check can report a hit.
 */
package com.talrador.mobilesecurity

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.appcompat.app.ActionBar
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.secureBrowser.PhishingCheckResultInterface
import com.TalraDor.secureBrowser.PhishingChecker
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.EVaultClickListener
import com.talrador.mobilesecurity.ui.SecureBrowserAC
import com.talrador.mobilesecurity.ui.setStatusBarColour
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecureBrowserTest {

    /**
     * This is read on every access and not cached, so a before and after pair counts only the
     * check requests made in between.
     */
    private val checks get() = StandIn.server.requestCount("/check_url.php")

    /** Lets answers already on their way arrive (a clean answer changes nothing to wait for). */
    private fun settle() = repeat(25) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    /**
     * It goes through the dashboard click rather than starting SecureBrowserAC directly, so the
     * row's intent is proven to target SecureBrowserAC. The activity is then built from that same
     * intent, so its extras reach the browser.
     */
    private fun openBrowserFromDashboard(): SecureBrowserAC {
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        dashboard.findViewById<View>(R.id.secureBrowser).performClick()
        val intent = shadowOf(dashboard).nextStartedActivity
        assertEquals(SecureBrowserAC::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(SecureBrowserAC::class.java, intent).setup().get()
    }

    /**
     * This test covers a toolbar with an up arrow, the default home page, a clean page checked
     * once and kept, a phishing host replaced by the alert page, and up finishing with RESULT_OK.
     */
    @Test
    fun secureBrowserRowOpensHomePageChecksEachPageAndBackFinishesOk() {
        val server = StandIn.use()
        // Registering the new device id makes the server give real verdicts instead of the error
        // answer that the third test relies on.
        server.registerDevice("12345", AppConfigBase.getInstance().newDeviceId, "T", "aol")
        val browser = openBrowserFromDashboard()
        assertEquals(View.VISIBLE, browser.findViewById<View>(R.id.my_toolbar).visibility)
        assertTrue(browser.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val web = shadowOf(browser.webView)
        assertEquals("https://www.example.com/", web.lastLoadedUrl)

        // the home page is clean: it is checked and stays
        val before = checks
        // The web view shadow does not fire client callbacks on its own, so onPageStarted is
        // called by hand to start the home page's check.
        web.webViewClient.onPageStarted(browser.webView, web.lastLoadedUrl, null)
        StandIn.await("home page check") { checks == before + 1 }
        // A clean answer leaves nothing to await, so settle runs first; only then does the
        // unchanged lastLoadedUrl show that no alert page replaced the home page.
        settle()
        assertEquals("https://www.example.com/", web.lastLoadedUrl)

        // a phishing host: the alert page the server names opens instead
        web.performSuccessfulPageLoadClientCallbacks()
        browser.webView.loadUrl("https://evil.example/login")
        // The alert URL comes from the server's answer and carries the blocked address after url=,
        // which is why the next line finds the host in it.
        StandIn.await("alert page") { web.lastLoadedUrl.startsWith(server.url() + "/alert.html?url=") }
        assertTrue(web.lastLoadedUrl.contains("evil.example"))

        // android.R.id.home is the up arrow enabled through DISPLAY_HOME_AS_UP above.
        shadowOf(browser).clickMenuItem(android.R.id.home)
        assertTrue(browser.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(browser).resultCode)
    }

    /**
     * The URL from a row is used for one launch only, and a later launch from the browser row
     * falls back to the default home page, so the row's URL must not persist.
     */
    @Test
    fun aRowsPageOpensOnceThenTheDefaultHomePageAgain() {
        val dashboard = Robolectric.buildActivity(Dashboard::class.java).setup().get()
        // EVaultClickListener takes the target from the clicked view's tag, so a bare View with a
        // tag is enough to drive it.
        val row = View(dashboard).apply { tag = "https://vault.example/start" }
        EVaultClickListener(row, dashboard.supportFragmentManager.fragments[0]).onClick(row)
        val intent = shadowOf(dashboard).nextStartedActivity
        val first = Robolectric.buildActivity(SecureBrowserAC::class.java, intent).setup().get()
        assertEquals("https://vault.example/start", shadowOf(first.webView).lastLoadedUrl)

        assertEquals("https://www.example.com/", shadowOf(openBrowserFromDashboard().webView).lastLoadedUrl)
    }

    /**
     * PhishingChecker is driven directly with a recording callback. A certificate callback is
     * stored as the string certificate, so any unexpected callback also shows up in alerts.
     */
    @Test
    fun errorAnswerOpensNoAlertAndWhitelistedOrOwnPagesAreNotChecked() {
        val server = StandIn.use()
        val alerts = CopyOnWriteArrayList<String?>()
        val checker = PhishingChecker(object : PhishingCheckResultInterface {
            override fun onPhishingCheckFailed(alertUrl: String?) { alerts.add(alertUrl) }
            override fun onPhishingCheckCertificateInvalid() { alerts.add("certificate") }
        }, RuntimeEnvironment.getApplication(), null)

        // unknown device: the server answers "error", which is no phishing hit
        var before = checks
        checker.doPhishCheckWithURLCheck("https://phish.test/a", null)
        StandIn.await("error answer") { checks == before + 1 }
        settle()
        // An empty list shows that the error answer fired neither callback.
        assertEquals(listOf<String?>(), alerts)

        server.registerDevice("12345", AppConfigBase.getInstance().newDeviceId, "T", "aol")
        checker.doPhishCheckWithURLCheck("https://phish.test/a", null)
        StandIn.await("hit") { alerts.isNotEmpty() }
        assertTrue(alerts[0]!!.startsWith(server.url() + "/alert.html?url="))

        // the filter's whitelist page, the page it whitelists, about: and the vendor's own pages
        val page = "https://shop.example/item?id=7"
        before = checks
        checker.doPhishCheckWithURLCheck("https://filter.vendor.example/whitelist?url=" + URLEncoder.encode(page, "UTF-8"), null)
        checker.doPhishCheckWithURLCheck(page, null)
        checker.doPhishCheckWithURLCheck("about:blank", null)
        checker.doPhishCheckWithURLCheck(AppConfigBase.getInstance().phishLockCheckServerURLPrefix() + "/warn", null)
        // This URL shares the host but is not the whitelisted URL, so it is the one request
        // expected from these five calls.
        checker.doPhishCheckWithURLCheck("https://shop.example/other", null)
        StandIn.await("the one check") { checks == before + 1 }
        settle()
        // The count is asserted again after settle, so a late extra request that arrived after
        // await was satisfied still fails the test.
        assertEquals(before + 1, checks)
    }

    @Test
    fun brandResourcesPreferTheBrandSuffixAndStatusBarTakesColorPrimaryDark() {
        val browser = Robolectric.buildActivity(SecureBrowserAC::class.java).setup().get()
        val repo = MobileSecurityAppConfig.getInstance().brandingResourceRepo
        val prefs = PrefManager.getInstance(browser)

        prefs.dynamicBrandId = "ca_demo_fr"
        assertEquals(R.color.ms_dashboard_menu_background_color_ca_demo_fr, repo.dashboardMenuBGColorResId)
        assertEquals(R.color.ms_dashboard_header_background_color, repo.dashboardHeaderBackgroundResId)
        // 0 is never a valid resource id, so this brand yields no dashboard logo.
        assertEquals(0, repo.dashboardLogoResId)
        setStatusBarColour(browser)
        assertEquals(0xFF8C1F2B.toInt(), browser.window.statusBarColor)

        // An unknown brand falls back to the unsuffixed resources and to the default status bar
        // colour.
        prefs.dynamicBrandId = "other_brand"
        assertEquals(R.color.ms_dashboard_menu_background_color, repo.dashboardMenuBGColorResId)
        setStatusBarColour(browser)
        assertEquals(0xFF123260.toInt(), browser.window.statusBarColor)
    }
}
