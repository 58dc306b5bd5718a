/*
 * Shows the registration form for an email address and a confirmation code and passes them on
 * through the base class's login(). onAttach builds a RegistrationStyle8Presenter around the host
 * activity, so the presenter exists before any click handler can run. Clicking verify stores the
 * trimmed fields in creds and shows the progress bar, and each failure callback hides the bar
 * again. A cancelled member gets a dialog whose buttons open the help page or place a phone call.
 * The call first goes through a CALL_PHONE runtime permission request when that permission is not
 * yet granted. The field text survives re-creation through the saved-state bundle.
 */
package com.talrador.mobilesecurity.register.ui

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.Alerts
import com.talrador.mobilesecurity.android.DialogNegativeClickListener
import com.talrador.mobilesecurity.android.DialogPositiveClickListener
import com.talrador.mobilesecurity.android.System
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.network.register.RegistrationResponse
import com.talrador.mobilesecurity.network.register.model.RegistrationCreds
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.presenter.RegistrationStyle8Presenter
import com.talrador.mobilesecurity.ui.UnSecureWebViewAC

class RegistrationFragment: BaseRegistrationFragment(){


    /************************ Registration Lifecycle **************************/
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. Passing true would add it twice.
        return inflater.inflate(R.layout.frag_registration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the text written by onSaveInstanceState, so the keys here must match the keys
        // used there. A missing key yields an empty string rather than null.
        if (savedInstanceState != null) {
            Log.d("FRAGMENT", "Readingd the data " + savedInstanceState.toString())

            val emailAddress = savedInstanceState.getString("email_key", "")
            requireView().findViewById<EditText>(R.id.editLoginEmailAddress).setText(emailAddress)

            val memberId = savedInstanceState.getString("member_id_key", "")
            // The member id key fills the confirmation code field, the same field that
            // onSaveInstanceState reads it from.
            requireView().findViewById<EditText>(R.id.editLoginConfimrationCode).setText(memberId)
        }

        requireView().findViewById<Button>(R.id.buttonVerifyIdentity)
            .setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Both fields are trimmed, so a field holding only spaces reaches login()
                        // as an empty string.
                        creds = RegistrationCreds(
                            requireView().findViewById<EditText>(R.id.editLoginEmailAddress).text.toString().trim(),
                            requireView().findViewById<EditText>(R.id.editLoginConfimrationCode).text.toString().trim()
                        )

                        // The bar is shown before login() so it is up while the request runs. The
                        // failure callbacks below hide it again.
                        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                        progressBar.visibility = View.VISIBLE
                        login()
                    }
                }
            )

        requireView().findViewById<Button>(R.id.clickHereButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Opens the help page in the app's own web view activity, with the address
                    // passed under the url extra. This differs from aolHelpListener, which hands
                    // the same address to ACTION_VIEW.
                    val intent = Intent(requireActivity(), UnSecureWebViewAC::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    intent.putExtra("url", getString(R.string._RegistrationHelpURL_))
                    startActivity(intent)
                }
            })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException unless the host activity implements
        // RegistrationContract.View. The presenter is given the activity, not this fragment, as
        // its view.
        val view = activity as RegistrationContract.View
        val config = AppConfig.getInstance()
        val system = System.getInstance(context)
        val presenter = RegistrationStyle8Presenter(view, config, system)
        // Runs on attach, before onViewCreated wires the buttons, so the presenter is set before
        // any click can call login().
        setPresenter(presenter)
    }
    /************************ Registration Lifecycle **************************/


    /************************ Not-Eligible Dialog Actions **************************/
    private val aolHelpListener: DialogPositiveClickListener = object : DialogPositiveClickListener{
        // Handles the positive button of the not-eligible dialog. It opens the help URL through
        // ACTION_VIEW, so a handler outside the app shows it rather than the in-app web view.
        override fun onPositiveClick() {
            activity!!.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string._RegistrationHelpURL_))
                )
            )
        }
    }

    /**
     * ACTION_CALL dials straight away and needs CALL_PHONE. It is only reached after that
     * permission is confirmed granted, either by the check below or in onRequestPermissionsResult.
     */
    private fun performCall(){
        val callIntent = Intent(Intent.ACTION_CALL)
        callIntent.data = Uri.parse("tel:1-800-555-0100")
        startActivity(callIntent)
    }

    private val aolCallListener: DialogNegativeClickListener = object : DialogNegativeClickListener{
        // Calls at once if CALL_PHONE is already granted. Otherwise it asks for the permission and
        // leaves the call to onRequestPermissionsResult. The fragment's own requestPermissions is
        // used so that the result comes back to this fragment.
        override fun onNegativeClick() {
            if (ActivityCompat.checkSelfPermission(activity!!, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                performCall()
            } else {
                requestPermissions(arrayOf(android.Manifest.permission.CALL_PHONE), 12345)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the request code sent by aolCallListener is handled, so the two values must stay
        // equal. An empty grant array, as when the request is interrupted, places no call and
        // shows nothing, and so does a denial.
        if (requestCode == 12345) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                performCall()
            }
        }
    }
    /************************ Not-Eligible Dialog Actions **************************/

    override fun onRegistrationValidationFailed(reasonCode: Int) {
        super.onRegistrationValidationFailed(reasonCode)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        // A blank email marks the email field and a blank code the membership number field. Any
        // other code marks no field here.
        if (reasonCode == RegistrationCreds.BLANK_EMAIL) {
            val emailEditText = requireView().findViewById<EditText>(R.id.editLoginEmailAddress)
            val errorStr = resources.getString(R.string._EmailAddressEmpty_)
            emailEditText.error = errorStr
        } else if (reasonCode == RegistrationCreds.BLANK_CONFIRMATION_CODE) {
            val memberIdEditText = requireView().findViewById<EditText>(R.id.editLoginConfimrationCode)
            val errorStr = resources.getString(R.string._MembershipNumberEmpty_)
            memberIdEditText.error = errorStr
        }
    }

    override fun onRegistrationFailed(errorCode: Int) {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
        // Already registered and cancelled members get their own alerts and never reach the base
        // handler. Every other code falls back to it.
        when (errorCode) {
            RegistrationResponse.ALREADY_REGISTERED -> {
                Alerts.showAlert(
                    activity!!,
                    resources.getString(R.string._AlreadyRegistered_)
                )
            }
            RegistrationResponse.CANCELLED_MEMBER -> {
                // Builds a dialog with a title, a message and three button labels. aolHelpListener
                // and aolCallListener take the positive and negative clicks, and the null between
                // them passes no listener in that slot.
                Alerts.showAlert(activity!!,
                    getString(R.string._NotEligible_),
                    resources.getString(R.string._AccessDenied_),
                    resources.getString(R.string._MoreInfo_),
                    resources.getString(R.string._CancelText_),
                    resources.getString(R.string._CallThisNumber_),
                    aolHelpListener,
                    null,
                    aolCallListener)
            }
            else -> {
                super.onRegistrationFailed(errorCode)
            }
        }

    }

    override fun onRegistrationFailed(errorCode: Int, data: String) {
        // Unlike the single-argument overload, this one always runs the base handler first and
        // then hides the bar.
        super.onRegistrationFailed(errorCode, data)
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    override fun onNetworkconnectionFailed() {
        super.onNetworkconnectionFailed()
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    /**
     * Saves the raw, untrimmed field text under the same keys that onViewCreated reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        var emailId = requireView().findViewById<EditText>(R.id.editLoginEmailAddress).text.toString()
        outState.putString("email_key", emailId)
        val memberId = requireView().findViewById<EditText>(R.id.editLoginConfimrationCode).text.toString()
        outState.putString("member_id_key", memberId)
        Log.d("FRAGMENT", "Saved the data")
    }
}
