/*
 * Shows the bonded Bluetooth devices in the Zebra printer list and keeps the chosen probe's MAC
 * address under KEY_ADDRESS in its own preferences file. The adapter is created empty with the
 * stored address, so the current default is marked, and devices are added once Bluetooth may be
 * read. On API 31 and up that needs the BLUETOOTH_CONNECT runtime permission, so the list is
 * filled either directly or from the permission result.
 */
package com.dalledor.apps.iform.core.activities

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.zebraprinting.ZebraConnectionAdapter

/**
 * Picks the default BlueTherm probe among the paired Bluetooth devices; tapping the checked probe
 * clears the choice, as for the Zebra printers.
 */
class BlueThermConnectionsActivity : IdleTimeoutActivity(), ZebraConnectionAdapter.PrinterClickListener {

    private lateinit var adapter: ZebraConnectionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zebra_connection)
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.bluetherm), true)

        // Starts with no devices; listPairedDevices fills it, possibly only after the permission
        // reply.
        adapter = ZebraConnectionAdapter(arrayListOf(), this, getDefaultProbeAddress())
        val rvProbes: RecyclerView = findViewById(R.id.rv_bluetooth_devices)
        rvProbes.layoutManager = LinearLayoutManager(this)
        rvProbes.adapter = adapter

        // API 31 is Android 12, the first level where reading bonded devices requires
        // BLUETOOTH_CONNECT at runtime; below it the list is filled immediately.
        if (Build.VERSION.SDK_INT >= 31 && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), REQUEST_BLUETOOTH)
        } else {
            listPairedDevices()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults, as when the request is interrupted, gives null here and the list
        // stays empty.
        if (requestCode == REQUEST_BLUETOOTH && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            listPairedDevices()
        }
    }

    private fun listPairedDevices() {
        // A device without Bluetooth has no default adapter, which yields an empty list instead of
        // a crash.
        adapter.addDevices(BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.toList() ?: emptyList())
    }

    /**
     * Returns "" when nothing has been saved, which matches no device address.
     */
    private fun getDefaultProbeAddress(): String =
        getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).getString(KEY_ADDRESS, "") ?: ""

    // Saving the address that is already the default clears it
    override fun onPrinterSelected(macAddress: String) {
        // With X stored, tapping X writes "" and tapping Y writes Y.
        val address = if (getDefaultProbeAddress() == macAddress) "" else macAddress
        getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE).edit().putString(KEY_ADDRESS, address).apply()
    }

    companion object {
        const val PREFERENCE_FILE = "bluetherm_default_probe"
        const val KEY_ADDRESS = "bluetherm_mac_address"
        private const val REQUEST_BLUETOOTH = 31
    }
}
