package com.talrador.mobilesecurity

import android.content.Context
import android.content.DialogInterface
import android.inputmethodservice.InputMethodService
import android.os.Bundle
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.secureInput.SecureWebViewInputConnection
import com.TalraDor.secureInputLib.SecureKeyboard
import com.TalraDor.secureInputLib.SecureWebView
import com.TalraDor.securebrowserlibv2.BrowserAC
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.shadows.ShadowBuild

class TestIme : InputMethodService()

@RunWith(RobolectricTestRunner::class)
class SecureInputTest {

    /** Records what passes through it, then hands it on (to `next`, if any). */
    class Recorder(next: InputConnection?) : InputConnectionWrapper(next, false) {
        val seen = CopyOnWriteArrayList<String>()
        val bundles = CopyOnWriteArrayList<Bundle>()
        private val pass = next != null
        override fun commitText(text: CharSequence, pos: Int) = record("commit:$text") { super.commitText(text, pos) }
        override fun setComposingText(text: CharSequence, pos: Int) = record("compose:$text") { super.setComposingText(text, pos) }
        override fun performPrivateCommand(action: String, data: Bundle?): Boolean {
            val ok = !pass || super.performPrivateCommand(action, data)
            seen.add(action); if (data != null) bundles.add(data)
            return ok
        }
        private fun record(s: String, call: () -> Boolean): Boolean { val ok = !pass || call(); seen.add(s); return ok }
    }

    private val keyboard = SecureKeyboard(" ")
    private val page = Recorder(null)

    private fun exchanged(sent: Recorder, n: Int = 1) = sent.seen.count { it.endsWith(":remotePublicKey") } == n

    /** A secure web view (inflated with useSecureInput) whose input method is the keyboard. */
    private fun editor(): SecureWebViewInputConnection {
        val webView: SecureWebView = Robolectric.buildActivity(BrowserAC::class.java).setup().get().webView
        val imm = webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        shadowOf(imm).setAppPrivateCommandListener { _, action, data -> keyboard.myOnAppPrivateCommand(action, data) }
        val conn = webView.onCreateInputConnection(EditorInfo()) as SecureWebViewInputConnection
        conn.setTarget(page)
        return conn
    }

    @Test
    fun textTypedBeforeTheHandshakeIsPlainAfterItOnlyEncrypted() {
        val conn = editor()
        val sent = Recorder(conn)
        keyboard.onStartInput(sent, EditorInfo())
        keyboard.commitText("hi ", 1)
        assertEquals(listOf("commit:hi "), page.seen)

        StandIn.await("key exchange") { exchanged(sent) && conn.isEncrypting() }
        sent.seen.clear(); page.seen.clear()
        keyboard.setComposingText("pass", 1)
        keyboard.commitText("password", 1)
        assertEquals(listOf("compose:pass", "commit:password"), page.seen)
        // the editor itself got only placeholders of the same length, and ciphertext
        assertEquals(4, sent.seen.size)
        assertTrue(sent.seen[0].startsWith("compose:") && sent.seen[0] != "compose:pass" && sent.seen[0].length == 12)
        assertEquals("setComposingText", sent.seen[1])
        assertTrue(sent.seen[2].startsWith("commit:") && sent.seen[2] != "commit:password" && sent.seen[2].length == 15)
        assertEquals("commitText", sent.seen[3])
        assertFalse(sent.bundles.last().getString("encryptedText")!!.contains("password"))
    }

    @Test
    fun ciphertextFromAnEarlierExchangeIsNotCommitted() {
        val conn = editor()
        val sent = Recorder(conn)
        keyboard.onStartInput(sent, EditorInfo())
        StandIn.await("key exchange") { exchanged(sent) && conn.isEncrypting() }
        keyboard.commitText("1234", 1)
        val old = sent.bundles.last()
        page.seen.clear()

        // no key yet on a fresh connection; a new exchange on this one replaces the key
        val fresh = editor()
        assertFalse(fresh.performPrivateCommand("commitText", old))
        keyboard.onStartInput(sent, EditorInfo())
        StandIn.await("second exchange") { exchanged(sent, 2) && conn.isEncrypting() }
        assertFalse(conn.performPrivateCommand("commitText", old))
        assertEquals(listOf<String>(), page.seen)
    }

    @Test
    fun webViewWithoutTheAttributeUsesThePlainConnection() {
        val activity = Robolectric.buildActivity(BrowserAC::class.java).setup().get()
        assertTrue(activity.webView.onCreateInputConnection(EditorInfo()) is SecureWebViewInputConnection)
        val plain = SecureWebView(activity).onCreateInputConnection(EditorInfo())
        assertEquals(WebView(activity).onCreateInputConnection(EditorInfo())?.javaClass, plain?.javaClass)
    }

    @Test
    fun rootWarningShowsOnARootedDeviceUntilIgnored() {
        val ime = Robolectric.setupService(TestIme::class.java)
        val keyboard = SecureKeyboard(" ")
        keyboard.SaveParentView(ime.window.window!!.decorView, ime)
        keyboard.CheckIfRootedAndHandle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        ShadowBuild.setTags("test-keys")
        keyboard.CheckIfRootedAndHandle()
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(ime.getString(R.string._RootDetectedFatalKeyboard_), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val help = shadowOf(ime.application).nextStartedActivity
        assertEquals("com.aol.aoldatamask.DashboardAC", help.component!!.className)
        assertEquals(ime.getString(R.string._RootDetectedFatalHelpWebsite_), help.getStringExtra("helpfromfailure"))

        keyboard.CheckIfRootedAndHandle()
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppConfigBase.getInstance().isDeviceRootedIgnored)
        ShadowAlertDialog.reset()
        keyboard.CheckIfRootedAndHandle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
