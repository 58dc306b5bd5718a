/*
 * Robolectric tests for the keyboard service and the secure web view's input connection. A
 * BrowserAC's SecureWebView yields a SecureWebViewInputConnection. That connection targets the
 * page Recorder and is wrapped in a second Recorder that logs what the keyboard sends. The
 * service's input is then started on it, and keys are tapped on the shown KeyboardView. The
 * editor's private commands are routed into the service through the input manager shadow, behind a
 * latch. The tests check plain keys before the key exchange, encrypted ones after it, stale
 * ciphertext, and the root warning dialog.
 */
package com.talrador.mobilesecurity

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.TalraDor.appConfiguration.AppConfigBase
import com.TalraDor.secureInput.SecureWebViewInputConnection
import com.TalraDor.secureInputLib.SecureWebView
import com.TalraDor.securebrowserlibv2.BrowserAC
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.SecureKeyboardService
import com.talrador.mobilesecurity.ui.UnSecureWebViewAC
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class SecureInputTest {

    /** Records what passes through it, then hands it on. */
    class Recorder(next: InputConnection) : InputConnectionWrapper(next, false) {
        /**
         * Copy-on-write lists let entries be added on another thread while the test thread polls
         * and reads them.
         */
        val seen = CopyOnWriteArrayList<String>()
        val bundles = CopyOnWriteArrayList<Bundle>()
        /**
         * Each entry is tagged by kind: commit: plus the text, key: plus the key code, or the bare
         * private command action. The assertions filter on these tags.
         */
        override fun commitText(text: CharSequence, pos: Int) = record("commit:$text") { super.commitText(text, pos) }
        override fun sendKeyEvent(event: KeyEvent) = record("key:${event.keyCode}") { super.sendKeyEvent(event) }
        override fun performPrivateCommand(action: String, data: Bundle?) =
            record(action) { data?.let(bundles::add); super.performPrivateCommand(action, data) }
        /**
         * The entry is added only after the wrapped call returns, so anyone who sees it knows the
         * call has already reached the next connection.
         */
        private fun record(s: String, call: () -> Boolean): Boolean { val ok = call(); seen.add(s); return ok }
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets its own service and no
     * keyboard state carries over.
     */
    private val ime = Robolectric.setupService(SecureKeyboardService::class.java)
    /** The page's own connection, which the host's web view does not give. */
    private val page = Recorder(BaseInputConnection(View(ime), true))

    /**
     * This counts the private commands whose action ends in :remotePublicKey. For example, n=2
     * after startInput has run a second time on the same connection.
     */
    private fun exchanged(sent: Recorder, n: Int = 1) = sent.seen.count { it.endsWith(":remotePublicKey") } == n

    /**
     * The cast lets the tests call startInput as the system would.
     */
    private val input = ime.onCreateInputMethodInterface() as InputMethod
    init { // the token the system gives the keyboard's window (attachToken needs a display area the host lacks)
        // This runs once per instance, before any showKeyboard call needs the keyboard's window.
        ReflectionHelpers.callInstanceMethod<Any>(ime.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
    }

    /** As the system does for a focused editor: the service's input starts on that editor's connection. */
    private fun focus(connection: InputConnection) = input.startInput(connection, EditorInfo())

    /** Shows the service's keyboard, as the system does for the focused editor, and returns its view. */
    private fun showKeyboard(connection: InputConnection): KeyboardView {
        focus(connection)
        ime.showWindow(true)
        // Idling the main looper runs the steps posted by showWindow before the view tree is
        // searched.
        shadowOf(Looper.getMainLooper()).idle()
        return keyboardView(ime.window.window!!.decorView)!!
    }

    /**
     * This is a depth-first search for the first KeyboardView. It returns null if there is none,
     * which showKeyboard turns into a failure through !!.
     */
    private fun keyboardView(v: View): KeyboardView? = v as? KeyboardView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { keyboardView(g.getChildAt(it)) } }

    /** A finger on each key of the keyboard's view. */
    private fun type(keys: KeyboardView, vararg codes: Int) = codes.forEach { code ->
        val key = keys.keyboard.keys.first { it.codes[0] == code }
        // It touches the key's centre so the view's hit test picks that key. first throws if the
        // layout has no key whose primary code matches.
        val (x, y) = key.x + key.width / 2f to key.y + key.height / 2f
        val t = SystemClock.uptimeMillis()
        // A DOWN and then an UP 20 ms later make one tap on the key.
        keys.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        keys.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0))
    }
    /**
     * Each character maps to its char code, so every typed character needs a key whose primary
     * code equals that code.
     */
    private fun type(keys: KeyboardView, text: String) = type(keys, *text.map { it.code }.toIntArray())

    /** While closed, the editor's key (sent on the keyboard's timer thread) has not reached the keyboard yet. */
    private var editorKeyOnItsWay = CountDownLatch(0)

    /** A secure web view (inflated with useSecureInput) whose input method is the service. */
    private fun editor(): SecureWebViewInputConnection {
        val webView: SecureWebView = Robolectric.buildActivity(BrowserAC::class.java).setup().get().webView
        val imm = webView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Private commands that the editor sends through the input manager reach the service's
        // onAppPrivateCommand here. Each command first waits up to 15 seconds on the current
        // latch.
        shadowOf(imm).setAppPrivateCommandListener { _, action, data ->
            editorKeyOnItsWay.await(15, TimeUnit.SECONDS); ime.onAppPrivateCommand(action, data) }
        val conn = webView.onCreateInputConnection(EditorInfo()) as SecureWebViewInputConnection
        // The target is the page recorder, so everything the connection passes on or decrypts ends
        // up in page.seen.
        conn.setTarget(page)
        return conn
    }

    @Test
    fun keysTypedBeforeTheHandshakeArePlainAfterItOnlyEncrypted() {
        editorKeyOnItsWay = CountDownLatch(1)
        val conn = editor()
        val sent = Recorder(conn)
        val keys = showKeyboard(sent)
        type(keys, "hi ")
        // The latch is still closed, so no key has reached the keyboard and these three letters
        // pass straight through.
        assertEquals(listOf("commit:h", "commit:i", "commit: "), page.seen)

        editorKeyOnItsWay.countDown()
        // The test waits for both the remotePublicKey command and isEncrypting before typing the
        // secret; without this the letters could still go through as plain text.
        StandIn.await("key exchange") { exchanged(sent) && conn.isEncrypting() }
        sent.seen.clear(); page.seen.clear()
        type(keys, "pw1")
        // Delete and enter each appear twice in keyEvents, and the same events show up in both
        // recorders, so these keys are not encrypted.
        type(keys, Keyboard.KEYCODE_DELETE, SecureKeyboardService.KEYCODE_ENTER)
        val keyEvents = listOf("key:${KeyEvent.KEYCODE_DEL}", "key:${KeyEvent.KEYCODE_DEL}",
            "key:${KeyEvent.KEYCODE_ENTER}", "key:${KeyEvent.KEYCODE_ENTER}")
        assertEquals(listOf("commit:p", "commit:w", "commit:1") + keyEvents, page.seen)
        // the editor itself got only one-character placeholders, each followed by its ciphertext
        assertEquals(listOf("commitText", "commitText", "commitText") + keyEvents, sent.seen.filter { !it.startsWith("commit:") })
        // This joins the placeholder characters the editor received. Three of them that differ
        // from pw1 show that the real letters never reached it as commits.
        val placeholders = sent.seen.filter { it.startsWith("commit:") }.joinToString("") { it.removePrefix("commit:") }
        assertTrue(placeholders.length == 3 && placeholders != "pw1")
        assertFalse(sent.bundles.any { it.getString("encryptedText") == "p" })
    }

    @Test
    fun ciphertextFromAnEarlierExchangeIsNotCommitted() {
        val conn = editor()
        val sent = Recorder(conn)
        val keys = showKeyboard(sent)
        StandIn.await("key exchange") { exchanged(sent) && conn.isEncrypting() }
        type(keys, "1")
        // The bundle for the encrypted 1 is kept to be replayed later.
        val old = sent.bundles.last()
        page.seen.clear()

        // no key yet on a fresh connection; a new input's exchange on this one replaces the key
        val fresh = editor()
        assertFalse(fresh.performPrivateCommand("commitText", old))
        // Starting input again on the same recorder makes the keyboard send a new key, which the
        // second remotePublicKey count confirms.
        focus(sent)
        StandIn.await("second exchange") { exchanged(sent, 2) && conn.isEncrypting() }
        assertFalse(conn.performPrivateCommand("commitText", old))
        assertEquals(listOf<String>(), page.seen)
    }

    @Test
    fun webViewWithoutTheAttributeUsesThePlainConnection() {
        val activity = Robolectric.buildActivity(BrowserAC::class.java).setup().get()
        assertTrue(activity.webView.onCreateInputConnection(EditorInfo()) is SecureWebViewInputConnection)
        val plain = SecureWebView(activity).onCreateInputConnection(EditorInfo())
        // The classes are compared, so a null from both web views still passes.
        assertEquals(WebView(activity).onCreateInputConnection(EditorInfo())?.javaClass, plain?.javaClass)
    }

    @Test
    fun rootWarningShowsOnceAndItsHelpOpensThePageThroughTheDashboard() {
        showKeyboard(page)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // With the build tags set to test-keys, the keyboard's later showings in this test bring
        // up the root warning.
        ShadowBuild.setTags("test-keys")
        showKeyboard(page)
        showKeyboard(page)
        // Two showings give one AlertDialog, so a warning already on screen is not stacked again.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog })
        var dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(ime.getString(R.string._RootDetectedFatalKeyboard_), shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The neutral button starts an activity from the service's application context. The test
        // follows that intent into Dashboard and then into the web view activity it starts.
        val help = shadowOf(ime.application).nextStartedActivity
        assertEquals("com.aol.aoldatamask.DashboardAC", help.component!!.className)
        val dashboard = Robolectric.buildActivity(Dashboard::class.java, help).setup().get()
        val helpPage = shadowOf(dashboard).nextStartedActivity
        val web = Robolectric.buildActivity(UnSecureWebViewAC::class.java, helpPage).setup().get()
        assertEquals(ime.getString(R.string._RootDetectedFatalHelpWebsite_), shadowOf(web.webView).lastLoadedUrl)

        showKeyboard(page)
        dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing) // each start of the keyboard's view checks again
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppConfigBase.getInstance().isDeviceRootedIgnored)
        // reset clears the latest dialog, so the null below shows that no new warning was created.
        ShadowAlertDialog.reset()
        showKeyboard(page)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
