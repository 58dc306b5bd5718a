package com.talrador.mobilesecurity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.TalraDor.appConfiguration.AppConfigBase
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command (not part of the test run): launches the app against the stand-in
 * and prints what the screen shows. -Dshow.member=ID starts with that member registered.
 */
@RunWith(RobolectricTestRunner::class)
class ShowScreen {

    @Test
    fun show() {
        val server = StandIn.use()
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // This runs before MainActivity is built, so the stored member id and the server's device
        // record already exist when it starts.
        java.lang.System.getProperty("show.member")?.let {
            PrefManager.getInstance(context).memberId = it
            server.registerDevice(it, AppConfigBase.getInstance().newDeviceId, "Robolectric", "aol")
        }
        var activity: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the first activity started by MainActivity is followed, and its intent is passed on
        // so that any extras reach the new activity.
        shadowOf(activity).nextStartedActivity?.let { next ->
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
        println("=== Screen: ${activity.javaClass.simpleName} ===")
        print(activity.window.decorView, "")
    }

    private fun print(view: View, indent: String) {
        // Returning here skips the whole subtree of a hidden or gone view.
        if (view.visibility != View.VISIBLE) return
        // EditText is checked first because it is a TextView subclass, and an empty field prints
        // its hint, or nothing.
        when (view) {
            is EditText -> println("$indent[field] ${view.text.ifEmpty { view.hint ?: "" }}")
            is TextView -> if (view.text.isNotEmpty()) println("$indent${if (view.isClickable) "[button] " else ""}${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
