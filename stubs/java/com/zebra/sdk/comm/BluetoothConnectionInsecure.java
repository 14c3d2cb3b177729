// Stand-in for the Zebra Link-OS SDK (not the real library): the printer is a folder named after its MAC address.
package com.zebra.sdk.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * Opens only for a well-formed address of a paired device, as a real insecure RFCOMM link would
 * fail for anything else.
 */
public class BluetoothConnectionInsecure implements Connection {
    private final String macAddress;

    public BluetoothConnectionInsecure(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMACAddress() {
        return macAddress;
    }

    @Override
    public void open() throws ConnectionException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            throw new ConnectionException("Unknown Bluetooth address " + macAddress);
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (device.getAddress().equals(macAddress)) {
                return;
            }
        }
        throw new ConnectionException("No paired printer at " + macAddress);
    }

    @Override
    public void close() {
        // nothing is held open between calls
    }
}
