package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment

/**
 * The secure keyboard row: opens the input-method settings, where the keyboard is turned on.
 */
class SecureKeyboardClickListener(private val row: View, private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
    }
}
