/*
 * Builds a CompanyInfo from a SQLCipher database in two queries. It first parses the JSON
 * attribute list from ZCCompanyAttribute, then reads the ZCCompanyInfo row with ID 1. That row's
 * columns, defaults for the rest, and the parsed attributes go into the CompanyInfo constructor.
 * Attribute JSON errors are printed and leave the list empty, so the company row still loads,
 * while a missing company row gives a Failure. Both cursors are closed by their use blocks.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.companyinfo

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.evnevia.iformdomainsdk.domain.repository.DynamicAttribute
import com.evnevia.iformdomainsdk.domain.repository.LocalResponse
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfo
import com.evnevia.iformdomainsdk.domain.repository.companyinfo.CompanyInfoLocalRepository

import net.sqlcipher.database.SQLiteDatabase

/**
 * Reads from a database the caller opens and passes in; this class never opens or closes it.
 */
class CompanyInfoSqlRepository(private val companyDatabase: SQLiteDatabase) : CompanyInfoLocalRepository {

    companion object {
        const val TABLE = "ZCCompanyInfo"
    }

    /**
     * Takes Unit because the rows to read are fixed and need no input.
     */
    override suspend fun get(params: Unit): LocalResponse<CompanyInfo> {

        val attributesList = ArrayList<DynamicAttribute>()
        // Only the first row of ZCCompanyAttribute is used; an empty table leaves the attribute
        // list empty.
        companyDatabase.query("ZCCompanyAttribute", null, null, null, null, null, null).use { cursor ->
            if (cursor.moveToFirst()) {
                // The column is expected to hold a JSON array of DynamicAttribute objects.
                val attributes: String? = cursor.getString(cursor.getColumnIndex("Attributes"))
                try {
                    // The anonymous TypeToken subclass keeps the generic element type, so Gson
                    // builds DynamicAttribute objects rather than plain maps.
                    val type = object : TypeToken<ArrayList<DynamicAttribute>>() {}.type
                    // A NULL column parses to null and adds nothing.
                    Gson().fromJson<List<DynamicAttribute>>(attributes, type)?.let { attributesList.addAll(it) }
                } catch (jsonException: JsonParseException) {
                    // Malformed JSON is only printed: addAll never runs, the list stays empty and
                    // loading carries on with the company row.
                    println("%%%%%%%%%%%%%%%%%%%%%%% " + jsonException.message)
                }
            }
        }

        // The company row is looked up by the fixed ID 1, and any other rows are ignored.
        companyDatabase.query(TABLE, null, "ID=?", arrayOf("1"), null, null, null).use { cursor ->
            if (cursor.moveToFirst()) {

                // Each value is found by column name with getColumnIndex, so the column order in
                // the table does not matter.
                val profileId: Long = cursor.getLong(cursor.getColumnIndex("PROFILE_ID"))
                val name: String = cursor.getString(cursor.getColumnIndex("NAME"))
                val version: Int = cursor.getInt(cursor.getColumnIndex("VERSION"))
                val title: String = cursor.getString(cursor.getColumnIndex("TITLE"))
                // FAQURL, RSA_PUB_KEY and the two Dropbox token columns are held as nullable
                // Strings and passed through unchanged.
                val faqUrl: String? = cursor.getString(cursor.getColumnIndex("FAQURL"))
                val appIdleTimeout: Int = cursor.getInt(cursor.getColumnIndex("APP_IDLE_TIMEOUT"))
                val baseColor: String = cursor.getString(cursor.getColumnIndex("BASE_COLOR"))
                val topTextColor: String = cursor.getString(cursor.getColumnIndex("TOP_TEXT_COLOR"))
                val textColor: String = cursor.getString(cursor.getColumnIndex("TEXT_COLOR"))
                val textHlColor: String = cursor.getString(cursor.getColumnIndex("TEXT_HL_COLOR"))

                val rsaPublicKey: String? = cursor.getString(cursor.getColumnIndex("RSA_PUB_KEY"))
                val dropBoxKey: String? = cursor.getString(cursor.getColumnIndex("DROPBOX_ACCESS_TOKEN"))
                val dropBoxSecret: String? = cursor.getString(cursor.getColumnIndex("DROPBOX_TOKEN_SECRET"))
                val dropBoxUserId: Long = cursor.getLong(cursor.getColumnIndex("DROPBOX_USER_ID"))
                val recordsDownloadPageSize: Int = cursor.getInt(cursor.getColumnIndex("RECORDS_DOWNLOAD_SIZE"))
                val buttonTextColor: String = cursor.getString(cursor.getColumnIndex("BUTTON_TEXT_COLOR"))
                // SHOW_SUBMIT_BUTTON and ENABLE_BUTTON_TEXT_COLOR keep the raw stored integers and
                // are not turned into Booleans.
                val showSubmitButton: Int = cursor.getInt(cursor.getColumnIndex("SHOW_SUBMIT_BUTTON"))
                val enableButtonTextColor: Int = cursor.getInt(cursor.getColumnIndex("ENABLE_BUTTON_TEXT_COLOR"))
                val syncThreshold: Int = cursor.getInt(cursor.getColumnIndex("SYNC_THRESHOLD"))

                // Columns not read from the table are filled with defaults
                val company = CompanyInfo(
                    profileId,
                    name,
                    version,
                    title,
                    "",
                    null,
                    faqUrl,
                    null,
                    "",
                    "",
                    appIdleTimeout,
                    "",
                    "",
                    "",
                    baseColor,

                    topTextColor,
                    textColor,
                    textHlColor,
                    "",
                    rsaPublicKey,
                    dropBoxKey,
                    dropBoxSecret,
                    dropBoxUserId,
                    "",
                    0,
                    0,
                    recordsDownloadPageSize,
                    0,
                    buttonTextColor,
                    showSubmitButton,
                    enableButtonTextColor,
                    "",
                    0,
                    0,
                    syncThreshold,
                    attributesList
                )
                // CompanyInfo takes its arguments by position, so a newly read column must go into
                // its matching constructor slot. Returning inside use still closes the cursor
                // before the result leaves get.
                return LocalResponse.Success(company)
            }
            // Reached when no row has ID 1, and any attributes already parsed are dropped.
            return LocalResponse.Failure("Failed to load company info")
        }

    }

    override suspend fun save(params: CompanyInfo): LocalResponse<CompanyInfo> {
        TODO("Not yet implemented")
    }

}
