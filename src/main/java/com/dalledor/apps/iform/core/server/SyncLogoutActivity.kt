/*
 * Drives the logout flow for subclasses of SyncActivity by observing three logout events on
 * syncViewModel. A completed pre-logout sync dismisses the sync dialog and calls performLogout. A
 * sync error dismisses that dialog and shows a blocking alert. The result of the logout call goes
 * to apiLogoutCompleted or apiLogoutError. Subclasses supply these three hooks.
 */
package com.dalledor.apps.iform.core.server

import android.os.Bundle
import androidx.lifecycle.Observer
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse

abstract class SyncLogoutActivity : SyncActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each observer reads through getContentIfNotHandled, so a delivery for which it returns
        // null does nothing.
        syncViewModel.logoutSyncCompleteEvent.observe(this, Observer<Event<ArrayList<String>>> { event ->
            event.getContentIfNotHandled()?.let { data ->
                // LOGOUT - sync complete, proceed with logout process
                val syncDialog = supportFragmentManager.findFragmentByTag("sync_dialog_fragment")
                        as SyncDialogFragment?
                syncDialog?.dismiss()
                // The sync dialog, found by its tag, is closed before the subclass receives the
                // list of contact names.
                performLogout(data)
            }
        })

        syncViewModel.logoutSyncErrorEvent.observe(this, Observer<Event<Pair<ArrayList<String>, ArrayList<String>>>> { event ->
            event.getContentIfNotHandled()?.let { data ->
                // LOGOUT - local sync error handling
                logoutSyncError(data.first, data.second)
            }
        })

        // LOGOUT - call completed
        syncViewModel.logoutCompletedEvent.observe(this, Observer<Event<Pair<ArrayList<String>, LocalResponse<Boolean>>>> { event ->
            event.getContentIfNotHandled()?.let { data ->
                val successfulContactNamesList = data.first
                val response = data.second
                // The Pair holds the contact names that succeeded and the call result; a Failure
                // passes only its message on, not the names.
                when (response) {
                    is LocalResponse.Success -> {
                        apiLogoutCompleted(successfulContactNamesList)
                    }
                    is LocalResponse.Failure -> {
                        apiLogoutError(response.message)
                    }
                }
            }
        })
    }

    /**
     * Lists every success line, then every error line, then a blank line and the credentials hint.
     * For example, successList ["A"] and errorList ["B"] give "A\nB\n\n" plus the
     * check_credentials string.
     */
    protected fun logoutSyncError(successList: ArrayList<String>, errorList: ArrayList<String>) {
        val syncDialog = supportFragmentManager.findFragmentByTag("sync_dialog_fragment")
                as SyncDialogFragment?
        syncDialog?.dismiss()

        val stringBuilder = StringBuilder()
        successList.forEach {
            stringBuilder.append(it).append("\n")
        }
        errorList.forEach {
            stringBuilder.append(it).append("\n")
        }

        stringBuilder.append("\n").append(getString(R.string.check_credentials))
        val alertFragment = AlertDialogFragment()

        val bundle = Bundle()
        bundle.putString("pos_button_text_key", getString(R.string.go_to_login))
        bundle.putString("alert_fragment_message_key", stringBuilder.toString())
        // Not cancelable, so the back button or a tap outside cannot close the alert.
        alertFragment.isCancelable = false
        alertFragment.arguments = bundle
        alertFragment.show(supportFragmentManager, "alert_dialog_fragment")
    }

    /**
     * The hooks that concrete activities implement to act on each logout outcome.
     */
    abstract fun performLogout(successfulContactNamesList: ArrayList<String>)
    abstract fun apiLogoutCompleted(successfulContactNamesList: ArrayList<String>)
    abstract fun apiLogoutError(message: String)
}
