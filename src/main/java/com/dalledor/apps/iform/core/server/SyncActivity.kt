/*
 * Base activity that turns a SyncViewModel's one-shot events into UI and preference actions. Sync
 * results close the sync dialog and show a report, SSO events either log out or open a
 * single-sign-on page, remote wipe and cancellation show alerts, and a loaded heartbeat config
 * starts the heartbeat. Each observer reads the event through getContentIfNotHandled, so each
 * event's content is acted on at most once. A finished sync asks for the user id, and that id's
 * load event records the last sync time under it. Subclasses can override the protected open
 * handlers.
 */
package com.dalledor.apps.iform.core.server

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.activities.LoginActivity
import com.dalledor.apps.iform.core.data.ZCFormula
import com.dalledor.apps.iform.core.data.ZCFormulaException
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.util.Util
import com.evnevia.heartbeatsdk.Heartbeat
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

abstract class SyncActivity : IdleTimeoutActivity(){

    protected lateinit var syncViewModel: SyncViewModel
    protected lateinit var zcFormula: ZCFormula

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        zcFormula = ZCFormula.getInstance()

        // The view model is scoped to this activity; all observers below are registered after it
        // is assigned, so no handler runs against an uninitialised field.
        syncViewModel = ViewModelProviders.of(this).get(SyncViewModel::class.java)

