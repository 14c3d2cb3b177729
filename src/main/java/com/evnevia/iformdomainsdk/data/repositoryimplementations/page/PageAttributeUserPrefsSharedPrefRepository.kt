/*
 * Removes one saved attribute from a JSON object kept in a private SharedPreferences file, whose
 * name is the package name plus a fixed suffix. Each entry is keyed by the pair's first value as a
 * string, and the keys inside its JSON object are attribute names.
 */
package com.evnevia.iformdomainsdk.data.repositoryimplementations.page

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evnevia.iformdomainsdk.domain.repository.page.PageAttributeUserPrefsRepository

internal class PageAttributeUserPrefsSharedPrefRepository(
    context: Context,
    packageName: String
) :
    PageAttributeUserPrefsRepository {
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(
            packageName + FILE_NAME,
            Context.MODE_PRIVATE
        )

    override suspend fun delete(attrPair: Pair<Long, String>) {
        val sharedPrefData = sharedPrefs.getString(attrPair.first.toString(), "")
        // A missing or empty entry returns without parsing or writing anything.
        if (sharedPrefData.isNullOrEmpty()) return
        val prefObj =
            Gson().fromJson(sharedPrefData, JsonObject::class.java)
        // It writes back only when the key was present, and apply() saves asynchronously.
        if (prefObj.has(attrPair.second)) {
            prefObj.remove(attrPair.second)
            sharedPrefs.edit().putString(attrPair.first.toString(), prefObj.toString()).apply()
        }
    }

    companion object {
        const val FILE_NAME = ".preference_saved_page_attributes"
    }
}
