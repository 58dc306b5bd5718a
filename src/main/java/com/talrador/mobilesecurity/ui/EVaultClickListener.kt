package com.talrador.mobilesecurity.ui

import android.content.Intent
import android.view.View
import androidx.fragment.app.Fragment
import com.talrador.mobilesecurity.config.AppConfig
import com.talrador.mobilesecurity.config.MobileSecurityAppConfig

/**
 * The e-vault row: opens the URL in its tag in the secure browser.
 */
class EVaultClickListener(private val row: View, private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        MobileSecurityAppConfig.getInstance().specificHomePageUrl = row.tag as String
        fragment.startActivity(Intent(row.context, AppConfig.getInstance().secureBrowserClass))
    }
}
