/*
 * Robolectric tests for the server client libraries: update check, config fetch by old and new
 * device id, hardware id migration, encrypted config download and certificate pinning. Tests talk
 * to the HTTPS server that StandIn.use() returns, while other is a second server with a different
 * key store that must fail the pins. at() points AppConfigBase's server URL setting elsewhere for
 * one block and then calls StandIn.use() again. result() starts an asynchronous call and waits
 * until its callback stores a non-null value.
 */
package com.talrador.mobilesecurity

import android.app.Activity
import android.os.Looper
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.common.*
import com.TalraDor.hwidmigrate.*
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.framework.*
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.utils.DecryptUtils
import com.talrador.stubs.MobileServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.*
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.*

@RunWith(RobolectricTestRunner::class)
class ServerLibrariesTest {
    companion object {
        /**
         * Port 0 lets the system choose a free port, and the key store path decides which
         * certificate the server presents.
         */
        fun start(keys: String): MobileServer = MobileServer.start(0, org.conscrypt.Conscrypt.newProvider(), keys)
        /**
         * The other server is lazy, so it starts only when a test first needs it and is then
         * reused.
         */
        val other by lazy { start("stubs/other.p12") }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val config get() = AppConfigBase.getInstance()

    // The finally block calls StandIn.use() even if the block throws, so later tests do not keep
    // another server's URL.
    private fun <T> at(url: String, block: () -> T): T =
        try { System.setProperty(AppConfigBase.SERVER_URL_SETTING, url); block() } finally { StandIn.use() }

    // The wait ends only on a non-null value, which is why every callback below stores a string, a
    // Boolean or an object.
    private fun <T> result(start: (AtomicReference<T>) -> Unit) =
        AtomicReference<T>().also { start(it); StandIn.await("result") { it.get() != null } }.get()

    // Each of the four callbacks maps to its own string, so one comparison shows which path
    // UpdateChecker took.
    private fun update() = result<String> { r ->
        UpdateChecker(object : UpdateCheckResultInterface {
            override fun onUpdateNoUpdateNeeded(checked: Boolean) = r.set("none")
            override fun onUpdateRecommended() = r.set("recommended")
            override fun onUpdateMandatory() = r.set("mandatory")
            override fun onUpdateCertificateInvalid() = r.set("certificate")
        }, app, null).updateCheck()
    }

    @Test
    fun updateCheckFollowsThePostedVersionAndThePin() {
        StandIn.use()
        assertEquals("recommended", update()) // 1.5.8
        // Changing versionName through the package manager shadow makes the next checks compare
        // against 1.6.0, which needs no update, and then 1.4.9, which makes the update mandatory.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.versionName = "1.6.0"
        assertEquals("none", update())
        info.versionName = "1.4.9"
        assertEquals("mandatory", update())
        // Against the other server the pin fails, and only the certificate callback fires.
        assertEquals("certificate", at(other.url()) { update() })
    }

    @Test
    fun mandatoryWinsOverRecommendedAndFailureMeansNoUpdate() {
        val data = File("target/both.properties").apply { writeText("app.version.minimum=9\napp.version.current=Recommended") }
        System.setProperty("stubs.data", data.path)
        // The property is cleared right after this server starts, so only this server serves the
        // data file.
        val both = try { start("stubs/server.p12") } finally { System.clearProperty("stubs.data") }
        assertEquals("mandatory", at(both.url()) { update() })
        // Unlike other, this server is stopped at once because no later test uses it.
        both.stop()
        assertEquals("none", at("https://127.0.0.1:1") { update() })
    }

    // The class holds the config callback's arguments plus whether the callback ran on the main
    // looper's thread.
    private class Config(val parental: String?, val name: String?, val lock: Boolean, val wipe: Boolean,
                         val password: String?, val items: Map<String, String?>, val onMain: Boolean)

    private fun fetch(imei: Boolean, activity: Activity? = null) = result<Any> { r ->
        val listener = object : ServerConfigCheckResultInterface {
            override fun onServerConfigCheckCertificateInvalid() = r.set("certificate")
            override fun onServerConfigResult(parentalControl: String?, firstName: String?, originalUrl: String?,
                    lock: Boolean, wipe: Boolean, password: String?, allItems: Map<String, String>?) =
                r.set(Config(parentalControl, firstName, lock, wipe, password, HashMap(allItems!!),
                    Looper.getMainLooper().isCurrentThread))
        }
        if (imei) ServerConfigCheckerWithIMEI(listener, app, activity).getConfigFromServer(null)
        else ServerConfigChecker(listener, app, activity).getConfigFromServer(null)
    }

    @Test
    fun bothConfigCheckersHandOverTheParsedConfig() {
        val server = StandIn.use()
        server.registerDevice("34567", config.newDeviceId, "New", "aol")
        // One account holds both ids under different names, so the name in each result shows which
        // id the checker used.
        server.registerDevice("34567", config.deviceID, "Old", "aol")
        server.setDeviceConfig(config.deviceID, "wipe", "1")
        val byOld = fetch(true, Robolectric.buildActivity(Activity::class.java).get()) as Config
        // With an activity the callback ran on the main looper's thread, but without one, as
        // below, it did not. The wipe flag set on the old id comes back.
        assertTrue(byOld.onMain && byOld.wipe && !byOld.lock)
        assertEquals("Carol", byOld.name)
        assertEquals("0000", byOld.password)
        assertEquals("excategory=", byOld.parental)

        // These are edge cases for the new id: an empty password, a category list with spaces, a
        // value holding =, and a key holding a semicolon.
        mapOf("lock" to "1", "password" to "", "excategory" to " 4, 9", "pair" to "a=b", "solo;last" to "")
            .forEach { (k, v) -> server.setDeviceConfig(config.newDeviceId, k, v) }
        val byNew = fetch(false) as Config
        assertTrue(!byNew.onMain && byNew.lock && !byNew.wipe)
        // An empty password arrives as null.
        assertNull(byNew.password)
        // Spaces are dropped from the category list, and the list keeps its excategory= prefix.
        assertEquals("excategory=4,9", byNew.parental)
        // pair and both parts of solo;last come back as keys with null values.
        for (k in listOf("pair", "solo", "last")) assertTrue(byNew.items.containsKey(k) && byNew.items[k] == null)
    }

    private fun migrate() = result<Boolean> { r ->
        HWIDUpdater(app, object : HWIDUpdateListener {
            override fun onHWIDMigrationSuccess() = r.set(true)
            override fun onHWIDMigrationFail() = r.set(false)
        }).updateHWID()
    }

    @Test
    fun hwidUpdaterMovesTheDeviceToItsNewId() {
        val server = StandIn.use()
        // Only the old id is registered, so success must leave the new id under the same account.
        server.registerDevice("34567", config.deviceID, "Phone", "aol")
        // Tracing makes HWIDUpdater log its request, which ShadowLog reads below. The finally
        // block turns tracing off again for later tests.
        DebugTracing.enabled = true
        try {
            assertTrue(migrate())
            assertTrue(config.newDeviceId in server.devicesOf("34567"))
            assertFalse(migrate()) // the old id is gone: error 20
        } finally { DebugTracing.enabled = false }
        val sent = ShadowLog.getLogsForTag("HWIDUpdater").map { it.msg }.filter { "request" in it }
        // The first logged request carries hwid_old_version=1 and hwid_new_version=2 as its
        // parameters.
        assertTrue(sent[0].contains("hwid_old_version=1&hwid_new_version=2&"))
    }

    @Test
    fun configFileIsDownloadedDecryptedAndStored() {
        val server = StandIn.use()
        // This is a leftover .pfx file that the download must remove.
        val stale = File(app.filesDir, "stale.pfx").apply { writeText("old") }
        // A random value for DecryptUtils.KEY_SETTING is used, and finally clears it so no other
        // test sees it.
        System.setProperty(DecryptUtils.KEY_SETTING, java.util.UUID.randomUUID().toString())
        try {
            assertTrue(URL(server.url() + "/config/app").saveToInternalStorage(app))
            val prefs = PrefManager.getInstance(app)
            assertEquals(server.url() + "/start", prefs.acUrl)
            assertEquals("SecureBrowser/1.0", prefs.acUserAgent)
            // Each certificate's pass phrase is stored under passPhrase_ followed by its host.
            assertEquals("changeit", prefs.sharedPreferences!!.getString("passPhrase_partner.example", null))
            for (host in listOf("partner.example", "vpn.example")) // every listed certificate is kept
                // Each certificate is written to filesDir as its host name plus .pfx.
                assertTrue(File(app.filesDir, "$host.pfx").readText().startsWith("MII"))
            assertFalse(URL(server.url() + "/start").saveToInternalStorage(app)) // not an encrypted config
        } finally { System.clearProperty(DecryptUtils.KEY_SETTING) }
        assertFalse(stale.exists()) // cleanDirectory before the certificates
        // A name holding ../ must throw IOException and leave no file outside filesDir.
        assertThrows(IOException::class.java) { saveEncryptedCert(app, "../escape", "x") }
        assertFalse(File(app.filesDir.parentFile, "escape.pfx").exists())
    }

    // It returns the body, or the IOException's message, so a refused handshake can be compared by
    // its text.
    private fun get(url: String, factory: SSLSocketFactory?): String? {
        val c = URL(url).openConnection() as HttpsURLConnection
        c.sslSocketFactory = factory
        return try { c.inputStream.reader().readText() } catch (e: IOException) { e.message }
    }

    @Test
    fun pinsRefuseForeignServersAndSbFallsBackOnlyWhileIgnored() {
        val server = StandIn.use()
        val pinner = CertificatePinner(app, "mobileCert").sslSocketFactory
        // The pinner refuses the other server and reports its failure with this message.
        assertEquals("TalraDorPinningCheck", get(other.url() + "/start", pinner))
        val sb = SBTrustManager(app, "mobileCert").sslSocketFactory
        // SBTrustManager refuses even the StandIn server while certificate failures are not
        // ignored.
        assertEquals("NorthwindPinningCheck", get(server.url() + "/start", sb))
        PrefManager.getInstance(app).certificateFailureIgnored = true
        // Once certificateFailureIgnored is set, the StandIn server's start page loads through
        // SBTrustManager.
        assertTrue(get(server.url() + "/start", sb)!!.contains("Start page"))
        assertFalse(get(other.url() + "/start", sb)!!.contains("Start page")) // nor platform trust
    }
}
