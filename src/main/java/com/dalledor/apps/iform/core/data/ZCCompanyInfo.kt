/*
 * Holds the company settings stored in the single row with ID 1. load() blocks on
 * SqlCompanyInfoDao and copies every stored setting into this object, except id. save() writes the
 * settings back by replacing that row. The companion caches one shared instance:
 * getSharedCompanyInfo loads it on first use, and getNewSharedCompanyInfo reloads it and swaps in
 * the new copy. shouldDownloadCompanyInfo compares a server version and profile id with the stored
 * row.
 */
package com.dalledor.apps.iform.core.data

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.repositories.companyinfo.SqlCompanyInfoDao
import com.dalledor.apps.iform.core.util.Util
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import kotlinx.coroutines.runBlocking

/**
 * The company settings (row ID 1 of ZCCompanyInfo in the company-info database) and the
 * company's dynamic attributes (ZCCompanyAttribute).
 */
class ZCCompanyInfo(var id: Int, var name: String?) {
    /**
     * Written as VERSION; shouldDownloadCompanyInfo matches it against the version it is given.
     */
    var version = 0
    var title: String? = null
    var faqUrl: String? = null
    var _homeMessageURL: String? = null
    var _homeMessageFilePath: String? = null
    var background: Bitmap? = null
    var faqFilePath: String? = null
    var backgroundLandscape: Bitmap? = null
    var appBackground: Bitmap? = null
    var appBackground2: Bitmap? = null
    var doneButton: Bitmap? = null
    var syncButton: Bitmap? = null
    var baseColor: String? = null
    var topTextColor: String? = null
    var textColor: String? = null
    var textHighlightColor: String? = null
    var appIdleTimeout = 0
    var _loginFailCount = 0
    var rsaPublicKey: String? = null
    var dropboxAccessToken: String? = null
    var dropboxTokenSecret: String? = null
    var recordsDownloadSize = 0
    var buttonTextColor: String? = null
    var showSubmitButton = false
    /**
     * Written as PROFILE_ID; together with version it decides whether shouldDownloadCompanyInfo
     * finds a match.
     */
    var profileId = 0L
    var serverId: String? = null
    /**
     * Stored as one comma-joined string by save().
     */
    var oldServerIdList: Array<String> = arrayOf()
    var enableButtonTextColor = false
    var syncThreshold = 0
    /**
     * Filled by load(); save() writes no column for it.
     */
    var dynamicAttributes: List<DynamicAttribute> = emptyList()

    /** The colours as Android colour ints; a malformed colour throws IllegalArgumentException. */
    val topTextColorInt: Int get() = Color.parseColor(topTextColor)
    /**
     * Color.parseColor takes "#RRGGBB" or "#AARRGGBB"; for example "#336699" gives 0xFF336699,
     * with the alpha made opaque.
     */
    val textColorInt: Int get() = Color.parseColor(textColor)
    val textHighlightColorInt: Int get() = Color.parseColor(textHighlightColor)

    fun load() {
        // runBlocking holds the calling thread until the suspending DAO read returns.
        val stored = runBlocking { SqlCompanyInfoDao().getCompanyInfo() }
        // id is not copied, so it keeps the value given to the constructor.
        name = stored.name
        version = stored.version
        title = stored.title
        faqUrl = stored.faqUrl
        _homeMessageURL = stored._homeMessageURL
        _homeMessageFilePath = stored._homeMessageFilePath
        background = stored.background
        faqFilePath = stored.faqFilePath
        backgroundLandscape = stored.backgroundLandscape
        appBackground = stored.appBackground
        appBackground2 = stored.appBackground2
        doneButton = stored.doneButton
        syncButton = stored.syncButton
        baseColor = stored.baseColor
        topTextColor = stored.topTextColor
        textColor = stored.textColor
        textHighlightColor = stored.textHighlightColor
        appIdleTimeout = stored.appIdleTimeout
        _loginFailCount = stored._loginFailCount
        rsaPublicKey = stored.rsaPublicKey
        dropboxAccessToken = stored.dropboxAccessToken
        dropboxTokenSecret = stored.dropboxTokenSecret
        recordsDownloadSize = stored.recordsDownloadSize
        buttonTextColor = stored.buttonTextColor
        showSubmitButton = stored.showSubmitButton
        profileId = stored.profileId
        serverId = stored.serverId
        oldServerIdList = stored.oldServerIdList
        enableButtonTextColor = stored.enableButtonTextColor
        syncThreshold = stored.syncThreshold
        dynamicAttributes = stored.dynamicAttributes
    }

