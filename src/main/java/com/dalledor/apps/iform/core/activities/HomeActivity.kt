/*
 * Drives the header from three view models: ToolbarViewModel sets the title, NavDrawerViewModel
 * supplies the (user, company) pair, and the inherited syncViewModel's userIdLoadEvent reloads
 * that pair after a sync. Sync and log out both go through sync(), which shows a non-cancelable
 * progress dialog and runs SyncHandler with this activity as its ISyncCallback, so progress text
 * arrives through updateSyncStatus. The API logout reports back through apiLogoutCompleted or
 * apiLogoutError. The loggingOut flag, set in sync() and read when the result alert closes,
 * decides whether OK clears the credentials and restarts at the login screen.
 */
package com.dalledor.apps.iform.core.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.server.ISyncCallback
import com.dalledor.apps.iform.core.server.ServerProxy
import com.dalledor.apps.iform.core.server.SyncHandler
import com.dalledor.apps.iform.core.server.SyncLogoutActivity
import com.dalledor.apps.iform.core.settings.AboutActivity
import com.dalledor.apps.iform.core.settings.AccountActivity
import com.dalledor.apps.iform.core.settings.ExternalHardwareActivity
import com.dalledor.apps.iform.core.settings.NavDrawerViewModel
import com.dalledor.apps.iform.core.settings.NavDrawerViewModelFactory
import com.dalledor.apps.iform.core.settings.SettingsActivity
import com.dalledor.apps.iform.core.settings.SupportTroubleshootingActivity
import com.dalledor.apps.iform.core.settings.ToolbarViewModel
import com.dalledor.apps.iform.core.util.CustomMenuDrawerArrowDrawable
import com.dalledor.apps.iform.core.util.Util
import com.evnevia.iformdomainsdk.domain.LogoutParams

/**
 * The signed-in home: who is signed in, the last sync, and the drawer's entries (sync, the
 * settings screens, log out). Log out first syncs, then signs out on the server
 * (SyncViewModel.logoutApi) and returns to the login screen.
 */
class HomeActivity : SyncLogoutActivity(), ISyncCallback, AlertDialogCallback {

    private lateinit var navDrawerViewModel: NavDrawerViewModel
    /** Set while logging out: the logout alerts' positive button leads to the login screen. */
    private var loggingOut = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        Util.setToolBar(this, toolbar)
        Util.prepareSupportActionBar(this, getString(R.string.app_name), false)
        val toolbarViewModel = ViewModelProviders.of(this).get(ToolbarViewModel::class.java)
        // The title follows the view model, so updateTitle below changes it while this screen
        // observes.
        toolbarViewModel.titleData.observe(this, Observer { supportActionBar?.title = it })

        // The drawer icon shows and hides the entries.
        val navMenu = findViewById<View>(R.id.nav_menu)
        // The plain drawer arrow stays until a non-empty company name swaps in the company icon.
        toolbar.navigationIcon = DrawerArrowDrawable(toolbar.context)
        toolbar.setNavigationContentDescription(R.string.menu)
        toolbar.setNavigationOnClickListener {
            navMenu.visibility = if (navMenu.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // The username from login, or "" when none is stored, is the header's fallback when no
        // user record exists yet.
        val username = preferences().getString("username") ?: ""
        navDrawerViewModel = ViewModelProviders.of(this, NavDrawerViewModelFactory(RepositoriesObject, username))
            .get(NavDrawerViewModel::class.java)
        navDrawerViewModel.navData.observe(this, Observer { (user, companyInfo) ->
            // Until the first sync the user is not stored yet (primary key -1).
            findViewById<TextView>(R.id.tv_user).text = if (user.primaryKey > -1)
                // With primaryKey -1 the header shows the raw login name; from 0 upwards it shows
                // the stored first and last name.
                getString(R.string.user_full_name_value, user.firstName, user.lastName) else username
            val company = companyInfo.name
            findViewById<TextView>(R.id.tv_company).text = company
            if (!company.isNullOrEmpty()) {
                // Only a company with a name replaces the icon and the title; otherwise the app
                // name and the arrow stay.
                toolbar.navigationIcon = CustomMenuDrawerArrowDrawable(companyInfo, this)
                toolbarViewModel.updateTitle(company)
            }
            // Last sync times are keyed by the user's primary key as text, so user 42 reads key
            // "42"; a missing or empty value shows the never string.
            val lastSync = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_LAST_SYNC_TIME)
                .getString(user.primaryKey.toString())
            findViewById<TextView>(R.id.tv_last_sync).text =
                getString(R.string.last_sync, if (lastSync.isNullOrEmpty()) getString(R.string.never) else lastSync)
        })
        // SyncActivity has stored the sync time by now (its observer comes first): show it, and
        // the user and company the sync brought.
        syncViewModel.userIdLoadEvent.observe(this, Observer { navDrawerViewModel.load() })

        findViewById<View>(R.id.btn_sync).setOnClickListener { sync(false) }
        // Log out is the same sync run with logout set, so unsent work is synced before the
        // sign-out.
        findViewById<View>(R.id.btn_logout).setOnClickListener { sync(true) }
        findViewById<View>(R.id.btn_settings).setOnClickListener { open(SettingsActivity::class.java) }
        findViewById<View>(R.id.btn_about).setOnClickListener { open(AboutActivity::class.java) }
        findViewById<View>(R.id.btn_account).setOnClickListener { open(AccountActivity::class.java) }
        findViewById<View>(R.id.btn_support).setOnClickListener { open(SupportTroubleshootingActivity::class.java) }
        findViewById<View>(R.id.btn_external_hardware).setOnClickListener { open(ExternalHardwareActivity::class.java) }
    }

