/*
 * Warns about image size. When the user confirms with OK, it records in the activity-scoped
 * SettingsViewModel that this notice was shown; Cancel just closes it.
 */
package com.dalledor.apps.iform.core.settings

import android.os.Bundle
import android.app.Dialog

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders

import com.dalledor.apps.iform.core.R

class ExtraLargeImageAlert: DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Scoped to the activity, so the flag reaches every fragment of that activity that shares
        // this view model.
        val settingsViewModel = ViewModelProviders.of(requireActivity()).get(SettingsViewModel::class.java)
        val builder = AlertDialog.Builder(context!!)

        builder.setTitle(R.string.notice)
            .setMessage(R.string.image_size_alert)
            .setPositiveButton(R.string.ok) { _, _ ->
                    settingsViewModel.setImageSizeDialogShown(true)
            }
            .setNegativeButton(R.string.cancel_button, null)

        builder.create()
        return builder.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
