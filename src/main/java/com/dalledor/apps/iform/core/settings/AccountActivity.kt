/*
 * Shows read-only account details. The activity hosts a preference fragment that reads the stored
 * username and server name and creates an AccountViewModel for that username. It fills each
 * summary when the view model's user and company LiveData emit. Until data arrives, summaries stay
 * as defined in the XML.
 */
package com.dalledor.apps.iform.core.settings

import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.data.ZCUser
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.util.Util

class AccountActivity : IdleTimeoutActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings_content, AccountFragment())
            .commit()

        Util.setToolBar(this, findViewById(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.prefs_title_account), true)
    }

    class AccountFragment : PreferenceFragmentCompat() {

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.account_preferences, rootKey)

            val usernamePref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_username_title))
            val fullNamePref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_user_full_name_title))
            val emailPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_user_email_title))
            val serverNamePref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_user_server_name_title))
            val companyPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_user_company_title))
            val profileIdPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_user_profile_title))

            // Missing values fall back to an empty string, so the view model is still created,
            // with a blank username.
            val username = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
                .getString("username") ?: ""
            val serverName = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
                .getString("serverName") ?: ""

            // Scoped to the fragment, so the same instance and its loaded data survive
            // configuration changes. The factory is needed because the view model takes
            // constructor arguments.
            val accountViewModel = ViewModelProviders
                .of(this, AccountViewModelFactory(RepositoriesObject, username))
                .get(AccountViewModel::class.java)

            accountViewModel.userData.observe(this, object: Observer<ZCUser> {
                override fun onChanged(userData: ZCUser) {
                    // The username and server name summaries are written inside the observers, so
                    // they appear only after the matching data has loaded.
                    usernamePref?.summary = username
                    // The full name is built from first and last name through a string resource,
                    // which sets their order and separator.
                    fullNamePref?.summary = getString(R.string.user_full_name_value,
                                                      userData.firstName,
                                                      userData.lastName)
                    emailPref?.summary = userData.email
                    profileIdPref?.summary = userData.profileId.toString()
                }
            })

            accountViewModel.companyInfoData.observe(this, object: Observer<ZCCompanyInfo> {
                override fun onChanged(companyInfo: ZCCompanyInfo) {
                    serverNamePref?.summary = serverName
                    companyPref?.summary = companyInfo.name
                }
            })

        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
