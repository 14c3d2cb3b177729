/*
 * Shows a settings screen of external hardware entries and opens the matching connection screen
 * when one is tapped. The activity hosts the nested preference fragment and hands itself to it as
 * the click listener when the fragment attaches. It then maps the tapped preference key to a
 * target activity. The fragment never starts activities itself; it only forwards keys. A new entry
 * therefore needs both an XML preference and a branch in the key mapping.
 */
package com.dalledor.apps.iform.core.settings

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.DividerItemDecoration

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.BlueThermConnectionsActivity
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.zebraprinting.ZebraConnectionActivity

class ExternalHardwareActivity : IdleTimeoutActivity(), ExternalHardwareItemClickListener {
    /**
     * The listener field is not kept when a fragment is recreated, so it is set here each time one
     * attaches. Without it, taps are ignored because the fragment calls the listener through a
     * safe call.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is ExternalHardwareFragment) {
            fragment.listener = this
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Using replace rather than add keeps one fragment in the container even when onCreate
        // runs again.
        fragmentTransaction.replace(R.id.settings_content, ExternalHardwareFragment())
        fragmentTransaction.commit()
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.prefs_title_external_hardware), true)
    }

    override fun onExternalHardwareItemClick(key: String) {
        // Keys are compared with string resources, so they must match the keys in
        // external_hardware_preferences; any other key throws.
        val intent: Intent = when (key) {
            getString(R.string.prefs_key_bluetherm) -> {
                Intent(this, BlueThermConnectionsActivity::class.java)
            }
            getString(R.string.prefs_key_zebra_devices) -> {
                Intent(this, ZebraConnectionActivity::class.java)
            }
            else -> {
                throw IllegalArgumentException("Invalid Preference Key")
            }
        }

        startActivity(intent)
    }

    class ExternalHardwareFragment : PreferenceFragmentCompat() {

        internal var listener: ExternalHardwareItemClickListener? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.external_hardware_preferences, rootKey)
            // Only direct children of the screen get a listener, so preferences nested inside a
            // category would not forward taps.
            for (i in 0 until preferenceScreen.preferenceCount) {
                val preference: Preference = preferenceScreen.getPreference(i)
                preference.onPreferenceClickListener =
                        object : Preference.OnPreferenceClickListener {
                            override fun onPreferenceClick(preference: Preference): Boolean {
                                listener?.onExternalHardwareItemClick(preference.key)
                                // Returning true marks the click as handled.
                                return true
                            }

                        }
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            listView.addItemDecoration(dividerItemDecoration)

        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
