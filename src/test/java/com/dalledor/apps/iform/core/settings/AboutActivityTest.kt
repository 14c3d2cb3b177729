package com.dalledor.apps.iform.core.settings

import android.content.Intent
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.Screens.settle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    @Test
    fun showsVersionAndMemoryAndOpensContactAndLegalPages() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        fun pref(key: Int) = (about.supportFragmentManager.findFragmentById(R.id.settings_content) as PreferenceFragmentCompat)
            .findPreference<Preference>(about.getString(key))!!

        assertEquals("1.0", pref(R.string.prefs_key_version).summary)
        assertTrue(Regex("\\d+ MB of \\d+ MB").matches(pref(R.string.prefs_key_memory_usage).summary!!))

        pref(R.string.prefs_key_contact).performClick()
        val email = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, email.action)
        assertArrayEquals(arrayOf(about.getString(R.string.contact_dalledor_to)), email.getStringArrayExtra(Intent.EXTRA_EMAIL))

        pref(R.string.prefs_key_legal).performClick()
        settle(200)
        pref(R.string.prefs_key_privacy_policy).performClick()
        val page = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(about.getString(R.string.url_privacy_policy), page.dataString)
        assertEquals(about.getString(R.string.prefs_title_legal), about.supportActionBar?.title)
    }
}
