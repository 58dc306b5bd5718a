/*
 * Routes the app's start. A registered user is sent on at once and this activity finishes; anyone
 * else gets the registration layout with the credentials step. Each presenter callback goes to
 * whichever BaseRegistrationFragment is in registrationContainer at that moment. A success on the
 * credentials step swaps in the one-time-code step, and a success there ends registration.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.mdm.SelectServicesAC
import com.talrador.mobilesecurity.register.RegistrationContract
import com.talrador.mobilesecurity.register.ui.BaseRegistrationFragment
import com.talrador.mobilesecurity.register.ui.RegistrationFragment
import com.talrador.mobilesecurity.register.ui.RegistrationOtpFragment

/**
 * The start: registration for a new user, the dashboard for a registered one. It is the
 * registration presenters' view and forwards each callback to the step shown.
 */
class MainActivity : AppCompatActivity(), RegistrationContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so a registered start never inflates the registration
        // layout and `step` stays null.
        if (PrefManager.getInstance(this).isRegistered) {
            openDashboard(false)
            return
        }
        setContentView(R.layout.activity_main)
        // Only on first creation: after a re-creation such as a rotation, the fragment manager
        // restores the step that was shown, and replacing it would drop a one-time-code step back
        // to the credentials step.
        if (savedInstanceState == null) show(RegistrationFragment())
    }

    private fun show(fragment: BaseRegistrationFragment) {
        // commitNow makes the new fragment visible to `step` at once, so a presenter callback that
        // arrives right after the swap reaches it.
        supportFragmentManager.beginTransaction().replace(R.id.registrationContainer, fragment).commitNow()
    }

    private val step: BaseRegistrationFragment?
        get() = supportFragmentManager.findFragmentById(R.id.registrationContainer) as? BaseRegistrationFragment

    private fun openDashboard(registered: Boolean) {
        // Example: after a one-time-code success with servicesRequired true, the user goes to
        // SelectServicesAC; the registered-at-start path passes false and always lands on
        // Dashboard.
        val target = if (registered && AppConfig.getInstance().servicesRequired) SelectServicesAC::class.java else Dashboard::class.java
        val intent = Intent(this, target)
        if (registered) intent.putExtra("registration", "success")
        startActivity(intent)
        finish()
    }

    override fun setPresenter(presenter: RegistrationContract.Presenter) {
        step?.setPresenter(presenter)
    }

    override fun onRegistrationSuccess() {
        // With no step (the registered path never adds one), the callback is dropped.
        val current = step ?: return
        if (current is RegistrationOtpFragment) {
            current.onRegistrationSuccess()
            openDashboard(true)
        } else {
            show(RegistrationOtpFragment(current.creds))
        }
    }

    override fun onRegistrationValidationFailed(reasonCode: Int) { step?.onRegistrationValidationFailed(reasonCode) }
    override fun onRegistrationFailed(errorCode: Int) { step?.onRegistrationFailed(errorCode) }
    override fun onRegistrationFailed(errorCode: Int, data: String) { step?.onRegistrationFailed(errorCode, data) }
    override fun onNetworkconnectionFailed() { step?.onNetworkconnectionFailed() }
    override fun onCertificateInvalid() { step?.onCertificateInvalid() }
}
