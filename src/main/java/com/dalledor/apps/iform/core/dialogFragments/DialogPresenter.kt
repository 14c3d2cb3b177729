package com.dalledor.apps.iform.core.dialogFragments

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

/**
 * DialogPresenter class will manage the lifecycle of your
 * DialogFragments as a LifecycleObserver. Add it
 * to the lifecycle of an activity and then provide a ShowDialogCallback.
 */
class DialogPresenter(private val callback: ShowDialogCallback) : LifecycleObserver {
    /**
     * False until the first ON_RESUME, so dialogs presented before then are queued.
     */
    var canShowDialogs: Boolean = false
        private set
    private val pendingDialogs by lazy { mutableListOf<PendingDialogFragment>() }
    private val toRemove by lazy { mutableListOf<String>() }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroyed() {
        // Queued dialogs are discarded here without ever being shown.
        pendingDialogs.clear()
        toRemove.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPaused() {
        canShowDialogs = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResumed() {
        canShowDialogs = true
        val iterator = pendingDialogs.iterator()
        while (iterator.hasNext()) {
            val dialog = iterator.next()
            // Removal matches by tag, so every queued dialog with that tag is dropped before any
            // is shown.
            if (toRemove.contains(dialog.tag)) {
                iterator.remove()
            }
        }
        // Queued dialogs are shown in the order they were presented.
        for (dialog in pendingDialogs) {
            callback.showDialog(dialog.dialog, dialog.tag)
        }
        pendingDialogs.clear()
        toRemove.clear()
    }

    fun present(dialog: DialogFragment, tag: String) {
        if (!canShowDialogs) {
            pendingDialogs.add(PendingDialogFragment(dialog, tag))
        } else {
            callback.showDialog(dialog, tag)
        }
    }

    /**
     * Drops queued dialogs with this tag at the next resume. While resumed nothing is queued, so
     * nothing is recorded and a later dialog with the same tag is still shown.
     */
    fun remove(tag: String) {
        if (!canShowDialogs) toRemove.add(tag)
    }
}
