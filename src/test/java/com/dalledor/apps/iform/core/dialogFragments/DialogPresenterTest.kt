/*
 * Checks that DialogPresenter, attached as a lifecycle observer, passes dialogs to its
 * ShowDialogCallback only while the activity is resumed. Dialogs presented at other times are
 * queued and shown in order on the next resume. remove drops a queued dialog by tag, and a remove
 * that finds nothing queued leaves later dialogs alone.
 */
package com.dalledor.apps.iform.core.dialogFragments

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogPresenterTest {

    @Test
    fun dialogsWaitUntilResumedAndRemovedOnesAreDropped() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).create()
        val shown = mutableListOf<String>()
        val presenter = DialogPresenter(object : ShowDialogCallback {
            override fun showDialog(dialog: DialogFragment, tag: String) {
                shown += tag
            }
        })
        // The activity is only created here, not started, so the first two dialogs must wait.
        controller.get().lifecycle.addObserver(presenter)

        presenter.present(DialogFragment(), "first")
        presenter.present(DialogFragment(), "dropped")
        // "dropped" is still queued, so removing it means it is never shown, even after the
        // resume.
        presenter.remove("dropped")
        assertEquals(emptyList<String>(), shown)
        controller.start().resume()
        assertEquals(listOf("first"), shown)
        presenter.present(DialogFragment(), "now")
        // After the pause, "later" is held back until the next resume.
        controller.pause()
        presenter.present(DialogFragment(), "later")
        assertEquals(listOf("first", "now"), shown)
        controller.resume()
        assertEquals(listOf("first", "now", "later"), shown)
        // a removal while resumed has nothing queued to drop, and does not drop a later dialog
        presenter.remove("again")
        controller.pause()
        presenter.present(DialogFragment(), "again")
        controller.resume()
        assertEquals(listOf("first", "now", "later", "again"), shown)
    }
}
