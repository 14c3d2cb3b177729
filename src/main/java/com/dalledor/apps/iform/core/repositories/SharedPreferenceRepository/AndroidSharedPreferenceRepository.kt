/*
 * Stores typed key-value settings in a private SharedPreferences file named by the caller,
 * choosing the typed putter at runtime and returning fixed defaults for absent keys.
 */
package com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository

import android.content.Context
import android.content.SharedPreferences

class AndroidSharedPreferenceRepository(context: Context, fileName: String) :
    SharedPreferenceRepository {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    /**
     * Missing keys read as false, 0 and the empty string, so callers cannot tell an absent key
     * from a stored default.
     */
    override fun getBoolean(key: String): Boolean = sharedPreferences.getBoolean(key, false)

    override fun getLong(key: String): Long = sharedPreferences.getLong(key, 0)

    override fun getString(key: String): String? =
        sharedPreferences.getString(key, "")

    override fun removePreference(key: String) =
        sharedPreferences.edit().remove(key).apply()

    @Suppress("UNCHECKED_CAST")
    override fun savePreference(key: String, value: Any) {
        // Each branch opens its own editor and writes asynchronously with apply, so the value may
        // not be on disk when this returns.
        when (value) {
            is String -> sharedPreferences.edit().putString(key, value).apply()
            is Int -> sharedPreferences.edit().putInt(key, value).apply()
            is Boolean -> sharedPreferences.edit().putBoolean(key, value).apply()
            is Float -> sharedPreferences.edit().putFloat(key, value).apply()
            is Long -> sharedPreferences.edit().putLong(key, value).apply()
            is Set<*> -> {
                // An empty set passes this check and is saved as a string set; any non-String
                // element rejects the whole set.
                if (value.all { it is String })
                    sharedPreferences.edit().putStringSet(key, value as Set<String>).apply()
                else
                    throw UnsupportedOperationException("Cannot save ${value.javaClass} to SharedPreferences")
            }
            else -> throw UnsupportedOperationException("Cannot save ${value.javaClass} to SharedPreferences")
        }
    }
}
