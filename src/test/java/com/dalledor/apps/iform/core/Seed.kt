package com.dalledor.apps.iform.core

import android.os.Looper
import androidx.core.content.contentValuesOf
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Rows written straight into the open user database, and a wait that runs the main looper. */
object Seed {
    private fun insert(table: String, vararg values: Pair<String, Any?>): Long =
        EMApplication.getWriteableDatabase().insert(table, null, contentValuesOf(*values))

    fun page(id: Long, name: String, referenceId3: String? = null) =
        insert("ZCPage", "ID" to id, "NAME" to name, "REFERENCE_ID_3" to referenceId3)

    fun element(id: Long, pageId: Long, name: String) =
        insert("ZCElement", "ID" to id, "PAGE_ID" to pageId, "NAME" to name, "LABEL" to name, "SORT_ORDER" to id)

    fun record(pageId: Long, serverId: Long = 0) = insert("ZCDataRecord", "PAGE_ID" to pageId, "SERVER_ID" to serverId)

    /** FIELD_TYPE 0 keeps text, 3 an image in the media file media_<field id>. */
    fun field(recordId: Long, pageId: Long, elementId: Long, text: String?, type: Int = 0) = insert(
        "ZCDataField", "RECORD_ID" to recordId, "PAGE_ID" to pageId, "ELEMENT_ID" to elementId,
        "FIELD_TYPE" to type, "VALUE_TXT" to text
    )

    /** Runs the main looper until [done] holds, letting background work go on; false after [seconds]. */
    fun waitFor(seconds: Long = 10, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }
}
