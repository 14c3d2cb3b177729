/*
 * Exercises LoginActivity against StubServer with three attempts on one screen. An empty password
 * shows the required-field message and leaves the button enabled. A wrong password shows the
 * server's error without starting anything or setting signedIn. The right password finishes the
 * screen, starts HomeActivity and stores the username, password, server and signedIn.
 */
package com.dalledor.apps.iform.core.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun logsInWithGoodCredentialsOnlyAndRefusesEmptyFields() {
        val server = StubServer.start()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val message = login.findViewById<TextView>(R.id.tv_login_message)
        fun attempt(user: String, password: String) {
            login.findViewById<EditText>(R.id.et_username).setText(user)
            login.findViewById<EditText>(R.id.et_password).setText(password)
            login.findViewById<EditText>(R.id.et_server).setText(server)
            // Cleared before each click, so the next wait only sees the message this attempt
            // produced.
            message.text = ""
            login.findViewById<View>(R.id.btn_login).performClick()
        }
        val prefs = PreferenceManager.getDefaultSharedPreferences(login)

        attempt("alice", "")
        assertEquals(login.getString(R.string.field_required), message.text.toString())
        assertTrue(login.findViewById<View>(R.id.btn_login).isEnabled)

        attempt("alice", "wrong")
        // The wrong-password reply arrives asynchronously, so the test waits for any message
        // before it checks the text.
        waitUntil { message.text.isNotEmpty() }
        assertTrue(message.text.toString(), message.text.contains("Invalid username/password"))
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(prefs.getBoolean("signedIn", false))

        attempt("alice", "secret1")
        waitUntil { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // Compared as one list, so a failure shows all four stored values at once.
        assertEquals(listOf("alice", "secret1", server, "true"), listOf(prefs.getString("username", null),
            prefs.getString("password", null), prefs.getString("serverName", null), prefs.getBoolean("signedIn", false).toString()))
    }
}
