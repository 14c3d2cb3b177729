/*
 * Loads the company profile row with ID 1 from the company-info database into a ZCCompanyInfo,
 * decoding image blobs into bitmaps, splitting the old-server list and parsing the profile's
 * dynamic attributes from JSON. The profile query runs first because its PROFILE_ID selects the
 * attribute row. If either row is missing, the fields it would fill keep the values the object was
 * constructed with.
 */
package com.dalledor.apps.iform.core.repositories.companyinfo

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.data.ZCCompanyInfo
import com.dalledor.apps.iform.core.util.Util
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute

class SqlCompanyInfoDao : CompanyInfoDao {

    /**
     * A null blob gives a null bitmap without calling BitmapFactory, which itself returns null for
     * bytes it cannot decode.
     */
    private fun getBitmapFromByteArray(bytes: ByteArray?): Bitmap? =
        bytes?.let { BitmapFactory.decodeByteArray(bytes, 0, it.size) }

    private fun getRsaKey(key: String?):String? =
        key?.let { Util.getRsaString(key) }

    /**
     * A null or empty column yields an empty array; otherwise the text is split on commas with no
     * trimming, so "a, b" gives "a" and " b".
     */
    private fun getServersList(str: String?): Array<String> =
        if (str == null || str.isEmpty()) arrayOf() else str.split(",").toTypedArray()

    override suspend fun getCompanyInfo(): ZCCompanyInfo {
        val db = EMApplication.getCompanyInfoReadableDatabase()
        // Starts from a placeholder with ID 1 and an empty string, which is returned unchanged
        // when the table has no row with ID 1.
        val companyInfo = ZCCompanyInfo(1, "")
        // Only the first matching row is read.
        db.query("ZCCompanyInfo", null, "ID=?", arrayOf(1.toString()), null, null, null).use { c ->
            if(c.moveToFirst()) {
                companyInfo.version = c.getInt(c.getColumnIndex("VERSION"))
                companyInfo.name = c.getString(c.getColumnIndex("NAME"))
                companyInfo.title = c.getString(c.getColumnIndex("TITLE"))
                companyInfo.faqUrl = c.getString(c.getColumnIndex("FAQURL"))
                companyInfo._homeMessageURL = c.getString(c.getColumnIndex("HOMEMESSAGEURL"))
                companyInfo._homeMessageFilePath = c.getString(c.getColumnIndex("HOMEMESSAGEFILEPATH"))
                companyInfo.background = getBitmapFromByteArray(c.getBlob(c.getColumnIndex("BACKGROUND")))
                companyInfo.faqFilePath = c.getString(c.getColumnIndex("FAQFILEPATH"))
                companyInfo.backgroundLandscape = getBitmapFromByteArray(c.getBlob(c.getColumnIndex("BACKGROUNDLANDSCAPE")))
                companyInfo.appBackground = getBitmapFromByteArray(c.getBlob(c.getColumnIndex("APPBACKGROUND")))
                companyInfo.appBackground2 = getBitmapFromByteArray(c.getBlob(c.getColumnIndex("APPBACKGROUND2")))
                companyInfo.doneButton = getBitmapFromByteArray(c.getBlob(c.getColumnIndex("DONEBUTTON")))
                companyInfo.syncButton = getBitmapFromByteArray(c.getBlob(c.getColumnIndex("SYNCBUTTON")))
                companyInfo.baseColor = c.getString(c.getColumnIndex("BASE_COLOR"))
                companyInfo.topTextColor = c.getString(c.getColumnIndex("TOP_TEXT_COLOR"))
                companyInfo.textColor = c.getString(c.getColumnIndex("TEXT_COLOR"))
                companyInfo.textHighlightColor = c.getString(c.getColumnIndex("TEXT_HL_COLOR"))
                companyInfo.appIdleTimeout = c.getInt(c.getColumnIndex("APP_IDLE_TIMEOUT"))
                companyInfo._loginFailCount = c.getInt(c.getColumnIndex("LOGIN_FAIL_COUNT"))
                companyInfo.rsaPublicKey = getRsaKey(c.getString(c.getColumnIndex("RSA_PUB_KEY")))
                companyInfo.dropboxAccessToken = c.getString(c.getColumnIndex("DROPBOX_ACCESS_TOKEN"))
                companyInfo.dropboxTokenSecret = c.getString(c.getColumnIndex("DROPBOX_TOKEN_SECRET"))
                companyInfo.recordsDownloadSize = c.getInt(c.getColumnIndex("RECORDS_DOWNLOAD_SIZE"))
                companyInfo.buttonTextColor = c.getString(c.getColumnIndex("BUTTON_TEXT_COLOR"))
                // True only for exactly 1, while ENABLE_BUTTON_TEXT_COLOR below treats any
                // positive value as true; a stored 2 gives false here and true there.
                companyInfo.showSubmitButton = c.getInt(c.getColumnIndex("SHOW_SUBMIT_BUTTON")) == 1
                companyInfo.profileId = c.getLong(c.getColumnIndex("PROFILE_ID"))
                companyInfo.serverId = c.getString(c.getColumnIndex("SERVER_ID"))
                companyInfo.oldServerIdList = getServersList(c.getString(c.getColumnIndex("OLD_SERVER_ID_LIST")))
                companyInfo.enableButtonTextColor = (c.getInt(c.getColumnIndex("ENABLE_BUTTON_TEXT_COLOR")) > 0)
                companyInfo.syncThreshold = c.getInt(c.getColumnIndex("SYNC_THRESHOLD"))
            }
            // Runs inside the first cursor's use block whether or not a profile row was found,
            // filtering on whatever profileId currently holds.
            db.query("ZCCompanyAttribute", arrayOf("Attributes"), "PROFILE_ID=?", arrayOf(companyInfo.profileId.toString()), null, null, null).use { attributeCursor ->
                if(attributeCursor.moveToFirst()) {
                    val jsonString = attributeCursor.getString(attributeCursor.getColumnIndex("Attributes"))
                    // The stored JSON is an array of dynamic attributes, as CompanyInfoSqliteRepository writes it.
                    val type = object : TypeToken<List<DynamicAttribute>>() {}.type
                    // Gson maps the JSON array into a list of DynamicAttribute; malformed JSON
                    // makes fromJson throw, which leaves getCompanyInfo after both cursors are
                    // closed.
                    companyInfo.dynamicAttributes = Gson().fromJson(jsonString, type)
                }
            }
        }
        return companyInfo
    }

}
