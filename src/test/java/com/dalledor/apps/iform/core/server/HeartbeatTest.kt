/*
 * Checks that the location heartbeat starts from company settings. After signing in against
 * StubServer, the company attributes are overwritten to turn tracking on, with the server's
 * heartbeat URL and an interval. Location permission is granted and a GPS fix is simulated.
 * Starting the heartbeat from HomeActivity's SyncViewModel must then make the server receive a
 * beat with the user's details and those coordinates.
 */
package com.dalledor.apps.iform.core.server

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.lifecycle.ViewModelProviders
import com.dalledor.apps.iform.core.EMApplication
import com.dalledor.apps.iform.core.Screens
import com.dalledor.apps.iform.core.activities.HomeActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {

    @Test
    fun companyTrackingSettingsStartTheUsersHeartbeat() {
        val app = RuntimeEnvironment.getApplication()
        val server = StubServer.start()
        // Signing in first fills the user and company databases that the heartbeat reads.
        Screens.signIn(server)
        val attributes = listOf("status" to "1", "url" to "https://$server/heartbeat", "interval" to "15")
            .joinToString(",", "[", "]") { (name, value) -> """{"attribute_name":"user_location_tracking_$name","value":"$value","type":"string"}""" }
        // The UPDATE has no WHERE clause, so every ZCCompanyAttribute row gets these attributes.
        EMApplication.getCompanyInfoWritableDatabase().execSQL("UPDATE ZCCompanyAttribute SET ATTRIBUTES = ?", arrayOf(attributes))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.5; longitude = 6.6 })
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

        // The view model is taken from HomeActivity, so it is the same instance the activity uses.
        ViewModelProviders.of(home).get(SyncViewModel::class.java).startHeartbeat("alice")

        var beats = JSONArray()
        // Polls the stub server's heartbeat endpoint until it has recorded at least one beat.
        Screens.waitUntil { beats = JSONArray(URL("https://$server/heartbeat").readText()); beats.length() > 0 }
        val beat = beats.getJSONObject(0)
        // The first beat must carry the username, the user id 5, the profile id 1001 and the
        // simulated coordinates.
        assertEquals(listOf("alice", 5, 1001, 46.5, 6.6),
            listOf("username", "user_id", "profile_id", "latitude", "longitude").map { beat.get(it) })
    }
}
