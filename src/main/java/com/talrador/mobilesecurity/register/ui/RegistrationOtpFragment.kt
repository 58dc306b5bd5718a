/*
 * Handles the second registration step, which copies the email, device name and member id or code
 * from the first step and adds a one-time code before calling login(). The first step's
 * credentials are kept in the fragment arguments and read back on each access of
 * registrationCreds, so they survive re-creation. onAttach builds a RegistrationStyle3Presenter
 * around the host activity, which must implement RegistrationContract.View. Both the continue
 * button and the textNewCode link set creds, show the progress bar and call login(). The success
 * callback and each failure callback run the base handler and then hide the bar.
 */
package com.talrador.mobilesecurity.register.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.app.SBLogger
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.RegistrationValidator
import com.talrador.mobilesecurity.register.RegistrationValidatorHandler
import com.talrador.mobilesecurity.register.presenter.RegistrationStyle3Presenter

class RegistrationOtpFragment(): BaseRegistrationFragment(),
    RegistrationValidatorHandler {

    // The first step's credentials travel in the arguments, so the system can re-create this
    // fragment through the no-argument constructor after rotation or process restore.
    constructor(registrationCreds: RegistrationCreds) : this() {
        // putSerializable needs RegistrationCreds to be Serializable. The key must match the one
        // read by the registrationCreds getter.
        arguments = Bundle().apply { putSerializable("registrationCreds", registrationCreds) }
    }

    /**
     * Throws IllegalStateException when the fragment has no arguments, as when the no-argument
     * constructor is used on its own. A missing key gives null, and the cast to a non-null type
     * then throws NullPointerException.
     */
    val registrationCreds: RegistrationCreds
        get() = requireArguments().getSerializable("registrationCreds") as RegistrationCreds

    /*
    This couples the fragment to the validator.
     */
    var registrationValidator:RegistrationValidator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_otp_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.buttonOtpContinue)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                   // Trimmed so a code of only spaces counts as empty and shows the alert instead
                   // of calling login().
                   var otpCode = requireView().findViewById<EditText>(R.id.editLoginOtpCode).text.toString().trim()
                    if(otpCode.isEmpty()){
                        Alerts.showAlert(
                            activity!!,
                            resources.getString(R.string._OtpCodeEmpty_)
                        )
                    }else {
                        // Copies the three first-step fields and adds only the typed code. The
                        // named arguments keep each value matched to its parameter.
                        creds = RegistrationCreds(
                            emailId = registrationCreds.emailId,
                            deviceName = registrationCreds.deviceName,
                            memberIdOrCode = registrationCreds.memberIdOrCode,
                            otp = otpCode
                        )
                        SBLogger.log("sb.","buttonOtpContinue")
                        SBLogger.log("sb.",creds.emailId)
                        SBLogger.log("sb.",creds.deviceName)
                        SBLogger.log("sb.",creds.memberIdOrCode)
                        // Shown only on the non-empty path, so an empty code leaves the bar hidden
                        // and only the alert appears.
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                        progressBar.visibility = View.VISIBLE
                        login()
                    }
                }
            })

        requireView().findViewById<TextView>(R.id.textNewCode)
            .setOnClickListener(object : View.OnClickListener{
                override fun onClick(view: View?) {
                    // Sends the first-step fields with a fixed otp literal in place of user input.
                    // This path has no empty check, so it runs even when the code field is blank.
                    creds = RegistrationCreds(
                        emailId = registrationCreds.emailId,
                        deviceName = registrationCreds.deviceName,
                        memberIdOrCode = registrationCreds.memberIdOrCode,
                        otp = "Sentry3ay0TP"
                    )
                    SBLogger.log("sb.","textNewCode")
                    SBLogger.log("sb.",creds.emailId)
                    SBLogger.log("sb.",creds.deviceName)
                    SBLogger.log("sb.",creds.memberIdOrCode)
                    SBLogger.log("sb.",creds.otp)

                    val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                    progressBar.visibility = View.VISIBLE
                    login()
                }
            })

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // As in the first step, the cast requires the host activity to implement
        // RegistrationContract.View. This step builds a RegistrationStyle3Presenter instead of the
        // Style8 one.
        val view = activity as RegistrationContract.View
        val config = AppConfig.getInstance()
        val system = System.getInstance(context)
        val presenter = RegistrationStyle3Presenter(view, config, system)
        setPresenter(presenter)
    }

    /**
     * Unlike the first step, this fragment also hides the bar on success, after the base handler
     * has run.
     */
    override fun onRegistrationSuccess() {
        super.onRegistrationSuccess()
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        SBLogger.log("sb.RegistrationOtpFragment","onRegistrationSuccess")
    }

    override fun onRegistrationValidationFailed(reasonCode: Int) {
        super.onRegistrationValidationFailed(reasonCode)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onRegistrationFailed(errorCode: Int) {
        super.onRegistrationFailed(errorCode);
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onRegistrationFailed(errorCode: Int, data: String) {
        super.onRegistrationFailed(errorCode,data);
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onNetworkconnectionFailed() {
        super.onNetworkconnectionFailed();
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    /**
     * Only the base state is saved. Unlike the first step's fields, the typed code is not written
     * to the bundle here.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onLoginCredentialsCheckSuccess(creds: RegistrationCreds) {
        TODO("Not yet implemented")
    }

    override fun onLoginCredentialCheckFailed(reasonCode: Int) {
        TODO("Not yet implemented")
    }

}
