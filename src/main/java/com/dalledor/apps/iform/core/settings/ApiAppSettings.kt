/*
 * Decides whether a feature tied to a preference key is on. Once the user has edited that key, its
 * stored boolean in the default preferences decides. Until then, only the server name decides. The
 * second preference file only marks edited keys, so userEdit must run when the user toggles a
 * setting for the stored value to count.
 */
package com.dalledor.apps.iform.core.settings

import android.content.Context

import androidx.preference.PreferenceManager

import com.dalledor.apps.iform.core.EMApplication

object ApiAppSettings {
    private val TESTER_LIST = listOf("app.testserver.example", "loadapp.testserver.example")
    private val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().applicationContext)
    private val changesToApiPrefs = EMApplication.getInstance().applicationContext.getSharedPreferences("api_setting_changes",
            Context.MODE_PRIVATE)

    private fun didUserChange(key: String): Boolean {
        return changesToApiPrefs.getBoolean(key, false)
    }

    @JvmOverloads
    fun apiIsEnabled(key: String, server: String = ""): Boolean {
        var currentServer = server
        // An empty argument means the saved serverName is used instead.
        if(currentServer == "") {
            currentServer = defaultPrefs.getString("serverName", "")!!
        }

        // Unless the user changed the setting, it is enabled only on tester servers
        return when {
            didUserChange(key) -> {
                defaultPrefs.getBoolean(key, false)
            }
            else -> {
                TESTER_LIST.contains(currentServer)
            }
        }
    }

    fun userEdit(key: String){
        changesToApiPrefs.edit().putBoolean(key, true).apply()
    }
}
