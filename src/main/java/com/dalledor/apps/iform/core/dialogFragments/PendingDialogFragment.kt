/*
 * Holds a dialog and its tag while it waits to be shown.
 */
package com.dalledor.apps.iform.core.dialogFragments

import androidx.fragment.app.DialogFragment

data class PendingDialogFragment(val dialog: DialogFragment, val tag: String)
