/*
 * Builds a settings screen from three preference fragments inside an idle-timeout activity, with
 * the root fragment placed into the layout's content container. The activity and its fragments
 * share activity-scoped view models. Each fragment pushes its title into ToolbarViewModel, and the
 * activity observes titleData to set the action bar title. The element fragment passes image size
 * changes to SettingsViewModel and reacts to its two events: one shows a confirmation dialog, and
 * the other writes a confirmed value back. The API fragment hooks every switch on its screen to
 * record user edits and keep two switches consistent, then sets each switch from stored
 * preferences with resource defaults.
 */
package com.dalledor.apps.iform.core.settings

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat

import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.util.ZCFont

class SettingsActivity : IdleTimeoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)
        // The result is discarded. The call only makes sure a SettingsViewModel exists in the
        // activity's store before any fragment looks it up with the same owner.
        ViewModelProviders.of(this).get(SettingsViewModel::class.java)
        // A new fragment is built on every creation but is only attached when there is no saved
        // state.
        val fragment = SettingsFragment()
        // Only on first creation: a recreated activity keeps the screen and back stack that the
        // fragment manager restored.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(R.id.settings_content, fragment)
            .commit()

        Util.setToolBar(this, findViewById(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.menu_settings), true)

        // Fragments that call ViewModelProviders.of(activity) get this same instance, so their
        // updateTitle calls reach this observer.
        val viewModel = ViewModelProviders.of(this).get(ToolbarViewModel::class.java)
        // Observed with the activity as lifecycle owner, so title changes only reach the action
        // bar while the activity is at least started.
        viewModel.titleData.observe(this, Observer<String> { supportActionBar?.title = it })
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.new_preferences, rootKey)
        }

        /**
         * The title and the navigation listener are set here, not at creation, so they are applied
         * again every time this root fragment resumes.
         */
        override fun onResume() {
            super.onResume()

            activity?.let {
                val toolbarViewModel = ViewModelProviders.of(it).get(ToolbarViewModel::class.java)
                toolbarViewModel.updateTitle(it.getString(R.string.menu_settings))
            }

            // A View holds one navigation listener, so whichever fragment sets it last decides
            // what the button does. Here the button is routed to the activity's back handling.
            activity?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }

        override fun onStop() {
            super.onStop()

            // Runs every time the fragment stops, for example when the user leaves the settings
            // screen.
            ZCFont.refresh()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    class ElementSettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.element_preferences, rootKey)
            // Done in onCreatePreferences, so the title is set once when the preferences are
            // built, not on each resume.
            activity?.let {
                val toolbarViewModel = ViewModelProviders.of(it).get(ToolbarViewModel::class.java)
                toolbarViewModel.updateTitle(it.getString(R.string.prefs_title_element_settings))
            }

            activity?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            val viewModel: SettingsViewModel = ViewModelProviders.of(requireActivity()).get(
                SettingsViewModel::class.java
            )

            // The lookup uses the key from resources. The safe casts below turn a missing
            // preference, or one that is not a ListPreference, into a silent no-op. The listener
            // returns onImageSizeChanged's Boolean: true lets the preference store newValue, and
            // false leaves the stored value unchanged.
            val imageSize = preferenceManager.findPreference<Preference>(getString(R.string.prefs_key_image_size))
            (imageSize as? ListPreference)?.onPreferenceChangeListener =
                Preference.OnPreferenceChangeListener { _, newValue ->
                    viewModel.onImageSizeChanged(newValue)
                }

            // The observer is bound to the view lifecycle, so it is removed in onDestroyView and
            // added again when the view is recreated. When contentIfNotHandled yields null, the
            // observer returns without doing anything.
            viewModel.extraLargeSelectionEvent.observe(viewLifecycleOwner, Observer { event: Event<Boolean> ->
                val doShowPopup = event.contentIfNotHandled ?: return@Observer

                if (doShowPopup) {
                    val alert = ExtraLargeImageAlert()
                    // Back and outside taps cannot dismiss the dialog, so it closes only through
                    // its own controls.
                    alert.isCancelable = false
                    // The dialog goes on the activity's fragment manager under a fixed tag.
                    // activity!! throws if the fragment is detached when the event arrives.
                    alert.show(activity!!.supportFragmentManager, "extra_large_image_size_alert")
                }
            })

            // Applies the image size once the extra large choice has been confirmed
            viewModel.acceptExtraLargeEvent.observe(viewLifecycleOwner, Observer { event: Event<String> ->
                val value = event.contentIfNotHandled ?: return@Observer
                (imageSize as? ListPreference)?.value = value
            })
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }

    /**
     * Shows the API sync switches and enforces one dependency: enabling assigned record download
     * also turns on the user header, and disabling the user header turns assigned record download
     * off.
     */
    class ApiSettingsFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.api_preferences, rootKey)
            activity?.let {
                val toolbarViewModel = ViewModelProviders.of(it).get(ToolbarViewModel::class.java)
                toolbarViewModel.updateTitle(it.getString(R.string.prefs_title_api_sync_settings))
            }

            activity?.findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener {
                activity?.onBackPressed()
            }

            // Every top-level preference on this screen must be a SwitchPreferenceCompat. The hard
            // cast throws ClassCastException for any other type, and nested preferences inside
            // categories are not visited.
            preferenceScreen.let { screen ->
                for (i in 0 until screen.preferenceCount) {
                    (screen.getPreference(i) as SwitchPreferenceCompat).apply {
                        onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                                // Called for every switch the user toggles, before the dependency
                                // checks.
                                ApiAppSettings.userEdit(preference.key)

                                // Example: the user switches assigned record download on, so the
                                // user header switch is forced on. Setting isChecked in code
                                // persists the value but does not call the change listener, so the
                                // forced switch triggers no recursion and no userEdit.
                                if (preference.key == getString(R.string.prefs_key_api_assigned_record_download) &&
                                    newValue is Boolean
                                ) {
                                    if (newValue) {
                                        findPreference<SwitchPreferenceCompat>(getString(R.string.prefs_key_api_user_header))
                                            ?.apply { isChecked = true }
                                    }
                                } else if (preference.key == getString(R.string.prefs_key_api_user_header) &&
                                    newValue is Boolean
                                ) {
                                    if (!newValue) {
                                        findPreference<SwitchPreferenceCompat>(getString(R.string.prefs_key_api_assigned_record_download))
                                            ?.apply { isChecked = false }
                                    }
                                }


                                // Returning true always accepts the user's change and persists it.
                                return true
                            }
                        }

                        // Initial states are read from shared preferences, falling back to the
                        // bool resource for each key. Any key not listed here starts unchecked.
                        when (key) {
                            getString(R.string.prefs_key_api_post_processsing) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_post_processsing),
                                resources.getBoolean(R.bool.api_post_processing)
                            )
                            getString(R.string.prefs_key_api_lookup) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_lookup),
                                resources.getBoolean(R.bool.api_lookup_header)
                            )
                            getString(R.string.prefs_key_api_user_header) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_user_header),
                                resources.getBoolean(R.bool.api_user_header)
                            )
                            getString(R.string.prefs_key_api_users) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_users),
                                resources.getBoolean(R.bool.api_users)
                            )
                            // Unlike the other switches, this state comes from
                            // ApiAppSettings.apiIsEnabled rather than directly from shared
                            // preferences.
                            getString(R.string.prefs_key_api_media_upload) -> isChecked = ApiAppSettings.apiIsEnabled(getString(R.string.prefs_key_api_media_upload))
                            getString(R.string.prefs_key_api_pages) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_pages),
                                resources.getBoolean(R.bool.api_pages)
                            )
                            getString(R.string.prefs_key_api_optionlists) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_optionlists),
                                resources.getBoolean(R.bool.api_optionlists)
                            )
                            getString(R.string.prefs_key_api_assigned_record_download) -> isChecked = this@ApiSettingsFragment.preferenceManager.sharedPreferences.getBoolean(
                                getString(R.string.prefs_key_api_assigned_record_download),
                                resources.getBoolean(R.bool.api_assigned_record_download)
                            )
                            else -> isChecked = false
                        }
                    }
                }
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