        //region SyncViewModel Observers
        syncViewModel.syncCompleteEvent.observe(this, Observer { event ->
            val eventContent = event.getContentIfNotHandled()
            if(eventContent != null) {
                // The report is shown first, then the user id is requested. The answer arrives
                // later through userIdLoadEvent. The !! throws if no username is saved in the
                // default preference file.
                syncCompleted(eventContent.first, eventContent.second)
                val username = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT).getString("username")
                syncViewModel.getUserId(username!!)
            }
        })

        syncViewModel.ssoEvent.observe(this, Observer { ssoEvent ->
            val eventContent = ssoEvent.getContentIfNotHandled()
            if(eventContent != null) {
                handleSsoEvent(eventContent)
            }
        })

        syncViewModel.remoteWipeEvent.observe(this, Observer { event ->
            val eventContent = event.getContentIfNotHandled()
            if(eventContent != null) {
                onRemoteWipe(eventContent)
            }
        })

        syncViewModel.userIdLoadEvent.observe(this, Observer { event ->
            val eventContent = event.getContentIfNotHandled()
            if(eventContent != null){
                //stores the current time under the loaded user id
                val now =  LocalDateTime.now()
                // The pattern gives an unpadded month and day, a four-digit year and a 12-hour
                // clock with an AM/PM marker.
                val formatter = DateTimeFormatter.ofPattern("M/d/yyyy hh:mm a")

                val lastSyncTimeSharedPreference = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_LAST_SYNC_TIME)

                // The key is the user id as a string, so each user keeps their own last sync time;
                // a later sync overwrites it.
                lastSyncTimeSharedPreference.savePreference(eventContent.toString(), formatter.format(now))
            }
        })

        syncViewModel.heartbeatConfigLoadedEvent.observe(this, Observer { event ->
            val heartbeatConfig = event.getContentIfNotHandled()
            if(heartbeatConfig != null){
                Heartbeat.start(this, heartbeatConfig)
            }
        })

        syncViewModel.switchUserEvent.observe(this, Observer { event ->
            val eventContent = event.getContentIfNotHandled()
            // The content is a nullable Boolean, so both false and null leave the user unchanged.
            if (eventContent == true) {
                Util.switchUser(this)
            }
        })

        syncViewModel.syncCancelledEvent.observe(this, Observer { event ->
            val syncCancelled = event.getContentIfNotHandled()
            if(syncCancelled != null) {
                syncCancelled(syncCancelled)
            }
        })
        //endregion

    }

    /**
     * The alert cannot be dismissed by tapping outside and has no cancel button, so the user must
     * acknowledge the fault message.
     */
    protected open fun onRemoteWipe(fault: String) {
        val alertDialogFragment = AlertDialogFragment()
        alertDialogFragment.isCancelable = false
        val args = Bundle()
        args.putString("alert_fragment_message_key", fault)
        args.putBoolean("show_cancel_button_key", false)

        alertDialogFragment.arguments = args
        alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")

    }

    //restarts the heartbeat for the saved user once the requested permission is granted
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the first grant result is checked. The heartbeat starts only when a username is
        // stored.
        if (requestCode == 22746 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            val username = RepositoriesObject.getSharedPreferenceRepository().getString("username")
            if (username != null) {
                syncViewModel.startHeartbeat(username)
            }
        }
    }

    /**
     * When logout is true, the saved credentials are removed and signedIn is set to false.
     * LoginActivity is then started with CLEAR_TASK and NEW_TASK, so the back stack is cleared.
     * Otherwise any sync dialog is dismissed and the SSO login page on the saved server is opened.
     */
    protected open fun handleSsoEvent(logout: Boolean) {
        if(logout){
            val sharedPreferenceRepository = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
            sharedPreferenceRepository.removePreference("username")
            sharedPreferenceRepository.removePreference("password")
            sharedPreferenceRepository.savePreference("signedIn", false)

            val intent = Intent(this, LoginActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } else {
            val syncDialogFragment = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?
            if (syncDialogFragment != null) {
                syncDialogFragment.dismiss()
            }
            val sharedPreferenceRepository = RepositoriesObject.getSharedPreferenceRepository(Constants.PREFERENCE_FILE_DEFAULT)
            val serverName = sharedPreferenceRepository.getString("serverName")
            val url = "https://$serverName/exzact/ssoLogin.php?login=1"

            val intent = Intent(this, SingleSignOnActivity::class.java)
            intent.putExtra("URL", url)
            startActivity(intent)
        }
    }

    /**
     * Every message is followed by a newline, so the text ends with one. Unlike the sync report,
     * this alert stays cancelable.
     */
    protected open fun syncCancelled(messages: ArrayList<String>) {
        val syncDialogFragment = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?
        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss()
        }
        val alertDialogFragment = AlertDialogFragment()
        val args = Bundle()
        args.putBoolean("show_cancel_button_key", false)

        val builder = StringBuilder()
        messages.forEach {
            builder.apply {
                append(it)
                append("\n")
            }
        }

        args.putString("alert_fragment_message_key", builder.toString())

        alertDialogFragment.arguments = args
        alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
    }


    //put results in DialogFragment
    protected open fun syncCompleted(successList: ArrayList<String>, errorList: ArrayList<String>) {
        // Company info is reloaded before the results are shown.
        mIdleTimeoutViewModel.loadCompanyInfo()


        //close the sync dialog
        val syncDialogFragment = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?
        if (syncDialogFragment != null) {
            syncDialogFragment.dismiss()
        }

        // Errors take precedence: if any error exists, only errors are shown, and successes appear
        // only when there are none. For example, success ["A"] with errors ["E1","E2"] shows
        // "E1\nE2". When both lists are empty, no dialog is shown.
        if (errorList.size > 0) {
            val builder = StringBuilder()
            errorList.forEach {
                if (builder.isNotEmpty()) {
                    builder.append("\n")
                }
                builder.append(it)
            }
            val alertDialogFragment = createAlertDialogFragmentForSync(builder.toString())
            alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
        } else if (successList.size > 0) {
            val builder = StringBuilder()
            successList.forEach {
                if (builder.isNotEmpty()) {
                    builder.append("\n")
                }
                builder.append(it)
            }
            val alertDialogFragment = createAlertDialogFragmentForSync(builder.toString())
            alertDialogFragment.show(supportFragmentManager, "alert_dialog_fragment")
        }
        // Formula variables are refreshed whatever the outcome. A ZCFormulaException is only
        // logged, so the sync report still stands.
        try {
            zcFormula.updateIformbuilderVariables()
        } catch (e: ZCFormulaException) {
            Timber.e(e)
        }
    }

    /**
     * Builds the sync report alert: it is titled with R.string.report, has no cancel button and
     * cannot be cancelled.
     */
    private fun createAlertDialogFragmentForSync(message: String) : AlertDialogFragment{
        val alertDialogFragment = AlertDialogFragment()
        val args = Bundle()
        args.putBoolean("show_cancel_button_key", false)
        args.putString("alert_fragment_message_key", message)
        args.putString("alert_fragment_title_key", getString(R.string.report))

        alertDialogFragment.arguments = args
        alertDialogFragment.isCancelable = false
        return alertDialogFragment
    }

}
