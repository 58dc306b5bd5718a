/*
 * Walks registration through MainActivity against its own MobileServer: the certificate choice,
 * empty fields, server and network failures, the not-eligible dialog, the one-time-code step
 * across a re-creation, the device-limit screen and the validators' reason codes. Before each test
 * the server URL setting points at that server and a fresh MainActivity is built; after each test
 * StandIn.use() runs again. Results arrive asynchronously, so alert clears earlier dialogs, runs
 * the action and waits for a new dialog before comparing its message.
 */
package com.talrador.mobilesecurity

import android.Manifest.permission.CALL_PHONE
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler
import com.talrador.mobilesecurity.register.validator.*
import com.talrador.mobilesecurity.ui.*
import com.talrador.stubs.MobileServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAlertDialog

/** A server of its own: these paths add and remove members' devices. */
@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    companion object {
        /**
         * Started lazily, once for the class, on a free port.
         */
        val server: MobileServer by lazy { MobileServer.start(0, org.conscrypt.Conscrypt.newProvider(), "stubs/server.p12") }
        const val ALICE = "alice@example.com"
    }

    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    private val prefs get() = PrefManager.getInstance(main)

    @Before fun start() {
        // Set before the activity is built, so its first request goes to this class's server.
        java.lang.System.setProperty(AppConfigBase.SERVER_URL_SETTING, server.url())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After fun restore() { StandIn.use() }

    private fun edit(id: Int) = main.findViewById<EditText>(id)
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    /**
     * The one-time-code step is on screen when its continue button exists.
     */
    private val otpShown get() = main.findViewById<View>(R.id.buttonOtpContinue) != null

    private fun step1(email: String, code: String) {
        edit(R.id.editLoginEmailAddress).setText(email)
        edit(R.id.editLoginConfimrationCode).setText(code)
        click(R.id.buttonVerifyIdentity)
    }

    private val AlertDialog.text get() = shadowOf(this).message.toString()

    private fun alert(id: Int, vararg args: Any, action: () -> Unit): AlertDialog {
        // Reset first, so a dialog from an earlier step cannot satisfy the wait.
        ShadowAlertDialog.reset()
        action()
        StandIn.await("an alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        // The message must equal the string formatted with args, for example _RegistrationFailed_
        // with 20.
        return ShadowAlertDialog.getLatestAlertDialog().also { assertEquals(main.getString(id, *args), it.text) }
    }
    /**
     * Idles the main looper so that work posted by the button runs before the next assertion.
     */
    private fun AlertDialog.press(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    private fun toOtpScreen() {
        prefs.certificateFailureIgnored = true
        step1(ALICE, "12345")
        StandIn.await("the one-time-code screen") { otpShown }
    }

    @Test fun confirmationCodeReachesOneTimeCodeScreenAfterCertificateChoice() {
        // The first request meets the certificate alert; accepting it stores the choice and
        // registration goes on.
        alert(R.string._InvalidCertificate_) { step1("dave@example.com", "ACT-777") }.press(BUTTON_POSITIVE)
        assertTrue(prefs.certificateFailureIgnored)
        StandIn.await("the one-time-code screen") { otpShown }
        assertNotNull(server.lastOtp("dave@example.com"))
    }

    @Test fun emptyFieldsAreMarked() {
        step1("", "12345")
        // An empty field gets an error on the field itself and no request runs, so the progress
        // bar stays hidden.
        assertEquals(main.getString(R.string._EmailAddressEmpty_), edit(R.id.editLoginEmailAddress).error)
        step1(ALICE, "")
        assertEquals(main.getString(R.string._MembershipNumberEmpty_), edit(R.id.editLoginConfimrationCode).error)
        assertEquals(View.GONE, main.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test fun serverAndNetworkFailuresShowTheirAlerts() {
        prefs.certificateFailureIgnored = true
        // Code 99999 is refused, with error 20 in the message.
        alert(R.string._RegistrationFailed_, 20) { step1(ALICE, "99999") }

        // A device with the id this app sends, already on 45678, makes that code answer with the
        // already-registered alert.
        server.registerDevice("45678", AppConfigBase.getInstance().newDeviceId, "This phone", "aol")
        alert(R.string._AlreadyRegistered_) { step1("dave@example.com", "45678") }

        java.lang.System.setProperty(AppConfigBase.SERVER_URL_SETTING, "https://127.0.0.1:1")
        alert(R.string._RegistrationNetworkError_) { step1(ALICE, "12345") }
        assertFalse(otpShown)
    }

    @Test fun notEligibleDialogAndHelpLink() {
        prefs.certificateFailureIgnored = true
        val help = main.getString(R.string._RegistrationHelpURL_)
        // Positive opens the help URL in the system browser; negative asks for CALL_PHONE and,
        // once granted, starts a call to a tel: number.
        alert(R.string._NotEligible_) { step1("carol@example.com", "34567") }.press(BUTTON_POSITIVE)
        shadowOf(main).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(help, it.dataString) }

        alert(R.string._NotEligible_) { step1("carol@example.com", "34567") }.press(BUTTON_NEGATIVE)
        val request = shadowOf(main).lastRequestedPermission
        assertArrayEquals(arrayOf(CALL_PHONE), request.requestedPermissions)
        // The grant is delivered by hand because Robolectric records the permission request
        // without answering it.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        shadowOf(main).nextStartedActivity.let { assertEquals(Intent.ACTION_CALL, it.action); assertTrue(it.dataString!!.startsWith("tel:")) }

        // The click-here link opens the same help URL in the plain web view.
        click(R.id.clickHereButton)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(UnSecureWebViewAC::class.java.name, page.component!!.className)
        val web = Robolectric.buildActivity(UnSecureWebViewAC::class.java, page).setup().get()
        assertEquals(help, shadowOf(web.webView).lastLoadedUrl)
    }

    @Test fun rightCodeRegistersAndOpensDashboard() {
        toOtpScreen()
        controller.recreate() // a rotation: the system re-creates the one-time-code step
        // The restored step still accepts the code, which depends on MainActivity adding the first
        // step only when there is no saved state.
        edit(R.id.editLoginOtpCode).setText(server.lastOtp(ALICE))
        click(R.id.buttonOtpContinue)
        StandIn.await("the dashboard") { main.isFinishing }
        val next = shadowOf(main).nextStartedActivity
        // Dashboard rather than SelectServicesAC, so servicesRequired is false in this
        // configuration.
        assertEquals(Dashboard::class.java.name, next.component!!.className)
        assertEquals("success", next.getStringExtra("registration"))
        // Both member ids and the logout flag are stored on success.
        assertEquals("12345", prefs.memberId)
        assertEquals("12345", prefs.localMemberId)
        assertTrue(prefs.showLogout)
    }

    @Test fun emptyWrongAndNewCode() {
        toOtpScreen()
        val first = server.lastOtp(ALICE)
        // An empty code is stopped with its alert, a wrong code gets the invalid alert, and asking
        // for a new code replaces the server's last code while the step stays on screen.
        alert(R.string._OtpCodeEmpty_) { click(R.id.buttonOtpContinue) }
        edit(R.id.editLoginOtpCode).setText("wrong")
        alert(R.string._OtpCodeInvalid_) { click(R.id.buttonOtpContinue) }
        alert(R.string._OtpCodeSent_) { click(R.id.textNewCode) }
        assertNotEquals(first, server.lastOtp(ALICE))
        assertTrue(otpShown)
        assertFalse(main.isFinishing)
    }

    private fun devicesScreen(intent: Intent) = Robolectric.buildActivity(RegisteredDevicesAC::class.java, intent).setup().get()
    private val Activity.list get() = findViewById<RecyclerView>(R.id.registeredDevicesListView)
    private fun Activity.row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun deviceLimitReplacesPickedDeviceAndRegistrationGoesOn() {
        prefs.certificateFailureIgnored = true
        step1("bob@example.com", "23456")
        var started: IntentForResult? = null
        // The device-limit answer starts RegisteredDevicesAC for a result; the request is kept so
        // the result can be fed back later.
        StandIn.await("the registered-devices screen") { shadowOf(main).nextStartedActivityForResult?.also { started = it } != null }
        // Built from that intent, whose extras become the fragment's arguments.
        val ac = devicesScreen(started!!.intent)
        assertEquals(main.getString(R.string._DeviceLimitReachedWarning_), ShadowAlertDialog.getLatestAlertDialog().text)
        // The row shows the label, and the OS with its version, from the server's list.
        assertEquals("Old phone", ac.row(0).text(R.id.registeredDeviceNameTextView))
        assertEquals("ANDROID 13", ac.row(0).text(R.id.registeredDeviceOSVersionTextView))

        val replace = ac.findViewById<Button>(R.id.buttonReplace)
        // Replace stays disabled until a row is picked.
        assertFalse(replace.isEnabled)
        ac.row(0).performClick()
        assertTrue(replace.isEnabled)
        alert(R.string._ReplaceDeviceConfirm_) { replace.performClick() }.press(BUTTON_POSITIVE)
        assertTrue(ac.isFinishing)
        // The picked device's hwid comes back in the device_hwid extra.
        assertEquals("hwid-old-1", shadowOf(ac).resultIntent.getStringExtra("device_hwid"))

        // Feeding the result to MainActivity resumes registration: the picked device is removed
        // and the one-time-code step appears.
        shadowOf(main).receiveResult(started!!.intent, Activity.RESULT_OK, shadowOf(ac).resultIntent)
        StandIn.await("the one-time-code screen") { otpShown }
        assertFalse("hwid-old-1" in server.devicesOf("23456"))
    }

    @Test fun cancelOnDeviceLimitScreen() {
        // A hand-made list in the device_list_string extra, so this screen needs no server.
        val xml = "<registered><phone label=\"Laptop\" os=\"ANDROID\" version=\"14\" hwid=\"h2\" brand=\"aol\">dev-8</phone></registered>"
        val ac = devicesScreen(Intent(main, RegisteredDevicesAC::class.java).putExtra("device_list_string", xml))
        ac.findViewById<Button>(R.id.buttonCancel).performClick()
        assertTrue(ac.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ac).resultCode)
    }

    /** The step-1 validator's reason, or step 2's when an otp is given; null when valid. */
    private fun reason(email: String, code: String, otp: String? = null): Int? {
        // Stays null unless the failure callback fires.
        var reason: Int? = null
        val handler = object : RegistrationValidatorHandler {
            override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) {}
            override fun onLoginCredentialCheckFailed(reasonCode: Int) { reason = reasonCode }
        }
        val creds = RegistrationCreds(emailId = email, memberIdOrCode = code, otp = otp ?: "")
        (if (otp != null) RegistrationStyle3Validator(creds) else RegistrationStyle8Validator(creds)).validateCreds(handler)
        return reason
    }

    @Test fun validatorCodes() {
        // Examples: no @ gives 2, a 101-character address gives 3, a space in the code gives 12,
        // 21 digits give 13, three digits give 14, and an activation-style code passes.
        assertEquals(2, reason("alice", "12345"))
        assertEquals(3, reason("a".repeat(95) + "@x.com", "12345"))
        assertEquals(12, reason(ALICE, "12 45"))
        assertEquals(13, reason(ALICE, "1".repeat(21)))
        assertEquals(14, reason(ALICE, "123"))
        assertNull(reason(ALICE, "ACT-777"))
        // With an otp the second-step validator runs: empty gives 51, and a single digit passes.
        assertEquals(51, reason(ALICE, "12345", otp = ""))
        assertNull(reason(ALICE, "12345", otp = "1"))
    }

    @Test fun registrationResponseKeepsAColonInTheDeviceList() {
        val xml = "<registered><phone label=\"a:b\">x</phone></registered>"
        // errorCode reads the number after "error", and xmlData is everything after the first ":
        // ", so the label's own colon stays.
        RegistrationResponse("error 34: $xml").let { assertEquals(34, it.errorCode()); assertEquals(xml, it.xmlData) }
    }
}
