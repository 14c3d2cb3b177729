package com.dalledor.apps.iform.core

import android.preference.PreferenceManager

/**
 * The user's idle timeout: the time of the user's last activity is kept in the default
 * preferences under "last_user_interaction" (epoch ms), stamped by touch() and read here.
 */
object UserTimeoutHelper {
    private const val KEY = "last_user_interaction"

    private val prefs
        get() = PreferenceManager.getDefaultSharedPreferences(EMApplication.getInstance().applicationContext)

    fun touch() {
        prefs.edit().putLong(KEY, System.currentTimeMillis()).apply()
    }

    /**
     * True when an interval is set (ms, -1 for none) and more than that has passed since the
     * last activity; with no activity recorded yet nothing has elapsed.
     */
    fun timeoutIntervalElapsed(intervalMillis: Long): Boolean {
        val last = prefs.getLong(KEY, 0L)
        return intervalMillis > 0 && last > 0 && System.currentTimeMillis() - last > intervalMillis
    }
}
