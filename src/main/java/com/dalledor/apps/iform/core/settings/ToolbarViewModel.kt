/*
 * Holds the toolbar title. updateTitle uses postValue, so callers on any thread can set it.
 */
package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ToolbarViewModel : ViewModel() {
    val titleData: MutableLiveData<String> by lazy { MutableLiveData<String>() }

    fun updateTitle(title: String) {
        titleData.postValue(title)
    }
}
