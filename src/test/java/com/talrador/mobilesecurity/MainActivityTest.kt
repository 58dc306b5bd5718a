/*
 * Checks MainActivity's two start paths: with nothing stored it shows the credentials step, and
 * once a member id is stored the next MainActivity starts Dashboard and finishes.
 */
package com.talrador.mobilesecurity

import android.widget.Button
import com.talrador.mobilesecurity.android.PrefManager
import com.talrador.mobilesecurity.ui.Dashboard
import com.talrador.mobilesecurity.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun newUserSeesRegistrationAndRegisteredMemberTheDashboard() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(first.findViewById(R.id.editLoginEmailAddress))
        assertNotNull(first.findViewById(R.id.editLoginConfimrationCode))
        assertEquals("Verify identity", first.findViewById<Button>(R.id.buttonVerifyIdentity).text.toString())

        // Storing a member id is enough for the next MainActivity to take the registered path.
        PrefManager.getInstance(first).memberId = "12345"
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Dashboard::class.java.name, shadowOf(second).nextStartedActivity.component!!.className)
        assertTrue(second.isFinishing)
    }
}
