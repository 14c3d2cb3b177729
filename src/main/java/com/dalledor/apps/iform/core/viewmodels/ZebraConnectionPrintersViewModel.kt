/*
 * Lists the paired Bluetooth devices whose device class equals one fixed value and publishes them
 * as the printer list.
 */
package com.dalledor.apps.iform.core.viewmodels

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

open class ZebraConnectionPrintersViewModel : ViewModel() {

    val printers: MutableLiveData<List<BluetoothDevice>> by lazy { initPrinters() }

    private fun initPrinters(): MutableLiveData<List<BluetoothDevice>> {
        return MutableLiveData<List<BluetoothDevice>>()
    }

    fun discoverPrinters() {
        viewModelScope.launch(Dispatchers.Default) {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            val pairedDevices = adapter.bondedDevices
            // Sized to the paired count, which is an upper bound on matches; for example, 5 paired
            // devices with 2 matches give a two-item list.
            val printers = ArrayList<BluetoothDevice>(pairedDevices.size)
            for (pairedDevice in pairedDevices) {
                val deviceClass = pairedDevice.bluetoothClass.deviceClass
                // Only already paired devices are checked; no discovery scan runs here.
                if (deviceClass == 1664) {
                    printers.add(pairedDevice)
                }
            }
            // The qualified name is needed because the local list called printers shadows the
            // LiveData field; an empty list is still posted when nothing matches.
            this@ZebraConnectionPrintersViewModel.printers.postValue(printers)

        }
    }

}
