/*
 * Lists discovered Bluetooth printers and lets the user choose the default Zebra printer. The
 * adapter starts empty with the stored default address, and the view model's printers LiveData
 * fills it. Each row tap goes to DefaultPrinterAddressHelper, whose clearing on an equal address
 * matches the adapter unchecking a tapped row that is already checked.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.bluetooth.BluetoothDevice
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalledor.apps.iform.core.R
import com.dalledor.apps.iform.core.util.Util
import com.dalledor.apps.iform.core.viewmodels.ZebraConnectionPrintersViewModel

class ZebraConnectionActivity : AppCompatActivity(), ZebraConnectionAdapter.PrinterClickListener {

    /**
     * Lazy because the application is only available once the activity is attached.
     */
    private val addressHelper by lazy { DefaultPrinterAddressHelper(application) }
    private lateinit var viewModel: ZebraConnectionPrintersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zebra_connection)
        Util.setToolBar(this, findViewById<Toolbar>(R.id.toolbar))
        Util.prepareSupportActionBar(this, getString(R.string.zebra), true)


        viewModel = ViewModelProviders.of(this).get(ZebraConnectionPrintersViewModel::class.java)

        val devices = arrayListOf<BluetoothDevice>()
        // Read once here, and later changes are tracked by the adapter itself rather than read
        // again from preferences.
        val defaultDevice = addressHelper.getDefaultZebraPrinterAddress()
        val adapter = ZebraConnectionAdapter(devices, this, defaultDevice)
        val rvPrinterOptions: RecyclerView = findViewById(R.id.rv_bluetooth_devices)
        rvPrinterOptions.layoutManager =
            LinearLayoutManager(this)
        rvPrinterOptions.adapter = adapter

        // Each emission replaces the whole list and applies the default check again, by address.
        viewModel.printers.observe(this, Observer {
            adapter.addDevices(it)
        })
        viewModel.discoverPrinters()
    }


    override fun onPrinterSelected(macAddress: String) {
        addressHelper.saveZebraPrinterAddress(macAddress)
    }
}