    /**
     * The default preferences file, where LoginActivity stores username, password, serverName and
     * signedIn.
     */
    private fun preferences() = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)

    private fun open(screen: Class<*>) = startActivity(Intent(this, screen))

    private fun sync(logout: Boolean) {
        // Set before the sync starts so that the alert shown at its end knows which case it
        // closes.
        loggingOut = logout
        val syncDialog = SyncDialogFragment()
        // Not cancelable, so the progress dialog stays up for the whole run; its tag is how
        // updateSyncStatus finds it again.
        syncDialog.isCancelable = false
        syncDialog.show(supportFragmentManager, "sync_dialog_fragment")
        SyncHandler(logout, syncViewModel).execute(this)
    }

    override fun getContext(): Context = this

    /**
     * If the dialog is no longer attached, the cast yields null and the status text is dropped.
     */
    override fun updateSyncStatus(status: String?) {
        (supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?)?.setMessage(status)
    }

    override fun performLogout(successfulContactNamesList: ArrayList<String>) {
        val prefs = preferences()
        syncViewModel.logoutApi(prefs.getString("username") ?: "", prefs.getString("password") ?: "",
            "https://" + prefs.getString("serverName"), LogoutParams(ServerProxy.getInstance().deviceId),
            successfulContactNamesList)
    }

    override fun apiLogoutCompleted(successfulContactNamesList: ArrayList<String>) {
        // The cached token is cleared before the result is shown, so the next session must request
        // a new one.
        syncViewModel.clearStoredAccessToken()
        // The confirmation line comes after the contact names, so ["A", "B"] is shown as A, B and
        // the logged-out text on three lines.
        successfulContactNamesList.add(getString(R.string.logged_out))
        showLogoutResult(successfulContactNamesList.joinToString("\n"), false)
    }

    override fun apiLogoutError(message: String) {
        // The error alert offers Cancel, so the user can stay signed in; onAlertDialogCancel then
        // resets loggingOut.
        showLogoutResult(message, true)
    }

    private fun showLogoutResult(message: String, showCancel: Boolean) {
        val alert = AlertDialogFragment.getInstance(getString(R.string.report), message,
            getString(R.string.go_to_login), showCancel, null)
        // Not cancelable, so only its buttons close it and one of the two callbacks below always
        // runs.
        alert.isCancelable = false
        alert.show(supportFragmentManager, "alert_dialog_fragment")
    }

    override fun onAlertDialogOk() {
        // Dialog touches do not restart the idle timer, so closing the alert restarts it.
        mIdleTimeoutTimer.startTimer()
        if (loggingOut) {
            val prefs = preferences()
            // Only the password and the signed-in flag are removed, so LoginActivity still
            // prefills the username and server.
            prefs.removePreference("password")
            prefs.savePreference("signedIn", false)
            val intent = Intent(this, LoginActivity::class.java)
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back on the login screen cannot
            // return to this signed-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    override fun onAlertDialogCancel() {
        mIdleTimeoutTimer.startTimer()
        // Cancel keeps the session, and a later plain sync no longer treats OK as a logout.
        loggingOut = false
    }
}
