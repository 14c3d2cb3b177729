/*
 * Runs HomeActivity against StubServer. A sync must end in a report alert and fill in the user
 * line, and dismissing that report must not start the login screen. Logout must then show its own
 * alert, whose button starts the login screen with a cleared task and removes the stored password.
 */
package com.dalledor.apps.iform.core.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.Screens.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun syncShowsItsReportAndLogoutSignsOutToTheLoginScreen() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // commit() writes synchronously, so these values are stored before the activity is built.
        prefs.edit().putString("username", "alice").putString("password", "secret1")
            .putString("serverName", StubServer.start()).commit()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The fragment is looked up again on each call, so a newer alert that replaced the old one
        // is seen; the result is null while no such fragment or dialog exists.
        fun alert() = (home.supportFragmentManager.findFragmentByTag("alert_dialog_fragment") as DialogFragment?)
            ?.dialog as AlertDialog?

        home.findViewById<View>(R.id.btn_sync).performClick()
        // Waits up to two minutes for both the report alert and the full name taken from the
        // synced user row.
        waitUntil(120_000) { alert()?.isShowing == true && home.findViewById<TextView>(R.id.tv_user).text == "Alice Ng" }
        assertTrue(alert()!!.findViewById<TextView>(android.R.id.message)!!.text.endsWith("Synchronization successful"))
        // After the sync, the last-sync line must no longer end with the 'never' string.
        assertFalse(home.findViewById<TextView>(R.id.tv_last_sync).text.endsWith(home.getString(R.string.never)))
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()    // the button's listener runs from a posted message
        // Drains every intent the home screen has started so far, as component class names.
        fun started() = generateSequence { shadowOf(home).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(LoginActivity::class.java.name in started())    // a report's OK keeps the user signed in

        home.findViewById<View>(R.id.btn_logout).performClick()
        // the report's alert may still be closing: wait for the logout's own
        waitUntil(120_000) {
            alert()?.getButton(DialogInterface.BUTTON_POSITIVE)?.text == home.getString(R.string.go_to_login) &&
                alert()!!.findViewById<TextView>(android.R.id.message)!!.text.endsWith(home.getString(R.string.logged_out))
        }
        alert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // last() keeps only the final started intent, so any earlier starts are skipped.
        val login = generateSequence { shadowOf(home).nextStartedActivity }.last()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // Masking keeps the check true when other flags are set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(prefs.getString("password", null))
    }
}
