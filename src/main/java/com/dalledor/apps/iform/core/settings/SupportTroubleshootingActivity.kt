/*
 * Shows a list of support and troubleshooting actions and carries out the one the user picks. A
 * click goes from the nested preference fragment to this activity, then to the view model, and
 * comes back through the supportItemKey stream, whose observer runs the action. The
 * alertConfirmation field records which alert was shown last, so that an OK tap can be sent to the
 * view model and handled by the alertConfirmation observer. A receiver registered in onCreate and
 * removed in onDestroy passes the upload service's progress and result broadcasts to the sync
 * dialog.
 */
package com.dalledor.apps.iform.core.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.webkit.URLUtil
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.NetworkStatusChecker
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.activities.IdleTimeoutActivity
import com.dalledor.apps.iform.core.activities.S3SelectDownloadActivity
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.dialogFragments.AlertDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.SyncDialogFragment
import com.dalledor.apps.iform.core.dialogFragments.UploadDbDialogFragment
import com.dalledor.apps.iform.core.interfaces.AlertDialogCallback
import com.dalledor.apps.iform.core.interfaces.UploadDbDialogCallback
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.services.DbUploadIntentService
import com.dalledor.apps.iform.core.util.Util

import java.io.File

/**
 * Acts as the fragment's click listener, as the receiver of the upload dialog's password and as
 * the handler of the alert dialog buttons.
 */
