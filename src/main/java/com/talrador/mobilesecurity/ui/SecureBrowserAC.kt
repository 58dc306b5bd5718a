/*
 * Extends the library BrowserAC with the app's toolbar and, when dynamic branding is enabled, a
 * brand-specific status bar colour. super.onCreate runs before my_toolbar is looked up. The
 * toolbar is then installed as the action bar with a custom back icon and no title. The up button
 * finishes with RESULT_OK, and other menu items go to BrowserAC. setStatusBarColour is a top-level
 * function that can be called with any Activity.
 */
package com.talrador.mobilesecurity.ui

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.TalraDor.securebrowserlibv2.BrowserAC
import com.talrador.mobilesecurity.R
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.config.AppConfig

class SecureBrowserAC : BrowserAC() {
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		//my custom toolbar
		val myToolbar = findViewById<Toolbar>(R.id.my_toolbar)
		myToolbar.visibility = View.VISIBLE
		setSupportActionBar(myToolbar)
		supportActionBar?.setHomeAsUpIndicator(R.drawable.securebrowserbackbtn)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		supportActionBar?.setDisplayShowTitleEnabled(false)
		if(AppConfig.getInstance().dynamycBrandEnabled){
			setStatusBarColour(this)
		}
		
	}
	
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			android.R.id.home -> {
				// Up returns RESULT_OK with no data intent.
				setResult(Activity.RESULT_OK, null)
				finish()
				true
			}
			else -> {
				// If we got here, the user's action was not recognized.
				// Invoke the superclass to handle it.
				super.onOptionsItemSelected(item)
			}
		}
	}
}

/**
 * Builds the colour name from "colorPrimaryDark_" and the stored brand id, e.g. brand id "x" gives
 * "colorPrimaryDark_x", and resolves it by name in a fixed package rather than through R.
 * getIdentifier returns 0 when no such colour exists, and then plain colorPrimaryDark is used.
 */
fun setStatusBarColour(activity: Activity) {

	val colorName = "colorPrimaryDark_"+ PrefManager.getInstance(activity).dynamicBrandId
	var resourceColorId = activity.resources.getIdentifier(colorName, "color", "com.aol.aoldatamask")
	if(resourceColorId == 0){
		resourceColorId = activity.resources.getIdentifier("colorPrimaryDark", "color", "com.aol.aoldatamask");
	}
	
	// Draw an opaque status bar background so its colour can be set
	activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
	activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

	activity.window.statusBarColor = ContextCompat.getColor(activity, resourceColorId)
	
}
