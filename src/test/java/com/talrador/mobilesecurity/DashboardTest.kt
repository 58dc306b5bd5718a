/*
 * Drives Dashboard and InformationAC under Robolectric against the server from StandIn.use(). It
 * covers the row labels and the activities they start, the data-monitoring page built from a
 * fetched or a cached config, logout's success and failure paths, and brand-dependent visibility.
 * Starts and requests finish off the test thread, so checks wait through StandIn.await before
 * reading the next started intent. loggedInAt prepares both the server and the preferences,
 * because logout and the config fetch need the device known on both sides.
 */
package com.talrador.mobilesecurity

import android.app.ProgressDialog
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.InformationAC
import com.talrador.mobilesecurity.ui.MainActivity
import com.talrador.mobilesecurity.ui.UnSecureWebViewAC
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    private val server = StandIn.use()
    private val app = RuntimeEnvironment.getApplication() as MobileSecurityBaseApplication
    private val prefs = PrefManager.getInstance(app)
    /**
     * The device id the app sends; server-side registration and removal use the same value so that
     * they match the app's own requests.
     */
    private val hwid = AppConfigBase.getInstance().newDeviceId

    private fun dashboard() = Robolectric.buildActivity(Dashboard::class.java).setup().get()

    private fun Dashboard.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Waits until a start is recorded, then consumes it, so the next call sees only the following
     * start.
     */
    private fun Dashboard.awaitStarted(): Intent {
        StandIn.await("an activity to start") { shadowOf(this).peekNextStartedActivity() != null }
        return shadowOf(this).nextStartedActivity
    }

    /**
     * True while any shown ProgressDialog is still showing; the logout tests use it to see the
     * progress open and close.
     */
    private fun progressShowing() = ShadowDialog.getShownDialogs().any { it is ProgressDialog && it.isShowing }

    /**
     * Registers this device under the member on the server and logs in locally;
     * certificateFailureIgnored set to true keeps the invalid-certificate alert from interrupting.
     */
    private fun loggedInAt(member: String) {
        server.registerDevice(member, hwid, "Test", "aol")
        prefs.memberId = member
        prefs.showLogout = true
        prefs.certificateFailureIgnored = true
    }

    @Test
    fun rowsOpenBrowserInformationAndKeyboardSettings() {
        val dash = dashboard()
        val texts = listOf(R.id.secureBrowserText, R.id.secureKeyboardText, R.id.dataMonitoringText, R.id.infoText)
            .map { dash.findViewById<TextView>(it).text.toString() }
        assertEquals(listOf("Secure browser", "Secure keyboard", "Data monitoring", "Information"), texts)
        // Logout stays hidden because this test never sets showLogout.
        assertEquals(View.GONE, dash.findViewById<View>(R.id.logout).visibility)

        // Each click is checked against the very next start: the browser class, the information
        // activity, then the input-method settings action.
        dash.click(R.id.secureBrowser)
        assertEquals(AppConfig.getInstance().secureBrowserClass.name, dash.awaitStarted().component!!.className)
        dash.click(R.id.info)
        assertEquals(InformationAC::class.java.name, dash.awaitStarted().component!!.className)
        dash.click(R.id.secureKeyboard)
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, dash.awaitStarted().action)
        // where the settings list this app's keyboard
        val ime = app.packageManager.queryIntentServices(Intent("android.view.InputMethod"), 0).single().serviceInfo
        // The single() above fails unless exactly one input method is declared, and its label must
        // match the dashboard row.
        assertEquals("Secure keyboard", ime.loadLabel(app.packageManager).toString())
    }

    @Test
    fun dataMonitoringFetchesConfigAndOpensPartnerPage() {
        // Member 12345 is registered, so the config fetch succeeds and supplies member_id and
        // first_name.
        loggedInAt("12345")
        val dash = dashboard()
        dash.click(R.id.dataMonitoring)
        val intent = dash.awaitStarted()
        // Built from the fetched config: the server's dms path, then member_id, first_name and
        // brand as query parameters.
        val url = "${server.url()}/partner/dms?member_id=12345&first_name=Alice&brand=aol"
        assertEquals(UnSecureWebViewAC::class.java.name, intent.component!!.className)
        assertEquals(url, intent.getStringExtra("url"))

        // Starting the page from the same intent shows that UnSecureWebViewAC loads the url extra
        // unchanged.
        val page = Robolectric.buildActivity(UnSecureWebViewAC::class.java, intent).setup().get()
        assertEquals(url, shadowOf(page.webView).lastLoadedUrl)
    }

    @Test
    fun dataMonitoringCachedConfigLicenceErrorAndNoServer() {
        prefs.certificateFailureIgnored = true
        // A pending notification opens the page at once from the cached config, without a fetch, and only once.
        app.configDataMap = hashMapOf("dms_url" to "https://cached.example/dms", "member_id" to "777")
        prefs.notificationType = "DataMonitoring"
        val fetches = server.requestCount("/get_config.php")
        val dash = dashboard()
        // The cached map has no first_name, so the URL carries only member_id and brand.
        assertEquals("https://cached.example/dms?member_id=777&brand=aol", dash.awaitStarted().getStringExtra("url"))
        assertEquals("", prefs.notificationType)
        assertEquals(fetches, server.requestCount("/get_config.php"))

        // This device is unknown to the server: "error 34", the URL is built from an empty config.
        app.configDataMap = null
        dash.click(R.id.dataMonitoring)
        // No member_id or first_name appear, so a failed config fetch still opens the page rather
        // than alerting.
        assertEquals("${server.url()}/partner/dms?brand=aol", dash.awaitStarted().getStringExtra("url"))

        // Points the app at an address where this test runs no server, so the next fetch fails on
        // the network.
        java.lang.System.setProperty(AppConfigBase.SERVER_URL_SETTING, "https://127.0.0.1:1")
        dash.click(R.id.dataMonitoring)
        StandIn.await("the network alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(app.getString(R.string._RegistrationNetworkError_),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The network failure opens no page.
        assertNull(shadowOf(dash).nextStartedActivity)
    }

    @Test
    fun logoutDeregistersResetsAndReturnsToRegistration() {
        loggedInAt("12345")
        val dash = dashboard()
        dash.click(R.id.logout)
        // The progress dialog is up right after the click, before any request has finished.
        assertTrue(progressShowing())
        val intent = dash.awaitStarted()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // NEW_TASK with CLEAR_TASK starts registration in a fresh task, so back cannot return to
        // the logged-out dashboard.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertTrue(dash.isFinishing)
        assertFalse(progressShowing())
        // Logout removed this device from the member on the server and cleared the local member id
        // and the logout flag.
        assertFalse(hwid in server.devicesOf("12345"))
        assertNull(prefs.memberId)
        assertFalse(prefs.showLogout)
    }

    @Test
    fun logoutResubscribesWithActivationCode() {
        loggedInAt("45678")
        // Counted before the dashboard exists, so only logout's requests are measured.
        val setConfigs = server.requestCount("/set_config.php")
        val dash = dashboard()
        dash.click(R.id.logout)
        val intent = dash.awaitStarted()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        assertEquals(setConfigs + 2, server.requestCount("/set_config.php")) // deregister, then subscribe
        // The device stays listed for 45678 because the subscribe request after the deregister
        // adds it again.
        assertTrue(hwid in server.devicesOf("45678"))
        assertNull(prefs.memberId)
        assertFalse(progressShowing())
    }

    /** Logs out; [afterConfig] runs once the config was asked for, before the app deregisters. */
    private fun logoutFails(afterConfig: () -> Unit = {}) {
        // Counted before the click, so the wait below detects logout's own config request.
        val fetches = server.requestCount("/get_config.php")
        val dash = dashboard()
        dash.click(R.id.logout)
        // Polls every 10 ms until the config request reaches the server, which puts afterConfig
        // between that fetch and the deregister request.
        while (server.requestCount("/get_config.php") == fetches) Thread.sleep(10)
        afterConfig()
        // Every failure path must still close the progress; the member id then stays, no
        // registration screen starts and the dashboard stays open.
        StandIn.await("the progress to close") { !progressShowing() }
        assertEquals("12345", prefs.memberId)
        assertNull(shadowOf(dash).nextStartedActivity)
        assertFalse(dash.isFinishing)
    }

    /**
     * Deregisters this device directly on the server with OkHttp, without the app; close()
     * releases the response.
     */
    private fun removedElsewhere() = OkHttpClient().newCall(Request.Builder()
        .url("${server.url()}/set_config.php?action=deregister&hwid=$hwid").build()).execute().close()

    @Test
    fun failedLogoutStepsHideProgressAndStayLoggedIn() {
        loggedInAt("12345")
        removedElsewhere()
        logoutFails() // the server no longer knows this device: the config fails ("error 34")
        // Re-registers the device, which the previous removal took off the server, before the next
        // failure.
        loggedInAt("12345")
        logoutFails { removedElsewhere() } // after the config, before the app deregisters ("error 20")
        loggedInAt("12345")
        // Changed after the config request, so it is the deregister request that fails on the
        // network and raises the alert checked below.
        logoutFails { java.lang.System.setProperty(AppConfigBase.SERVER_URL_SETTING, "https://127.0.0.1:1") }
        assertEquals(app.getString(R.string._RegistrationNetworkError_),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun informationShowsVersionMemberIdAndPrivacyPolicy() {
        prefs.memberId = "12345"
        val info = Robolectric.buildActivity(InformationAC::class.java).setup().get()
        assertEquals("Version: 1.5.8", info.findViewById<TextView>(R.id.appinfo_version_text).text.toString())
        val member = info.findViewById<TextView>(R.id.membership_id_text)
        assertEquals(View.VISIBLE, member.visibility)
        // The membership line is shown and filled from the member id in preferences.
        assertEquals("Membership ID: 12345", member.text.toString())
        // The third bullet is visible under the default brand.
        assertEquals(View.VISIBLE, info.findViewById<View>(R.id.about_bullet3).visibility)

        // The privacy-policy link opens the plain web view with a fixed policy URL as its extra.
        info.findViewById<View>(R.id.textPrivacyPolicy).performClick()
        val intent = shadowOf(info).nextStartedActivity
        assertEquals(UnSecureWebViewAC::class.java.name, intent.component!!.className)
        assertEquals("https://www.iubenda.com/privacy-policy/87863805", intent.getStringExtra("url"))
    }

    @Test
    fun listedBrandsHideThirdBulletAndDataMonitoring() {
        // A brand id from the list that hides data monitoring on the dashboard and the third
        // bullet on the information screen.
        prefs.dynamicBrandId = "EAUSA"
        assertEquals(View.GONE, dashboard().findViewById<View>(R.id.dataMonitoring).visibility)
        val info = Robolectric.buildActivity(InformationAC::class.java).setup().get()
        assertEquals(View.GONE, info.findViewById<View>(R.id.about_bullet3).visibility)
        assertEquals(View.GONE, info.findViewById<View>(R.id.membership_id_text).visibility) // no member id
    }
}
