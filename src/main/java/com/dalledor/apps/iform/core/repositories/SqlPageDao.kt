/*
 * Reads page definitions from the local database into ZCPage objects and marks a page after a
 * failed server call. getPage picks a language code from the default locale, joins the page with
 * its label for that code and copies each column onto a new ZCPage. getPageFromName resolves a
 * name to an ID and then calls getPage, so both lookups share one mapping and one label fallback.
 */
package com.dalledor.apps.iform.core.repositories

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCPage
import java.util.Date
import java.util.Locale

class SqlPageDao: PageDao {

    /**
     * Creates a Bitmap from a byte array
     * @param src source byte array
     * @return a Bitmap, or null if src is null
     */
    fun createBitmap(src: ByteArray?): Bitmap? {
        // Decodes the whole array from offset 0; besides a null src, BitmapFactory also yields
        // null when the bytes are not a decodable image.
        return src?.let { BitmapFactory.decodeByteArray(it, 0, src.size) }
    }

    override suspend fun getPage(id: Long): ZCPage {
        val db = EMApplication.getDatabase()
        val iso3Country = Locale.getDefault().isO3Country
        // Chinese labels are stored per script: simplified for China, traditional otherwise
        val langCode = if (Locale.getDefault().language.equals("zh", true)) {
            // For example zh_CN gives language zh and country CHN, so zh-Hans; zh_TW gives TWN, so
            // zh-Hant; en_US gives plain en.
            if (iso3Country.equals("CHN", true)) "zh-Hans" else "zh-Hant"
        } else {
            Locale.getDefault().language
        }
        // The LEFT JOIN keeps the page row when no label exists for langCode, and ifnull then
        // falls back to the page's own LABEL; the alias LOCALIZED_LABEL is needed because both
        // tables expose a LABEL column.
        var pageRecs = db.rawQuery("SELECT ZCPage.*, ZCPageLabel.LABEL, ifnull(ZCPageLabel.LABEL, ZCPage.LABEL) AS LOCALIZED_LABEL from ZCPage " +
                "LEFT join ZCPageLabel on ZCPage.ID = ZCPageLabel.PAGE_ID AND ZCPageLabel.LANG_CODE = ? " +
                "WHERE ZCPage.ID = ?",
            arrayOf(langCode, id)
        )
        // Built before the query, so an ID with no matching row comes back as a page with only its
        // id set.
        val page = ZCPage(id)
        try {
            if (pageRecs.moveToFirst()) {
                page.name =
                    pageRecs.getString(pageRecs.getColumnIndex("NAME"))
                page.description =
                    pageRecs.getString(pageRecs.getColumnIndex("DESCRIPTION"))
                page.version =
                    pageRecs.getInt(pageRecs.getColumnIndex("VERSION"))
                // Stored as epoch seconds, like record dates.
                page.createdDate =
                    Date(pageRecs.getLong(pageRecs.getColumnIndex("CREATED_DATE")) * 1000)
                page.createdBy =
                    pageRecs.getString(pageRecs.getColumnIndex("CREATED_BY"))
                // Same seconds-to-milliseconds scaling: a stored 60 becomes Date(60000), one
                // minute after the epoch.
                page.modifiedDate =
                    Date(pageRecs.getLong(pageRecs.getColumnIndex("MODIFIED_DATE")) * 1000)
                page.modifiedBy =
                    pageRecs.getString(pageRecs.getColumnIndex("MODIFIED_BY"))
                // Flags count as true only for exactly 1; 0 or any other number reads as false.
                page.disabled =
                    pageRecs.getInt(pageRecs.getColumnIndex("IS_DISABLED")) == 1
                page.referenceId1 =
                    pageRecs.getString(pageRecs.getColumnIndex("REFERENCE_ID_1"))
                page.referenceId2 =
                    pageRecs.getString(pageRecs.getColumnIndex("REFERENCE_ID_2"))
                page.referenceId3 =
                    pageRecs.getString(pageRecs.getColumnIndex("REFERENCE_ID_3"))
                page.referenceId4 =
                    pageRecs.getString(pageRecs.getColumnIndex("REFERENCE_ID_4"))
                page.referenceId5 =
                    pageRecs.getString(pageRecs.getColumnIndex("REFERENCE_ID_5"))
                page.locked =
                    pageRecs.getInt(pageRecs.getColumnIndex("IS_LOCKED")) == 1
                page.icon =
                    createBitmap(pageRecs.getBlob(pageRecs.getColumnIndex("ICON")))
                page.sortOrder =
                    pageRecs.getInt(pageRecs.getColumnIndex("SORT_ORDER"))
                page.label =
                    pageRecs.getString(pageRecs.getColumnIndex("LOCALIZED_LABEL"))
                page.isSub = pageRecs.getInt(pageRecs.getColumnIndex("IS_SUB")) == 1
                page.lastRecordDate =
                    Date(pageRecs.getLong(pageRecs.getColumnIndex("LAST_RECORD_DATE")) * 1000)
                page.isLookup =
                    pageRecs.getInt(pageRecs.getColumnIndex("IS_LOOKUP")) == 1
                page.pageJavascript =
                    pageRecs.getString(pageRecs.getColumnIndex("PAGE_JAVASCRIPT"))
                page.labelIconsUrl =
                    pageRecs.getString(pageRecs.getColumnIndex("LABEL_ICONS_URL"))
                page.mStructureStatus =
                    pageRecs.getInt(pageRecs.getColumnIndex("STRUCTURE_STATUS"))
            }
        } finally {
            // Closed in finally so the cursor is released even if a column read throws.
            pageRecs.close()
        }
        return page
    }

    /**
     * Only the first row is used if several pages share the name; with none, a ZCPage with id -1
     * is returned.
     */
    override suspend fun getPageFromName(name: String): ZCPage {
        val db = EMApplication.getDatabase()
        val pageRecs = db.query(
            "ZCPage",
            arrayOf("ID"),
            "NAME=?",
            arrayOf(name),
            null,
            null,
            null)
        var page = ZCPage(-1)
        pageRecs.use {
            if (pageRecs.moveToFirst()) {
                val pageId = pageRecs.getLong(pageRecs.getColumnIndex("ID"))
                page = getPage(pageId)
            }
        }
        return page
    }

    override suspend fun updateForFailedApiResponse(id: Long) {
        val db = EMApplication.getWriteableDatabase()
        val values = ContentValues()
        values.put("VERSION", 0)
        values.put("STRUCTURE_STATUS", -2)
        // The id is bound as a string argument; an ID with no row updates nothing and raises no
        // error.
        db.update("ZCPage", values, "ID=?", arrayOf("" + id))
    }
}
