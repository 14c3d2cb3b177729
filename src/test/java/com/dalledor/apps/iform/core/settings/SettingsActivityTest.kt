package com.dalledor.apps.iform.core.settings

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.Screens.settle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
    private var activity = controller.get()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.settings_content) as PreferenceFragmentCompat

    /** Opens a sub-screen of the root settings the way a tap on its row does. */
    private fun open(key: Int): PreferenceFragmentCompat {
        fragment().findPreference<Preference>(activity.getString(key))!!.performClick()
        settle(200)
        return fragment()
    }

    @Test
    fun extraLargeImageSizeIsStoredOnlyOnceTheAlertIsConfirmed() {
        val elements = open(R.string.prefs_key_element_settings)
        assertTrue(elements is SettingsActivity.ElementSettingsFragment)
        val imageSize = elements.findPreference<ListPreference>(activity.getString(R.string.prefs_key_image_size))!!
        val key = activity.getString(R.string.prefs_key_image_size)

        assertTrue(imageSize.callChangeListener("large"))
        assertFalse(imageSize.callChangeListener("extra_large"))
        settle(200)
        val alert = activity.supportFragmentManager.findFragmentByTag("extra_large_image_size_alert") as DialogFragment
        assertEquals("medium", prefs.getString(key, null))     // the default, kept

        (alert.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(200)
        assertEquals("extra_large", prefs.getString(key, null))
        assertEquals("extra_large", imageSize.value)
    }

    @Test
    fun anOpenSubScreenIsKeptWhenTheActivityIsRecreated() {
        open(R.string.prefs_key_element_settings)
        activity = controller.recreate().get()
        settle(200)
        assertTrue(fragment() is SettingsActivity.ElementSettingsFragment)
        activity.onBackPressed()
        settle(200)
        assertTrue(fragment() is SettingsActivity.SettingsFragment)
    }

    @Test
    fun assignedRecordDownloadAndUserHeaderSwitchesStayLinked() {
        val api = open(R.string.prefs_key_api_settings)
        fun switch(key: Int) = api.findPreference<SwitchPreferenceCompat>(activity.getString(key))!!
        val assigned = switch(R.string.prefs_key_api_assigned_record_download)
        val header = switch(R.string.prefs_key_api_user_header)
        assertFalse(assigned.isChecked || header.isChecked)          // the api_* defaults

        assigned.performClick()
        assertTrue(header.isChecked && prefs.getBoolean(activity.getString(R.string.prefs_key_api_user_header), false))
        header.performClick()
        assertFalse(assigned.isChecked || prefs.getBoolean(activity.getString(R.string.prefs_key_api_assigned_record_download), true))
        // the user's own choice now counts over the server's default
        assertTrue(activity.getSharedPreferences("api_setting_changes", 0)
            .getBoolean(activity.getString(R.string.prefs_key_api_user_header), false))
    }
}
