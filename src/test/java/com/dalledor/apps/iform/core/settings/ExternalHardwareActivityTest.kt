package com.dalledor.apps.iform.core.settings

import android.Manifest
import android.bluetooth.BluetoothAdapter
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.Screens.settle
import com.dalledor.apps.iform.core.activities.BlueThermConnectionsActivity
import com.dalledor.apps.iform.core.zebraprinting.ZebraConnectionActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExternalHardwareActivityTest {

    @Test
    fun opensTheDeviceScreens() {
        val hardware = Robolectric.buildActivity(ExternalHardwareActivity::class.java).setup().get()
        val screen = hardware.supportFragmentManager.findFragmentById(R.id.settings_content) as PreferenceFragmentCompat
        fun open(key: Int): String? {
            screen.findPreference<Preference>(hardware.getString(key))!!.performClick()
            return shadowOf(hardware).nextStartedActivity.component?.className
        }
        assertEquals(BlueThermConnectionsActivity::class.java.name, open(R.string.prefs_key_bluetherm))
        assertEquals(ZebraConnectionActivity::class.java.name, open(R.string.prefs_key_zebra_devices))
    }

    @Test
    fun blueThermDefaultProbeIsChosenAmongPairedDevicesAndCleared() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setBondedDevices(setOf(adapter.getRemoteDevice("00:11:22:33:44:55")))
        val probes = Robolectric.buildActivity(BlueThermConnectionsActivity::class.java).setup().get()
        val list = probes.findViewById<RecyclerView>(R.id.rv_bluetooth_devices)
        list.measure(0, 0); list.layout(0, 0, 720, 1000)
        val stored = { app.getSharedPreferences(BlueThermConnectionsActivity.PREFERENCE_FILE, 0)
            .getString(BlueThermConnectionsActivity.KEY_ADDRESS, null) }

        list.getChildAt(0).performClick()
        assertEquals("00:11:22:33:44:55", stored())
        settle(100)
        list.getChildAt(0).performClick()
        assertEquals("", stored())
    }
}
