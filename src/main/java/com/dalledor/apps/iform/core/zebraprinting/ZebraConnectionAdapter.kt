/*
 * Single-choice adapter for Bluetooth printers. It tracks one checked device in three fields: the
 * device, its row view and its position. addDevices sets them from the default address, and row
 * clicks move them. Every click also reports the device's MAC address to the listener.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import androidx.recyclerview.widget.RecyclerView

class ZebraConnectionAdapter(
    private val devices: MutableList<BluetoothDevice>,
    private val listener: PrinterClickListener,
    private var defaultDeviceAddress: String
) :
    RecyclerView.Adapter<ZebraConnectionAdapter.ZebraViewHolder>() {

    private var lastCheckedDevice: BluetoothDevice? = null
    /**
     * Kept so a click can uncheck the previous row view directly. notifyItemChanged then rebinds
     * the old position from lastCheckedDevice in case that view was recycled.
     */
    private var lastCheckedTextView: CheckedTextView? = null
    private var lastCheckedPos = -1

    fun addDevices(printers: List<BluetoothDevice>) {
        devices.clear()
        devices.addAll(printers)
        lastCheckedDevice = devices.firstOrNull { it.address == defaultDeviceAddress }
        // indexOf(null) gives -1 when no device matches the default address, so no position counts
        // as checked.
        lastCheckedPos = devices.indexOf(lastCheckedDevice)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: ZebraViewHolder, position: Int) {
        holder.bindView(devices[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZebraViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            android.R.layout.simple_list_item_single_choice,
            parent, false
        )
        return ZebraViewHolder(view)
    }

    inner class ZebraViewHolder(private val view: View) :
        RecyclerView.ViewHolder(view) {

        val checkedTextView: CheckedTextView = view.findViewById(android.R.id.text1)

        fun bindView(device: BluetoothDevice) {
            checkedTextView.text = device.name

            // The check is decided again on every bind, so a recycled view that showed the checked
            // row is cleared when it is reused for another device.
            if (device == lastCheckedDevice) {
                lastCheckedTextView = checkedTextView
                checkedTextView.isChecked = true
            } else checkedTextView.isChecked = false

            // Tapping the checked printer unchecks it, tapping another one moves the check
            checkedTextView.setOnClickListener {
                // Called before the state change in both branches. With
                // DefaultPrinterAddressHelper, reporting the already saved address clears the
                // stored default, which matches the uncheck below.
                listener.onPrinterSelected(device.address)
                if (lastCheckedPos == this.adapterPosition) {
                    lastCheckedTextView = null
                    lastCheckedDevice = null
                    checkedTextView.isChecked = false
                    notifyItemChanged(lastCheckedPos)
                    defaultDeviceAddress = ""
                    lastCheckedPos = -1
                } else {
                    lastCheckedTextView?.let { it.isChecked = false }
                    lastCheckedDevice = device
                    // Example: the default is at position 2 and position 0 is tapped. Row 2 is
                    // unchecked and rebound, row 0 becomes checked, and lastCheckedPos becomes 0.
                    notifyItemChanged(lastCheckedPos)
                    defaultDeviceAddress = device.address
                    checkedTextView.isChecked = true
                    lastCheckedTextView = checkedTextView
                    lastCheckedPos = this@ZebraViewHolder.adapterPosition
                }
            }
        }

    }

    interface PrinterClickListener {
        fun onPrinterSelected(macAddress: String)
    }


}
