package com.dalledor.apps.iform.core.settings

import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.Screens
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountActivityTest {

    @Test
    fun showsTheSignedInUserAndCompany() {
        Screens.signIn(server = "localhost:9443")
        val account = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        val screen = account.supportFragmentManager.findFragmentById(R.id.settings_content) as PreferenceFragmentCompat
        fun summary(key: Int) = screen.findPreference<Preference>(account.getString(key))!!.summary?.toString()

        Screens.waitUntil { summary(R.string.prefs_key_user_company_title) != null }
        assertEquals(listOf("alice", "Alice Ng", "alice@localhost", "localhost:9443", "Harbor Works", "1001"),
            listOf(R.string.prefs_key_username_title, R.string.prefs_key_user_full_name_title, R.string.prefs_key_user_email_title,
                R.string.prefs_key_user_server_name_title, R.string.prefs_key_user_company_title,
                R.string.prefs_key_user_profile_title).map { summary(it) })
    }
}
