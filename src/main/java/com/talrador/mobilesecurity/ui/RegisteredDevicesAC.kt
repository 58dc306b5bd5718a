/*
 * Hosts the registered-devices list in the fragment_host container, added only on first creation.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.R

/**
 * Hosts the registered-devices list; the fragment sets this activity's result.
 */
class RegisteredDevicesAC : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_host)
        if (savedInstanceState == null) {
            val fragment = RegisteredDevicesFragment()
            // The launching intent's extras become the fragment's arguments, which is how a device
            // list such as the "device_list_string" extra reaches it.
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
        }
    }
}
