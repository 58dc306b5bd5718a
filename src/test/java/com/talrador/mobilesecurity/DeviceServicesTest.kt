/*
 * Drives SelectServicesAC through its start, refuse and uninstall paths, answering each
 * started-for-result activity and each stop confirmation by hand. It checks the device-admin
 * state, MyService starts and stops, and the screenshot flag. It also runs MyService against
 * StandIn's server to see lock and wipe happen, and the tamper check against a props file and an
 * installed package. answer consumes the next started-for-result activity, so its calls must
 * follow the order in which the screen asks: device admin first, then the device password.
 */
package com.talrador.mobilesecurity

import android.app.*
import android.app.admin.DevicePolicyManager
import android.content.*
import android.content.DialogInterface.*
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import android.widget.CheckBox
import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.core.*
import com.talrador.mobilesecurity.mdm.*
import com.talrador.mobilesecurity.ui.Dashboard
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DeviceServicesTest {
    /**
     * Getters, so each read asks Robolectric for the current application and its
     * DevicePolicyManager.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val admin get() = ComponentName(app, DeviceAdminManager::class.java)
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * Class name compared with the started and stopped service intents.
     */
    private val service = MyService::class.java.name

    private fun screen() = Robolectric.buildActivity(SelectServicesAC::class.java,
        Intent(app, SelectServicesAC::class.java).putExtra("registration", "")).setup().get()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.box() = findViewById<CheckBox>(R.id.servicesCheckbox)
    /**
     * Returns the request intent so that its action or component can be asserted.
     */
    private fun Activity.answer(code: Int) =
        shadowOf(this).nextStartedActivityForResult.intent.also { shadowOf(this).receiveResult(it, code, null) }

    private fun answerStop(button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string._StopServicesConfirm_), shadowOf(dialog).message)
        dialog.getButton(button).performClick()
        // Idling the main looper runs the work the button click posts, so the stop or no-stop is
        // visible afterwards.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when no service was stopped since the last call.
     */
    private fun stopped() = shadowOf(app).nextStoppedService?.component?.className

    @Test
    fun startAsksForAdminThenPasswordThenStartsServiceAndDashboard() {
        val ac = screen()
        // FLAG_SECURE is set while screenshot protection is not turned off; the uninstall test
        // turns it off and sees 0.
        assertTrue(ac.window.attributes.flags and FLAG_SECURE != 0)
        // Clicking the checkbox checks it; the start then asks for device admin first.
        ac.box().performClick()
        ac.click(R.id.startButton)
        val adminRequest = ac.answer(Activity.RESULT_OK)
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, adminRequest.action)
        assertEquals(admin, adminRequest.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        // Granting admin leads straight to the device-password request; granting that too starts
        // MyService and the dashboard.
        assertEquals(DevicePasswordAC::class.java.name, ac.answer(Activity.RESULT_OK).component!!.className)
        assertEquals(service, shadowOf(app).nextStartedService.component!!.className)
        val dashboard = shadowOf(ac).nextStartedActivity
        assertEquals(Dashboard::class.java.name, dashboard.component!!.className)
        assertEquals("success", dashboard.getStringExtra("registration"))
        assertTrue(ac.isFinishing)
    }

    @Test
    fun refusedAdminAsksToStopAndRefusedPasswordStopsTheService() {
        val off = screen()
        off.box().isChecked = true
        off.click(R.id.startButton)
        // Refusing admin with the box checked asks whether to stop the services.
        off.answer(Activity.RESULT_CANCELED)
        answerStop(BUTTON_NEGATIVE)
        // Answering no leaves MyService running.
        assertNull(stopped())

        // With admin already active, the start skips the admin request: the first request answered
        // is the device password.
        shadowOf(dpm).setActiveAdmin(admin)
        val on = screen()
        on.click(R.id.startButton)
        assertEquals(DevicePasswordAC::class.java.name, on.answer(Activity.RESULT_CANCELED).component!!.className)
        // Refusing the password stops MyService but keeps the screen open.
        assertEquals(service, stopped())
        assertFalse(on.isFinishing)
    }

    @Test
    fun uninstallRemovesAdminAndUncheckedStartStopsWhenConfirmed() {
        shadowOf(dpm).setActiveAdmin(admin)
        PrefManager.getInstance(app).screenShotProtectionEnabled = false
        val ac = screen()
        assertEquals(0, ac.window.attributes.flags and FLAG_SECURE)
        // Uninstall first drops device admin, then starts the platform delete request.
        ac.click(R.id.uninstallButton)
        assertFalse(dpm.isAdminActive(admin))
        assertEquals(Intent.ACTION_DELETE, shadowOf(ac).nextStartedActivity.action)
        // An unchecked box turns start into a stop; confirming stops MyService and closes the
        // screen.
        ac.box().isChecked = false
        ac.click(R.id.startButton)
        answerStop(BUTTON_POSITIVE)
        assertEquals(service, stopped())
        assertTrue(ac.isFinishing)
    }

    @Test
    fun myServiceLocksAndWipesWhenTheServerAsks() {
        val server = StandIn.use()
        val hwid = AppConfigBase.getInstance().deviceID // ConfigValues.USE_IMEI: the old id
        server.registerDevice("34567", hwid, "Service phone", "aol")
        // The server is told to both lock and wipe this device.
        listOf("lock", "wipe").forEach { server.setDeviceConfig(hwid, it, "1") }
        shadowOf(dpm).setActiveAdmin(admin)
        // Creates the service and delivers one start command (flags 0, start id 1).
        Robolectric.buildService(MyService::class.java).create().startCommand(0, 1)
        // Waits for exactly one wipe call; the lock shows as the keyguard being locked.
        StandIn.await("wipe") { shadowOf(dpm).wipeCalledTimes == 1L }
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
    }

    /**
     * Returns the listener's answer; the check has to call it before returning, or the !! fails.
     */
    private fun tampered(): Boolean {
        var result: Boolean? = null
        MSRootCheckHelper.checkDeviceTampered(Robolectric.buildActivity(Activity::class.java).get(),
            object : DeviceTamperedListener {
                override fun onDeviceTamperedDetectionComplete(tampered: Boolean) { result = tampered }
            })
        return result!!
    }

    @Test
    fun rootManagerOrDangerousPropMarkTheDeviceTampered() {
        // A fresh environment is not tampered.
        assertFalse(tampered())
        val props = File(System.getenv("GETPROP_FILE"))
        try {
            // A debuggable property in the file named by GETPROP_FILE marks the device tampered;
            // the file is deleted afterwards, so the following check sees the package alone.
            props.writeText("ro.debuggable=1")
            assertTrue(tampered())
        } finally { props.delete() }
        // An installed package with a listed root-manager name is enough on its own.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.topjohnwu.magisk" })
        assertTrue(tampered())
    }
}