    /** Writes every setting to row ID 1, replacing the row. */
    fun save() {
        // Null bitmaps become NULL columns; any other bitmap is stored as the bytes from
        // Util.getBitmapAsByteArray.
        fun bytes(bitmap: Bitmap?) = bitmap?.let { Util.getBitmapAsByteArray(it) }
        val values = ContentValues().apply {
            // The key is fixed to 1 whatever id holds, so the replace below always targets the one
            // settings row.
            put("ID", 1)
            put("VERSION", version)
            put("NAME", name)
            put("TITLE", title)
            put("FAQURL", faqUrl)
            put("HOMEMESSAGEURL", _homeMessageURL)
            put("HOMEMESSAGEFILEPATH", _homeMessageFilePath)
            put("BACKGROUND", bytes(background))
            put("FAQFILEPATH", faqFilePath)
            put("BACKGROUNDLANDSCAPE", bytes(backgroundLandscape))
            put("APPBACKGROUND", bytes(appBackground))
            put("APPBACKGROUND2", bytes(appBackground2))
            put("DONEBUTTON", bytes(doneButton))
            put("SYNCBUTTON", bytes(syncButton))
            put("BASE_COLOR", baseColor)
            put("TOP_TEXT_COLOR", topTextColor)
            put("TEXT_COLOR", textColor)
            put("TEXT_HL_COLOR", textHighlightColor)
            put("APP_IDLE_TIMEOUT", appIdleTimeout)
            put("LOGIN_FAIL_COUNT", _loginFailCount)
            put("RSA_PUB_KEY", rsaPublicKey)
            put("DROPBOX_ACCESS_TOKEN", dropboxAccessToken)
            put("DROPBOX_TOKEN_SECRET", dropboxTokenSecret)
            put("RECORDS_DOWNLOAD_SIZE", recordsDownloadSize)
            put("BUTTON_TEXT_COLOR", buttonTextColor)
            put("SHOW_SUBMIT_BUTTON", showSubmitButton)
            put("PROFILE_ID", profileId)
            put("SERVER_ID", serverId)
            // For example ["a", "b"] is stored as "a,b", and an empty array as an empty string.
            put("OLD_SERVER_ID_LIST", oldServerIdList.joinToString(","))
            put("ENABLE_BUTTON_TEXT_COLOR", enableButtonTextColor)
            put("SYNC_THRESHOLD", syncThreshold)
        }
        // replace is SQLite's INSERT OR REPLACE: it inserts row 1 when it is absent and swaps out
        // the existing row otherwise.
        EMApplication.getCompanyInfoWritableDatabase().replace("ZCCompanyInfo", null, values)
    }

    /**
     * shouldDownloadCompanyInfo returns true when no row 1 has both values. For example, with
     * version 3 and profile 7 stored, a call with (4, 7) finds nothing and returns true. Its
     * cursor is closed by use.
     */
    companion object {
        /**
         * Null until the first getSharedCompanyInfo call, then the copy that every later call
         * returns until it is reloaded.
         */
        private var sharedCompanyInfo: ZCCompanyInfo? = null

        /** The company info loaded once and shared by the app. */
        @JvmStatic
        fun getSharedCompanyInfo(): ZCCompanyInfo = sharedCompanyInfo ?: getNewSharedCompanyInfo()

        /** Loads the company info again and shares the new copy. */
        @JvmStatic
        fun getNewSharedCompanyInfo(): ZCCompanyInfo = ZCCompanyInfo(1, "").apply { load() }.also { sharedCompanyInfo = it }

        /** True when the stored company info belongs to another profile or has another version. */
        @JvmStatic
        fun shouldDownloadCompanyInfo(version: Int, profileId: Long): Boolean =
            EMApplication.getCompanyInfoReadableDatabase().rawQuery(
                "SELECT ID FROM ZCCompanyInfo WHERE ID=1 AND PROFILE_ID=? AND VERSION=?",
                arrayOf(profileId.toString(), version.toString())
            ).use { !it.moveToFirst() }
    }
}
