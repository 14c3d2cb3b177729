/*
 * Collects a feedback message and contact email, posts them as JSON through
 * FeedbackDialogViewModel, and swaps the form for a spinner and then a thanks or error message.
 * onCreateDialog builds the dialog and subscribes to the view model's email and post status.
 * onResume, which runs once the AlertDialog's buttons exist, wires the Submit button and the text
 * watcher. On failure, the typed message is copied to the clipboard so it is not lost.
 */
package com.dalledor.apps.iform.core.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.dalledor.apps.apisdk.ApiResponse
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.Event
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.repositories.RepositoriesObject
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository

import android.view.Gravity

class FeedbackDialog: DialogFragment() {
    /**
     * Set only when Submit is tapped; showError reads it, so it relies on a post having started
     * first.
     */
    private lateinit var feedbackText: String
    private lateinit var viewModel: FeedbackDialogViewModel

    /**
     * Reuses the thanks text view for the error message and turns Cancel into Dismiss. That leaves
     * Dismiss as the only way out, since Submit was hidden on click.
     */
    private fun showError() {
        val alertDialog = (dialog as AlertDialog)
        alertDialog.findViewById<ProgressBar>(R.id.pb_send_feedback)?.visibility = View.GONE
        alertDialog.findViewById<TextView>(R.id.tv_feedback_thanks)?.visibility = View.VISIBLE
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = getText(R.string.dismiss)
        alertDialog.findViewById<TextView>(R.id.tv_feedback_thanks)?.text = getText(R.string.feedback_error)
        val clipboard = ContextCompat.getSystemService(context!!, ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("feedback", feedbackText))
    }

    private fun showThanks() {
        val alertDialog = (dialog as AlertDialog)
        alertDialog.findViewById<ProgressBar>(R.id.pb_send_feedback)?.visibility = View.GONE
        alertDialog.findViewById<TextView>(R.id.tv_feedback_thanks)?.visibility = View.VISIBLE
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).text = getText(R.string.dismiss)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        viewModel =
            ViewModelProviders.of(this, FeedbackDialogViewModelFactory(RepositoriesObject)).get(
                FeedbackDialogViewModel::class.java)

        val repository: SharedPreferenceRepository = RepositoriesObject.getSharedPreferenceRepository(
            Constants.PREFERENCE_FILE_DEFAULT)

        // The saved username seeds the email field through feedbackEmailLiveData; a missing one
        // becomes an empty string.
        viewModel.loadUserEmail(repository.getString("username") ?: "")

        val inflater = LayoutInflater.from(context)
        val view: View = inflater.inflate(R.layout.fragment_feedback, null)

        val emailEditText = view.findViewById<TextInputEditText>(R.id.et_feedback_email)

        // Observers use the dialog fragment as their lifecycle owner, so they stop with it.
        viewModel.feedbackEmailLiveData.observe(this, Observer { email ->
            emailEditText.setText(email)
        })

        viewModel.feedbackPostStatus.observe(this, Observer<Event<ApiResponse<String>>> { requestStatusEvent ->
            val requestStatus = requestStatusEvent.getContentIfNotHandled()
            when (requestStatus) {
                is ApiResponse.Success -> {
                    showThanks()
                }
                is ApiResponse.Failure, is ApiResponse.ApiError -> {
                    showError()
                }
            }
        })

        val builder = AlertDialog.Builder(context!!)
        builder.setView(view)
        builder.setTitle(getString(R.string.send_us_feedback))
            .setPositiveButton(R.string.submit_button, null)
            .setNegativeButton(R.string.cancel_button, null)

        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog!!
        val alert = (dialog as AlertDialog)
        // Centers the title; this view id comes from the AppCompat alert layout and may be absent,
        // hence the null check.
        val titleView =
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)
        if (titleView != null) {
            titleView.gravity = Gravity.CENTER
        }
        val positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        // Submit stays disabled until the feedback field has text; whitespace-only text still
        // enables it. Text typed before a pause is kept, so a resume enables it again.
        positiveButton.isEnabled = !alert.findViewById<TextInputEditText>(R.id.et_feedback_text)?.text.isNullOrEmpty()
        val feedback = alert.findViewById<TextInputEditText>(R.id.et_feedback_text)
        // Keeps Submit in step with the feedback field as the user types; clearing the field
        // disables it again.
        feedback?.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if(s != null && s.isNotEmpty()) {
                    val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.isEnabled = true
                } else {
                    val button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
                    button.isEnabled = false
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

        })
        (alert.getButton(AlertDialog.BUTTON_POSITIVE))
            .setOnClickListener {
                // Hides the form and the Submit button and shows the spinner before posting, so
                // the same message cannot be sent twice while the request runs.
                val feedbackForm = alert.findViewById<LinearLayout>(R.id.ll_feedback)
                feedbackForm?.visibility = View.GONE
                val spinner =
                    alert.findViewById<ProgressBar>(R.id.pb_send_feedback)
                spinner?.visibility = View.VISIBLE
                it.visibility = View.GONE
                val emailET = alert.findViewById<TextInputEditText>(R.id.et_feedback_email)
                // Kept in the field so showError can copy exactly what was sent.
                feedbackText = feedback?.text.toString()

                val repository = RepositoriesObject.getSharedPreferenceRepository(
                    Constants.PREFERENCE_FILE_DEFAULT)
                // username and serverName are read from saved preferences at send time; missing
                // values are sent as empty strings.
                val username = repository.getString("username") ?: ""
                val serverName = repository.getString("serverName") ?: ""

                // The payload holds the email from the field, the message as typed, the username,
                // the fixed serviceID Android, and the serverName.
                val jObj = JsonObject()
                jObj.addProperty("email", emailET?.text.toString())
                jObj.addProperty("message", feedbackText)
                jObj.addProperty("username", username)
                jObj.addProperty("serviceID", "Android")
                jObj.addProperty("serverName", serverName)

                // The result arrives through feedbackPostStatus, observed in onCreateDialog, which
                // calls showThanks or showError.
                viewModel.postFeedback(jObj)
            }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
