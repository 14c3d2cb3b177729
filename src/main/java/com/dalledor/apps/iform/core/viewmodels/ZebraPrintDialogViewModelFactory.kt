/*
 * Builds ZebraPrintDialogViewModel instances from the four repositories it was given, for use with
 * ViewModelProvider.
 */
package com.dalledor.apps.iform.core.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.dalledor.apps.iform.core.repositories.DataFieldRepository
import com.dalledor.apps.iform.core.repositories.ElementRepository
import com.dalledor.apps.iform.core.repositories.PageRepository
import com.dalledor.apps.iform.core.repositories.RecordRepository

class ZebraPrintDialogViewModelFactory(
    private val recordRepo: RecordRepository,
    private val elementRepo: ElementRepository,
    private val pageRepo: PageRepository,
    private val dataFieldRepo: DataFieldRepository
) : ViewModelProvider.Factory {

    /**
     * modelClass is never checked: every call returns a new ZebraPrintDialogViewModel cast to T,
     * so this factory must only be asked for that class.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
         return ZebraPrintDialogViewModel(recordRepo, elementRepo, pageRepo, dataFieldRepo) as T
    }

}
