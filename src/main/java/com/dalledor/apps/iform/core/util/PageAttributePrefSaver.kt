package com.dalledor.apps.iform.core.util

import android.content.Context
import com.dalledor.apps.iform.core.Constants
import com.dalledor.apps.iform.core.EMApplication
import org.json.JSONObject

/**
 * The user's saved page attributes: one JSON object per page id in the same preferences file the
 * SDK uses ("<package>.preference_saved_page_attributes").
 */
class PageAttributePrefSaver(private val pageId: Long) {
    private val preferences = EMApplication.getInstance()
        .getSharedPreferences(Constants.PACKAGE_NAME + ".preference_saved_page_attributes", Context.MODE_PRIVATE)

    fun deletePreference(key: String) {
        val saved = preferences.getString(pageId.toString(), "")
        if (saved.isNullOrEmpty()) return
        val attributes = JSONObject(saved)
        if (attributes.remove(key) != null) {
            preferences.edit().putString(pageId.toString(), attributes.toString()).apply()
        }
    }
}
