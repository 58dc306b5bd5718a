/*
 * Drives a registration step from the UI side. login builds the "mobileCert" trust manager and
 * hands the stored creds to the presenter, whose outcome returns through the View methods. On
 * success the member is stored; failures show alerts, and a failure with server data opens
 * RegisteredDevicesAC. A device picked there is deregistered through an inline
 * DeRegistrationContract.View, and when that succeeds login runs again. The flow repeats until
 * registration succeeds or the user stops.
 */
package com.talrador.mobilesecurity.register.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.SBTrustManager
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.DeRegistrationContract
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.presenter.DeRegistrationPresenter
import com.talrador.mobilesecurity.ui.RegisteredDevicesAC

/**
 * A registration step: it holds the step's credentials and presenter, and the handling that both
 * steps share. The host activity forwards the presenter's callbacks here.
 */
open class BaseRegistrationFragment : Fragment(), RegistrationContract.View {

    /**
     * Read by login and by onRegistrationSuccess, so whatever the step puts here is what gets sent
     * and stored.
     */
    var creds = RegistrationCreds()
    /**
     * While this is null, login sends nothing, because the safe calls skip both start and login.
     */
    private var presenter: RegistrationContract.Presenter? = null

    override fun setPresenter(presenter: RegistrationContract.Presenter) {
        this.presenter = presenter
    }

    fun login() {
        // A new trust manager is built on every attempt, including retries after the certificate
        // dialog and after a device replacement.
        val mobileCert = SBTrustManager(requireContext(), "mobileCert")
        presenter?.start()
        presenter?.login(creds, mobileCert.sslSocketFactory!!, mobileCert)
    }

    /** The member is stored and may log out from now on. */
    override fun onRegistrationSuccess() {
        val prefs = PrefManager.getInstance(requireContext())
        // Both ids get the value the user entered as membership number or confirmation code.
        prefs.memberId = creds.memberIdOrCode
        prefs.localMemberId = creds.memberIdOrCode
        prefs.showLogout = true
    }

    /**
     * Does nothing in this class; subclasses may override it to show the reason.
     */
    override fun onRegistrationValidationFailed(reasonCode: Int) {}

    override fun onRegistrationFailed(errorCode: Int) {
        // The two OTP codes get their own messages. Any other code is filled into the generic
        // failure text.
        val message = when (errorCode) {
            RegistrationResponse.INVALID_OTP -> getString(R.string._OtpCodeInvalid_)
            RegistrationResponse.EXPIRED_OTP -> getString(R.string._OtpCodeSent_)
            else -> getString(R.string._RegistrationFailed_, errorCode)
        }
        Alerts.showAlert(requireActivity(), message)
    }

    /** The member's device limit is reached: the user picks a device to replace. */
    override fun onRegistrationFailed(errorCode: Int, data: String) {
        // The server's data is passed on unparsed as "device_list_string". The picked device comes
        // back in onActivityResult.
        val intent = Intent(requireContext(), RegisteredDevicesAC::class.java)
        intent.putExtra("device_list_string", data)
        startActivityForResult(intent, REPLACE_DEVICE_REQUEST)
    }

    override fun onNetworkconnectionFailed() {
        Alerts.showAlert(requireActivity(), getString(R.string._RegistrationNetworkError_))
    }

    /** OK records that the user ignores the failure, and tries again. */
    override fun onCertificateInvalid() {
        // The progress bar, if the layout has one, is hidden before the dialog. Cancel only closes
        // the dialog.
        view?.findViewById<View>(R.id.progressBar)?.visibility = View.GONE
        AlertDialog.Builder(requireActivity())
            .setMessage(R.string._InvalidCertificate_)
            .setPositiveButton(R.string._InvalidCertificateDialogOkText_) { _, _ ->
                PrefManager.getInstance(requireContext()).certificateFailureIgnored = true
                // The flag is stored before login, so it is already saved when the new attempt
                // starts.
                login()
            }
            .setNegativeButton(R.string._CancelText_, null)
            .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK answer with data from the replace-device request continues. Cancelling
        // the list leaves the step as it was.
        if (requestCode != REPLACE_DEVICE_REQUEST || resultCode != Activity.RESULT_OK || data == null) return
        // A missing hwid is sent as "", and a missing brand falls back to the configured brand.
        val device = hashMapOf(
            "hwid" to (data.getStringExtra("device_hwid") ?: ""),
            "brand" to (data.getStringExtra("device_brand") ?: AppConfig.getInstance().brand)
        )
        val mobileCert = SBTrustManager(requireContext(), "mobileCert")
        // A separate presenter whose view is deRegistrationView, so its outcome reaches that
        // object and not this fragment's registration callbacks directly.
        val deRegistration = DeRegistrationPresenter(deRegistrationView, AppConfig.getInstance(), System.getInstance(requireContext()))
        deRegistration.start()
        deRegistration.logout(device, mobileCert.sslSocketFactory!!, mobileCert)
    }

    /** After the picked device is removed, registration goes on. */
    private val deRegistrationView = object : DeRegistrationContract.View {
        override fun setPresenter(presenter: DeRegistrationContract.Presenter) {}
        // With the chosen device removed, the same creds are sent again.
        override fun onDeRegistrationSuccess() = login()
        override fun onDeRegistrationFailed(errorCode: Int) = this@BaseRegistrationFragment.onRegistrationFailed(errorCode)
        // The server data is dropped here. A deregistration failure with data therefore shows the
        // generic code alert instead of reopening the device list.
        override fun onDeRegistrationFailed(errorCode: Int, data: String) = this@BaseRegistrationFragment.onRegistrationFailed(errorCode)
        override fun onNetworkconnectionFailed() = this@BaseRegistrationFragment.onNetworkconnectionFailed()
        // OK on that dialog calls login rather than logout, so the removal itself is not retried.
        override fun onCertificateInvalid() = this@BaseRegistrationFragment.onCertificateInvalid()
    }

    companion object {
        /**
         * Request code that marks the RegisteredDevicesAC result in onActivityResult.
         */
        const val REPLACE_DEVICE_REQUEST = 31
    }
}
