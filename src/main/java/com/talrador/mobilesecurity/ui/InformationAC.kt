/*
 * Shows the information screen by placing an InformationFragment in the fragment_host container,
 * only on first creation, because a re-created activity gets the fragment back from its fragment
 * manager.
 */
package com.talrador.mobilesecurity.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talrador.mobilesecurity.R

class InformationAC : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_host)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, InformationFragment()).commit()
        }
    }
}
