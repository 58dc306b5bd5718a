/*
 * A screen with two buttons. One opens the system screen for setting a new password and waits for
 * its result; the other skips. The caller reads the outcome from this activity's result.
 */
package com.talrador.mobilesecurity.mdm

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.R

/**
 * Asks the user to set a device password. Skip answers RESULT_CANCELED; coming back from the
 * system's password screen (whatever its result) answers RESULT_OK.
 */
class DevicePasswordAC : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.device_password_ac)
        findViewById<Button>(R.id.setPasswordButton).setOnClickListener {
            startActivityForResult(Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), SET_PASSWORD_RESULT)
        }
        findViewById<Button>(R.id.skipPasswordButton).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request made by the set-password button is handled. A result with any other
        // request code leaves the activity open.
        if (requestCode == SET_PASSWORD_RESULT) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        /**
         * Request code that ties the password screen's result back to onActivityResult.
         */
        const val SET_PASSWORD_RESULT = 51
    }
}
