package com.dalledor.apps.iform.core

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.os.Looper
import android.os.Parcel
import androidx.preference.PreferenceManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration

/** Shared steps of the screen tests: drive the paused main looper while background work runs. */
object Screens {
    fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    /** Runs the main looper for [ms] of real time, so IO coroutines and their posts finish. */
    fun settle(ms: Long = 500) {
        val end = System.currentTimeMillis() + ms
        waitUntil { System.currentTimeMillis() >= end }
    }

    /** Signs alice in on [server] with her user row and the company (idle interval [idleHours]) stored. */
    fun signIn(server: String = "localhost:8443", idleHours: String = "8") {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("username", "alice").putString("password", "secret1").putString("serverName", server)
            .putBoolean("signedIn", true).commit()
        EMApplication.getWriteableDatabase().execSQL("INSERT INTO ZCUser (ID, USERNAME, PROFILE_ID, FIRSTNAME, " +
                "LASTNAME, EMAIL, VERSION) VALUES (5, 'alice', 1001, 'Alice', 'Ng', 'alice@localhost', 2)")
        val company = EMApplication.getCompanyInfoWritableDatabase()
        company.execSQL("INSERT INTO ZCCompanyInfo (ID, VERSION, NAME, TITLE, PROFILE_ID, BASE_COLOR, TOP_TEXT_COLOR, " +
                "TEXT_COLOR, TEXT_HL_COLOR) VALUES (1, 3, 'Harbor Works', 'Inspections', 1001, '#1E88E5', '#FFFFFF', " +
                "'#212121', '#FF9800')")
        company.execSQL("INSERT INTO ZCCompanyAttribute (PROFILE_ID, ATTRIBUTES) VALUES (1001, ?)", arrayOf(
            "[{\"attribute_name\":\"user_mobile_timeout_interval\",\"value\":\"$idleHours\",\"type\":\"string\"}]"))
    }

    /** A Bluetooth device with its name and Bluetooth device class (1664: a printer). */
    fun device(address: String, name: String, deviceClass: Int): BluetoothDevice {
        val parcel = Parcel.obtain().apply { writeInt(deviceClass); setDataPosition(0) }
        return ShadowBluetoothDevice.newInstance(address).also {
            shadowOf(it).setName(name)
            shadowOf(it).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        }
    }

    /** Pairs [devices] with the default adapter, as the device would, in their order. */
    fun pair(vararg devices: BluetoothDevice) =
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(linkedSetOf(*devices))
}
