package com.dalledor.apps.iform.core.settings

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.dalledor.apps.iform.core.Event

/**
 * Holds back an "extra large" image size until the user has confirmed the warning once
 * (ExtraLargeImageAlert); the confirmed value then comes back through acceptExtraLargeEvent.
 */
class SettingsViewModel : ViewModel() {

    val extraLargeSelectionEvent: MutableLiveData<Event<Boolean>> by lazy { MutableLiveData<Event<Boolean>>() }
    val acceptExtraLargeEvent: MutableLiveData<Event<String>> by lazy { MutableLiveData<Event<String>>() }

    private var imageSizeDialogShown = false
    private var pendingImageSize: String? = null

    /**
     * Returns whether the new value may be stored now.
     */
    fun onImageSizeChanged(newValue: Any?): Boolean {
        if (newValue == EXTRA_LARGE && !imageSizeDialogShown) {
            pendingImageSize = EXTRA_LARGE
            extraLargeSelectionEvent.value = Event(true)
            return false
        }
        return true
    }

    fun setImageSizeDialogShown(shown: Boolean) {
        imageSizeDialogShown = shown
        val value = pendingImageSize
        pendingImageSize = null
        if (shown && value != null) {
            acceptExtraLargeEvent.value = Event(value)
        }
    }

    companion object {
        // the last of R.array.image_size_values
        const val EXTRA_LARGE = "extra_large"
    }
}
