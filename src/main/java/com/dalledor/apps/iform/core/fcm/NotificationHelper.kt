/*
 * Reports whether notifications can reach the user by combining the app-wide notification switch
 * with the importance of a single named channel, and callers only see the result through
 * areEnabled.
 */
package com.dalledor.apps.iform.core.fcm

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import com.dalledor.apps.iform.core.repositories.SharedPreferenceRepository.SharedPreferenceRepository

class NotificationHelper(
        sharedPreferenceRepository: SharedPreferenceRepository,
        private val context: Context
) {
    private fun enabledGlobally(): Boolean {
        val manager = NotificationManagerCompat.from(context)
        val channel = manager.getNotificationChannel("assigned_record_notification_channel")
        // Without channel support or a channel, only the global switch counts
        val importanceEnabled = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || channel == null) {
            true
        } else {
            // A channel the user set to no importance is blocked, which gives false even when the
            // app-wide switch is on.
            channel.importance > NotificationManager.IMPORTANCE_NONE
        }
        return importanceEnabled && manager.areNotificationsEnabled()
    }

    fun areEnabled(): Boolean = enabledGlobally()
}
