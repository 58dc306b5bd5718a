package com.talrador.mobilesecurity.core

import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Base activity of the app's screens: unless a screen allows screen capture, its window is marked
 * FLAG_SECURE (no screenshots, hidden in the recent-apps preview).
 */
open class MSAppCompatActivity : AppCompatActivity() {

    protected open fun isScreenCaptureEnabled(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!isScreenCaptureEnabled()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        super.onCreate(savedInstanceState)
    }
}
