/*
 * Shows the About settings screen: an activity hosts a preference fragment listing contact,
 * version, memory use and a legal entry, and a second preference fragment lists legal documents.
 * The activity and both fragments share one activity-scoped ToolbarViewModel. Each fragment calls
 * updateTitle, and the activity observes titleData to set the action bar title. A click on a legal
 * document reaches the activity through the LegalUrlCallback set in onAttachFragment, and the
 * activity maps the preference key to a URL and opens it in a Custom Tab.
 */
package com.dalledor.apps.iform.core.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.util.Util

class AboutActivity : IdleTimeoutActivity(), LegalUrlCallback {

    /**
     * Runs when a fragment attaches, before that fragment's onCreate, so a LegalFragment has its
     * callback before its preferences can be clicked. Other fragment types are ignored.
     */
    override fun onAttachFragment(fragment: Fragment) {
        if (fragment is LegalFragment) {
            fragment.setCallback(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_content, AboutFragment())
            .commit()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.prefs_title_about), true)
        val toolbarViewModel = ViewModelProviders.of(this).get(ToolbarViewModel::class.java)

        // Each title value a fragment posts, including null, goes straight to the action bar.
        toolbarViewModel.titleData.observe(this, object : Observer<String> {
            override fun onChanged(t: String?) {
                supportActionBar?.setTitle(t)
            }

        })
    }

    class AboutFragment : PreferenceFragmentCompat() {


        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.about_preferences, rootKey)

            // Each lookup is nullable, so a key missing from the XML leaves that entry without a
            // listener or summary rather than failing.
            val contact: Preference? = preferenceScreen.findPreference(getString(R.string.prefs_key_contact))

            contact?.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(p0: Preference?): Boolean {
                    // Sends a plain-text send intent with a single recipient in EXTRA_EMAIL.
                    // Returning true marks the click as handled.
                    val email = Intent(Intent.ACTION_SEND)
                    email.type = "text/plain"
                    email.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>(getString(R.string.contact_dalledor_to)))
                    startActivity(email)
                    return true
                }

            }

            val versionPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_version))
            versionPref?.summary = Util.getVersion(context)

            val memoryPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_memory_usage))
            val runtime = Runtime.getRuntime()
            // Converts bytes to whole megabytes with truncating division by 1024*1024. For
            // example, a 64 MB total with 16 MB free gives 48, and 1.9 MB shows as 1.
            val usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L
            val maxHeapSizeInMB = runtime.maxMemory() / 1048576L
            memoryPref?.summary = getString(
                R.string.prefs_summary_memory_in_use,
                usedMemInMB, maxHeapSizeInMB)

            // The boolean resource is set per build, so white-label builds show no legal entry.
            if(resources.getBoolean(R.bool.prefs_is_whitelabel)) {
                val legalPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_legal))
                preferenceScreen.removePreference(legalPref) // removes the legal pref for whitelabel builds
            }
        }

        override fun onResume() {
            super.onResume()
            // Setting the title again on resume restores it after another fragment of this
            // activity, such as LegalFragment, has changed it.
            val activity = this@AboutFragment.activity
            activity?.let {
                val toolbarViewModel = ViewModelProviders.of(it).get(ToolbarViewModel::class.java)
                val titleString = it.getString(R.string.prefs_title_about)

                toolbarViewModel.updateTitle(titleString)
            }
            val toolbar = activity?.findViewById<Toolbar>(R.id.toolbar)
            if(toolbar != null) {
                // Replaces the toolbar's navigation handler so the up arrow acts as back, which
                // pops any back-stack fragment before leaving the activity.
                toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        this@AboutFragment.activity?.onBackPressed()
                    }

                })
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

    }

    class LegalFragment : PreferenceFragmentCompat() {
        /**
         * Set by the activity's onAttachFragment. A click before it is set would throw
         * UninitializedPropertyAccessException.
         */
        private lateinit var legalUrlCallback:LegalUrlCallback

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.legal_preferences, rootKey)

            val activity = this@LegalFragment.activity
            activity?.let {
                val toolbarViewModel = ViewModelProviders.of(it).get(ToolbarViewModel::class.java)
                val titleString = it.getString(R.string.prefs_title_legal)

                toolbarViewModel.updateTitle(titleString)
            }

            val toolbar = this@LegalFragment.activity?.findViewById<Toolbar>(R.id.toolbar)
            if(toolbar != null) {
                toolbar.setNavigationOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        this@LegalFragment.activity?.onBackPressed()
                    }

                })
            }

            // Only direct children of the screen get this handler, and it forwards the clicked
            // preference's key to the callback.
            for(i in 0 until preferenceScreen.preferenceCount){
                val pref = preferenceScreen.getPreference(i)
                pref.onPreferenceClickListener = object: Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(p0: Preference?): Boolean {
                        legalUrlCallback.onLegalUrlClick(pref.key)
                        return true
                    }

                }
            }
        }

        fun setCallback(callback:LegalUrlCallback) { this.legalUrlCallback = callback }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /**
     * Compares the key against each key resource in turn to pick a URL. For example, the key equal
     * to prefs_key_eula opens url_eula, and a key not listed here throws IllegalArgumentException.
     */
    override fun onLegalUrlClick(key:String) {

        val url = when {

            key == getString(R.string.prefs_key_terms_of_use) -> Uri.parse(getString(R.string.url_terms_of_use))
            key == getString(R.string.prefs_key_eula) -> Uri.parse(getString(R.string.url_eula))
            key == getString(R.string.prefs_key_privacy_policy) -> Uri.parse(getString(R.string.url_privacy_policy))
            key == getString(R.string.prefs_key_eu_privacy_policy) -> Uri.parse(getString(R.string.url_eu_privacy_policy))
            key == getString(R.string.prefs_key_support_policy) -> Uri.parse(getString(R.string.url_support_policy))
            key == getString(R.string.prefs_key_copyrights_patents_trademarks) ->
                Uri.parse(getString(R.string.url_copyrights_patents_trademarks))
            else -> throw IllegalArgumentException("Invalid Preference Key")

        }

        // Opens the URL in a Custom Tab that shows the page title and a default share menu item.
        val intentBuilder = CustomTabsIntent.Builder()

        intentBuilder.addDefaultShareMenuItem()
        intentBuilder.setShowTitle(true)

        val customTabsIntent = intentBuilder.build()

        customTabsIntent.launchUrl(this, url)
    }


}