class SupportTroubleshootingActivity : IdleTimeoutActivity(),
    SupportItemClickListener,
    UploadDbDialogCallback,
    AlertDialogCallback {
    /**
     * Assigned in onCreate before any observer is attached; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: SupportTroubleshootingViewModel

    /**
     * Code of the alert shown most recently: 100 asks to confirm emptying, 102 and 104 report the
     * empty result, 106 reports the upload result. It stays -1 until the first alert, and each new
     * alert overwrites it.
     */
    private var alertConfirmation = -1


    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The tag matches the one used in onPasswordSubmit; while no sync dialog is showing
            // this is null, and the safe calls below skip it.
            val syncDialog = supportFragmentManager.findFragmentByTag("sync_dialog_fragment") as SyncDialogFragment?

            if (intent.action != null && intent.action == "com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK") {
                val messageFromService = intent.getStringExtra("extra_message_from_upload_service")
                // Progress text from the upload service replaces the dialog's message, so only the
                // latest message is shown.
                syncDialog?.setMessage(messageFromService)

            } else if (intent.action != null && intent.action == "com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK") {
                val exceptionMessage = intent.getStringExtra("extra_exception_message_from_upload_service")
                // The progress dialog is closed before the report opens, so the two never overlap.
                syncDialog?.dismiss()
                val aDf = AlertDialogFragment()
                val bundle = Bundle()
                bundle.putString("alert_fragment_title_key", getString(R.string.report))
                bundle.putString("alert_fragment_message_key", exceptionMessage)
                // With no cancel button the report can only end through OK, which sends code 106
                // and restarts the idle timer.
                bundle.putBoolean("show_cancel_button_key", false)
                aDf.arguments = bundle
                aDf.show(supportFragmentManager, "alert_dialog_fragment")
                // Upload finished
                alertConfirmation = 106
            }
        }
    }


    /**
     * Only asks for confirmation; the database is emptied when OK sends 100 and the
     * alertConfirmation observer calls viewModel.emptyDatabase.
     */
    private fun emptyDatabase() {
        val aDf = AlertDialogFragment()
        // The capacity of 3 matches the three entries put below.
        val bundle = Bundle(3)
        bundle.putString("alert_fragment_title_key", getString(R.string.warning))
        bundle.putCharSequence(
            "alert_fragment_message_key",
            getString(R.string.clear_database_message)
        )
        bundle.putString("pos_button_text_key", getString(R.string.empty_database))
        aDf.arguments = bundle
        aDf.show(supportFragmentManager, "alert_dialog_fragment")
        // Confirmation to empty the database
        alertConfirmation = 100
    }

    /**
     * Online: a valid faqUrl opens in a custom tab, any other faqUrl is opened as a local file if
     * it exists, and a null faqUrl opens the built-in faq_url. Offline: faqUrl is tried as a file,
     * then faqFilePath, and a null faqUrl still opens the web faq_url. For example, offline with
     * faqUrl set to a missing file and faqFilePath set, the faqFilePath file is shown.
     */
    private fun openHelpCenterLink(info: ZCCompanyInfo, builder: CustomTabsIntent.Builder) {
        // One ACTION_VIEW intent with no MIME type is shared by all the file branches; only its
        // data is set.
        val intent = Intent(Intent.ACTION_VIEW)
        val faqUrl = info.faqUrl
        val faqFilePath = info.faqFilePath
        if (Util.isNetworkAvailable(this)) {
            if(null != faqUrl){
                if (URLUtil.isValidUrl(faqUrl)) {
                    builder.build().launchUrl(this, Uri.parse(faqUrl))
                }
                else{
                    // A faqUrl that URLUtil does not accept is treated as a file path.
                    val file = File(faqUrl)
                    if(file.exists()){
                        // FileProvider turns the file into a content URI; it throws
                        // IllegalArgumentException if the file lies outside the provider's
                        // configured paths.
                        val uri = FileProvider.getUriForFile(this, Constants.PROVIDER_AUTHORITY, file)
                        intent.data = uri
                        val resInfoList =
                            packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        // The intent carries no grant flag, so read access is granted to each
                        // activity that can handle it before the viewer is launched.
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(intent)
                    }
                    else{
                        Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show()
                    }
                }
            }
            else {
                builder.build().launchUrl(this, Uri.parse(getString(R.string.faq_url)))
            }
        }
        else{
            if (null != faqUrl){
                var file = File(faqUrl)
                if (file.exists()){
                    val uri = FileProvider.getUriForFile(this,
                        Constants.PROVIDER_AUTHORITY,
                        file)
                    intent.data = uri
                    val resInfoList =
                        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(intent)
                }
                else if(null != faqFilePath){
                    file = File(faqFilePath)
                    val uri = FileProvider.getUriForFile(this,
                        Constants.PROVIDER_AUTHORITY,
                        file)
                    intent.data = uri
                    val resInfoList =
                        packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in resInfoList) {
                        val packageName = resolveInfo.activityInfo.packageName
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    startActivity(intent)
                }
                else{
                    Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_LONG).show()
                }
            }
            else{
                builder.build().launchUrl(this, Uri.parse(getString(R.string.faq_url)))
            }
        }
    }

    /**
     * The reason goes to the dialog in its arguments; onPasswordSubmit reopens this dialog with
     * the same reason after a wrong password.
     */
    private fun uploadDatabase(reason: String?) {
        val uDf = UploadDbDialogFragment()
        val bundle = Bundle()
        bundle.putString("extra_reason", reason)
        uDf.arguments = bundle
        uDf.show(supportFragmentManager, "upload_db_dialog_fragment")
    }

    override fun onAlertDialogCancel() {
        // mIdleTimeoutTimer comes from IdleTimeoutActivity; closing an alert restarts the idle
        // countdown.
        mIdleTimeoutTimer.startTimer()
    }

    override fun onAlertDialogOk() {
        // Sends whatever code the last shown alert stored, so each alert must set
        // alertConfirmation when it is shown.
        viewModel.handleAlertConfirmationEvent(alertConfirmation)
    }

    override fun onAttachFragment(fragment: Fragment) {
        // The listener is not saved across recreation, so it is set again every time the fragment
        // attaches.
        when (fragment) {
            is SupportTroubleshootingFragment -> fragment.setClickListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_troubleshooting)
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.support_troubleshooting), true)

        //VIEWMODEL
        viewModel = ViewModelProviders.of(
            this, SupportTroubleShootingViewModelFactory(
                RepositoriesObject
            )
        )
            .get(
                SupportTroubleshootingViewModel::class.java
            )

        /** Observers **/
        //Click events on support item
        viewModel.supportItemKey.observe(this, Observer { pair ->
            val builder = CustomTabsIntent.Builder()
            // A new builder is made for each event, so each launch gets the share item and the
            // page title.
            builder.addDefaultShareMenuItem()
            builder.setShowTitle(true)
            // contentIfNotHandled gives the key once; when the event is delivered again, for
            // example after rotation, it is null and no branch runs.
            val key = pair.second.contentIfNotHandled
            when {
                // Only this branch compares with ==; the others use key?.equals(...) == true,
                // which is also false for null.
                key == getString(R.string.prefs_key_help_center) -> openHelpCenterLink(pair.first, builder)
                key?.equals(getString(R.string.prefs_key_community_support)) == true -> { // Open support
                    builder.build().launchUrl(this, Uri.parse(getString(R.string.support_url)))
                }
                key?.equals(getString(R.string.prefs_key_database_upload)) == true -> {
                    uploadDatabase(null)
                }
                key?.equals(getString(R.string.prefs_key_empty_database)) == true -> {
                    emptyDatabase()
                }
                key?.equals(getString(R.string.prefs_key_database_download)) == true -> {
                    startActivity(Intent(this, S3SelectDownloadActivity::class.java))
                }
                key?.equals(getString(R.string.prefs_key_feedback)) == true -> {
                    // Feedback needs a connection, so the dialog opens only online, and it cannot
                    // be dismissed by tapping outside or going back.
                    if (NetworkStatusChecker.isConnected()) {
                        val feedbackDialog = FeedbackDialog()
                        feedbackDialog.isCancelable = false
                        feedbackDialog.show(supportFragmentManager, "feedback_dialog_fragment")
                    } else {
                        Toast.makeText(
                            this,
                            this.getText(R.string.please_connect_to_the_internet),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        })

        //Empty DB status
        viewModel.emptyDbStatus.observe(this, Observer{
            val aDF: DialogFragment
            // true means the database was emptied (code 104); false shows the foreign-key notice
            // (code 102); null means the event was already handled, and nothing is shown.
            when(it.contentIfNotHandled){
                true -> {
                    alertConfirmation = 104
                    aDF = AlertDialogFragment.getInstance(getString(R.string.notice),
                        getString(R.string.operation_completed),
                        getString(R.string.button_ok),
                        false,
                        null)

                }
                false -> {
                    alertConfirmation = 102
                    aDF = AlertDialogFragment.getInstance(getString(R.string.notice),
                        getString(R.string.foreign_key_constraint_delete_db_post_proc),
                        getString(R.string.button_ok),
                        false,
                        null)
                }
                null -> return@Observer
            }

            // The tag is shared with the other alerts in this activity.
            aDF.show(supportFragmentManager, "alert_dialog_fragment")
        })

        //Alerts
        viewModel.alertConfirmation.observe(this, Observer{
            // 100 starts emptying, the three result codes only restart the idle timer, and any
            // other value is ignored.
            when(it.contentIfNotHandled){
                100 -> {
                    viewModel.emptyDatabase()
                }
                104, 102, 106 -> {
                    mIdleTimeoutTimer.startTimer()
                }
            }
        })

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // replace swaps out whatever the container holds, so after recreation a new fragment takes
        // the place of the restored one.
        fragmentTransaction.replace(R.id.support_troubleshooting_content, SupportTroubleshootingFragment())
        fragmentTransaction.commit()

        val filter = IntentFilter()
        filter.addAction("com.dalledor.app.iform.core.DbUploadIntentService.MESSAGE_CALLBACK")
        // Both upload service actions are handled in mReceiver: MESSAGE_CALLBACK updates the
        // dialog, RETURN_CALLBACK ends it.
        filter.addAction("com.dalledor.app.iform.core.DbUploadIntentService.RETURN_CALLBACK")
        // Registered for the activity's whole lifetime and paired with the unregister in
        // onDestroy, so upload callbacks reach the dialog while other screens are on top. Only this
        // app's own upload service may send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(mReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; without it the receiver would stay registered
        // after the activity is gone.
        unregisterReceiver(mReceiver)
    }

    override fun onPasswordSubmit(reason: String?, password: String?) {
        // The timer restarts on every submit, whether or not the password matches.
        mIdleTimeoutTimer.startTimer()
        // In ES mode the application's lastGoodPassword is used, otherwise the stored "password"
        // preference (empty if unset); the !! throws if the value is null.
        val databasePassword: String = if (EMApplication.isAppEs()) {
            val emApplication = EMApplication.getInstance()
            emApplication.lastGoodPassword
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).getString(
                "password", ""
            )
        }!!
        // A null entered password never equals the non-null stored one, so it follows the
        // wrong-password path.
        if (password == databasePassword) {
            val fragment = SyncDialogFragment()
            fragment.isCancelable = false
            fragment.show(
                supportFragmentManager,
                "sync_dialog_fragment"
            )
            // The service receives the same reason; its progress returns through the broadcasts
            // handled by mReceiver.
            val i = Intent(this, DbUploadIntentService::class.java)
            i.putExtra("extra_reason", reason)
            startService(i)
        } else {
            val wrongPassword =
                Toast.makeText(this, R.string.wrong_password, Toast.LENGTH_LONG)
            // Shown at the top, 75 pixels down, so the toast sits above the reopened dialog.
            wrongPassword.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 75)
            wrongPassword.show()
            // The dialog opens again with the original reason, so the user can retry.
            uploadDatabase(reason)
        }
    }

    override fun onSupportItemClick(key: String) {
        // The view model turns the key into a one-shot event, which the supportItemKey observer in
        // onCreate handles.
        viewModel.handleItemClick(key)
    }


    /**
     * Loads the support preferences and sends the key of every click to the hosting activity.
     */
    class SupportTroubleshootingFragment : PreferenceFragmentCompat() {

        /**
         * Set only through setClickListener; while it is null, clicks are consumed and ignored.
         */
        internal var listener: SupportItemClickListener? = null
            private set

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.support_troubleshooting, rootKey)
            val feedbackPref = preferenceScreen.findPreference<Preference>(getString(R.string.prefs_key_feedback))
            // The feedback item is removed before the listeners are attached, so white-label
            // builds neither list nor count it.
            if (resources.getBoolean(R.bool.prefs_is_whitelabel)){
                preferenceScreen.removePreference(feedbackPref)
            }
            // Counts only the direct children of the screen; items inside a category get no
            // listener of their own.
            val count = preferenceScreen.preferenceCount

            //Add onClick listener to all items
            for(i in 0 until count){
                val item = preferenceScreen.getPreference(i)

                item.onPreferenceClickListener = object : Preference.OnPreferenceClickListener{
                    override fun onPreferenceClick(preference: Preference?): Boolean {
                        listener?.onSupportItemClick(item.key)
                        // Returning true marks the click as handled, so no other preference
                        // handling runs.
                        return true
                    }
                }
            }
        }

        fun setClickListener(listener: SupportItemClickListener) {
            this.listener = listener
        }
    }
}
