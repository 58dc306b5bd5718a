/*
 * Hosts DashboardMenuFragment in fragmentContainer. When started with a "helpfromfailure" URL, it
 * also opens UnSecureWebViewAC on that URL.
 */
package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.R

class Dashboard : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_host)
        // Skipped on recreation: the fragment manager restores the menu fragment, and the help
        // page is not opened again.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, DashboardMenuFragment()).commit()
            // the secure keyboard's root warning sends its help page here
            intent.getStringExtra("helpfromfailure")?.let { startActivity(Intent(this, UnSecureWebViewAC::class.java).putExtra("url", it)) }
        }
    }
}
