package com.dalledor.apps.iform.core.data

import com.dalledor.apps.iform.core.EMApplication

/**
 * An option list; its options (ZCOptions) are looked up by key or by sort order.
 */
class ZCOptionList(val primaryKey: Long) {
    private var sortOrders: Map<String, Int>? = null

    /** Reads every option of the list at once, for repeated key lookups. */
    fun loadAll() {
        sortOrders = EMApplication.getDatabase().rawQuery(
            "SELECT KEY_VALUE, SORT_ORDER FROM ZCOptions WHERE OPTION_LIST_ID=?", arrayOf(primaryKey.toString())
        ).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getInt(1) else null }.toMap() }
    }

    /** The sort order of the option with this key, or -1 when the list has no such option. */
    fun getSortOrderForKey(key: String): Int {
        sortOrders?.let { return it[key] ?: -1 }
        EMApplication.getDatabase().rawQuery(
            "SELECT SORT_ORDER FROM ZCOptions WHERE OPTION_LIST_ID=? AND KEY_VALUE=?", arrayOf(primaryKey.toString(), key)
        ).use { return if (it.moveToFirst()) it.getInt(0) else -1 }
    }

    fun getKeyForSortOrder(sortOrder: Int): String? =
        EMApplication.getDatabase().rawQuery(
            "SELECT KEY_VALUE FROM ZCOptions WHERE OPTION_LIST_ID=? AND SORT_ORDER=?",
            arrayOf(primaryKey.toString(), sortOrder.toString())
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    companion object {
        /** True when the option list is not stored at this version or newer. */
        @JvmStatic
        fun shouldDownloadOptionList(id: Long, version: Int): Boolean =
            EMApplication.getDatabase().rawQuery("SELECT OPTION_LIST_ID FROM ZCOptionList WHERE OPTION_LIST_ID=? AND VERSION>=?",
                arrayOf(id.toString(), version.toString())).use { !it.moveToFirst() }
    }
}
