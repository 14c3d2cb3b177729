/*
 * Checks the idle timeout with a company interval of two hours. After a touch restarts the timer,
 * 119 idle minutes start nothing, while two more minutes start the login screen with a cleared
 * task and set signedIn to false.
 */
package com.dalledor.apps.iform.core.activities

import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.dalledor.apps.iform.core.Screens
import com.dalledor.apps.iform.core.settings.AccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class IdleTimeoutActivityTest {

    @Test
    fun companyIntervalSendsAnIdleUserToTheLoginScreen() {
        Screens.signIn(idleHours = "2")
        val screen = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        Screens.settle()                                 // the company's interval is read
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMinutes(90))
        screen.onUserInteraction()                       // a touch starts the two hours again
        // Timeline: 90 minutes, a touch, then 119 minutes makes 209 since launch but only 119
        // since the touch; two more minutes make 121 and cross the two-hour mark.
        looper.idleFor(Duration.ofMinutes(119))
        assertNull(shadowOf(screen).nextStartedActivity)

        looper.idleFor(Duration.ofMinutes(2))
        val login = shadowOf(screen).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(screen).getBoolean("signedIn", true))
    }
}
