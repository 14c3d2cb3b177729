/*
 * Checks that IformFirebaseMessagingService keeps the token given to onNewToken, readable through
 * getToken_2. It also checks that an incoming message is posted as a notification on CHANNEL_ID
 * with the message body as its text. Once that channel exists with IMPORTANCE_NONE, further
 * messages post nothing.
 */
package com.dalledor.apps.iform.core.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IformFirebaseMessagingServiceTest {

    /**
     * Builds a data message from a Bundle holding only a "title" and a "body" key, which are what
     * the service turns into the notification.
     */
    private fun message(body: String) = RemoteMessage(Bundle().apply { putString("title", "Assigned"); putString("body", body) })

    @Test
    fun keepsTheTokenAndPostsAssignedRecordsUnlessTheChannelIsOff() {
        val service = Robolectric.buildService(IformFirebaseMessagingService::class.java).get()
        val manager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // No token has been stored yet, so getToken_2 reads back an empty string until onNewToken
        // runs.
        assertEquals("", IformFirebaseMessagingService.getToken_2(service))
        service.onNewToken("token-1")
        assertEquals("token-1", IformFirebaseMessagingService.getToken_2(service))

        service.onMessageReceived(message("Record 7001 was assigned to you"))
        // single() also asserts that exactly one notification was posted for this one message.
        val posted = shadowOf(manager).allNotifications.single()
        assertEquals(IformFirebaseMessagingService.CHANNEL_ID, posted.channelId)
        assertEquals("Record 7001 was assigned to you", shadowOf(posted).contentText)

        // the user turned the channel off: nothing more is posted
        manager.createNotificationChannel(NotificationChannel(IformFirebaseMessagingService.CHANNEL_ID, "off",
            NotificationManager.IMPORTANCE_NONE))
        service.onMessageReceived(message("Record 7002 was assigned to you"))
        // The count stays at one: the second message was dropped, not posted.
        assertEquals(1, shadowOf(manager).allNotifications.size)
    }
}
