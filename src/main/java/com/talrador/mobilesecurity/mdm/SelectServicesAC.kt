/*
 * Runs the screen where the user turns protection services on or off, or removes the app. Start
 * with the checkbox ticked goes to device admin activation, or straight to DevicePasswordAC when
 * the config already flags admin as checked. onActivityResult then moves through the steps in
 * order: an accepted admin prompt opens the password screen, and an accepted password starts
 * MyService, opens Dashboard and finishes. An unticked checkbox or a declined admin prompt ends in
 * a confirmation dialog that can stop MyService and close the screen. The "registration" extra
 * read in onCreate is carried through to the Dashboard launch.
 */
package com.talrador.mobilesecurity.mdm

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.TalraDor.common.DebugTracing
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig
import com.talrador.mobilesecurity.core.MSAppCompatActivity
import com.talrador.mobilesecurity.ui.Dashboard

class SelectServicesAC : MSAppCompatActivity(), View.OnClickListener {

    /**
     * Only whether this is null matters: when non-null, Dashboard gets the extra
     * registration=success.
     */
    var registrationIntent: String? = null

    var debugTracing = DebugTracing.getInstance()
    var appConfig : MobileSecurityAppConfig = MobileSecurityAppConfig.getInstance()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        registrationIntent = intent.getStringExtra("registration")
        setContentView(R.layout.select_services_ac)
        if (savedInstanceState == null) {
            debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onCreate: null")
        } else {
            debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onCreate: NOT null")
        }

    }

    /**
     * Capture is allowed only while the screenshot protection preference is off, so true here
     * means protection is disabled.
     */
    public override fun isScreenCaptureEnabled(): Boolean {
        Log.d("SCREEN_PROTECTION","Screen protection is turned ${if(PrefManager.getInstance(this).screenShotProtectionEnabled) "on" else "off"}")
        return !PrefManager.getInstance(this).screenShotProtectionEnabled
    }

    /**
     * Passing 0, 0 removes the closing animation, in line with the NO_ANIMATION flag used when the
     * next screens are started.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onStart(){
        super.onStart()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onStart")

        // This runs on every onStart, so the checkbox is reset from stored config each time the
        // screen becomes visible again, replacing any toggle made before leaving it.
        val servicesCheckBox = findViewById<CheckBox>(R.id.servicesCheckbox)
        servicesCheckBox.isChecked = appConfig.areServicesSelected()
        val start_button = findViewById<Button>(R.id.startButton)
        start_button.setOnClickListener(this)
        val uninstall_button = findViewById<Button>(R.id.uninstallButton)
        uninstall_button.setOnClickListener(this)
    }

    override fun onResume(){
        super.onResume()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onResume")
    }

    override fun onPause(){
        super.onPause()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onPause")
    }

    override fun onStop(){
        super.onStop()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onStop")
    }

    override fun onDestroy(){
        super.onDestroy()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onDestroy")
    }

    override fun onRestart(){
        super.onRestart()
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onRestart")
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == com.aol.aoldatamask.R.id.uninstallButton) {
            // The admin component is deactivated first, then the system uninstall screen is opened
            // for the package in the URI; this activity stays open behind it.
            val deviceAdmin = ComponentName(this@SelectServicesAC, DeviceAdminManager::class.java)
            val mDPM = applicationContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            mDPM.removeActiveAdmin(deviceAdmin)
            val packageUri = Uri
                    .parse("package:com.example.partner.app")
            val uninstallIntent = Intent(
                    Intent.ACTION_DELETE, packageUri)
            startActivity(uninstallIntent)
        } else if (id == com.aol.aoldatamask.R.id.startButton) {

            // The checkbox state at click time decides the path: ticked starts the enable chain,
            // unticked asks whether to stop.
            val servicesCheckBox = findViewById<CheckBox>(R.id.servicesCheckbox)
            if (servicesCheckBox.isChecked) {

                // When admin is already flagged, the activation prompt is skipped and the password
                // step is reached directly, the same step a successful activation leads to in
                // onActivityResult.
                if (appConfig.isDeviceAdminManagerChecked){
                    Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager is enabled device password is invoked")
                    val intent = Intent(this, DevicePasswordAC::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    startActivityForResult(intent, DEVICE_PASSWORD_RESULT)
                }else{
                    Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager is disabled device manager invoked")
                    val deviceAdmin = ComponentName(this@SelectServicesAC, DeviceAdminManager::class.java)
                    // This is the system prompt to activate DeviceAdminManager; the user's answer
                    // returns to onActivityResult as DEVICE_ADMIN_RESULT.
                    val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin)
                    startActivityForResult(intent, DEVICE_ADMIN_RESULT)
                }

            } else {
                stopServicesConfirm()
            }
        }
    }

    /**
     * Both dialog buttons share this listener; only the positive button stops MyService and closes
     * the screen, while the negative one just dismisses the dialog.
     */
    var stopServicesConfirmClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener{
        override fun onClick(dialog: DialogInterface, which: Int) {
            if(which == DialogInterface.BUTTON_POSITIVE){
                stopService(Intent(this@SelectServicesAC, MyService::class.java))
                this@SelectServicesAC.finish()
            }
        }
    }
    /**
     * Reached from two places: Start pressed with the checkbox unticked, and a declined admin
     * activation.
     */
    private fun stopServicesConfirm(){
        val builder = AlertDialog.Builder(this)
        builder.setMessage(resources.getString(R.string._StopServicesConfirm_))
        builder.setPositiveButton(resources.getString(R.string._StopText_), stopServicesConfirmClickListener)
        builder.setNegativeButton(resources.getString(R.string._CancelText_), stopServicesConfirmClickListener)
        builder.show()
    }



    /**
     * Request codes for startActivityForResult; onActivityResult matches only the first two.
     */
    companion object {
        const val DEVICE_ADMIN_RESULT = 41
        const val DEVICE_PASSWORD_RESULT = 42
        const val BROWSER_AC_RESULT = 43
        const val BROWSER_INTRO_RESULT = 44
    }

    /**
     * For example, requestCode 41 with RESULT_OK opens the password screen, 41 with any other
     * result asks to stop, 42 with RESULT_OK starts the service and dashboard, and 42 otherwise
     * stops the service. Other codes are only logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        debugTracing.SBLog("lifecycle", this.javaClass.toString() + ":onActivityResult ")
        Log.d("MOBILESAFE_ADMIN", "onActivityResult with " + requestCode)
        if (requestCode == DEVICE_ADMIN_RESULT) {
            Log.d("MOBILESAFE_ADMIN", "DeviceAdminManager results received")
            if (resultCode == Activity.RESULT_OK) {
                val intent = Intent(this, DevicePasswordAC::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivityForResult(intent, DEVICE_PASSWORD_RESULT)
            } else {
                stopServicesConfirm()
            }
        }else if (requestCode == DEVICE_PASSWORD_RESULT) {
            Log.d("MOBILESAFE_ADMIN", "DevicePassword results received")
            if (resultCode == Activity.RESULT_OK) {

                val serviceIntent = Intent(this@SelectServicesAC, MyService::class.java)
                this.startService(serviceIntent)

                val dashboardIntent = Intent(this, Dashboard::class.java)

                dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                if(registrationIntent != null ){
                    dashboardIntent.putExtra("registration", "success")
                }
                // This activity finishes on the next line, so the result requested under
                // BROWSER_AC_RESULT is not handled here.
                startActivityForResult(dashboardIntent, BROWSER_AC_RESULT)
                this@SelectServicesAC.finish()
            } else {
                // A cancelled password step stops the service without asking and leaves this
                // screen open.
                stopService(Intent(this@SelectServicesAC, MyService::class.java))
            }
        }
    }

    /**
     * The empty body makes the back key do nothing, so the screen is left only through its
     * buttons, the dialog or the result chain.
     */
    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
