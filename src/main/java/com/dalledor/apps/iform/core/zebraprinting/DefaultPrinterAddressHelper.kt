/*
 * Stores and reads the default Zebra printer's MAC address in a private shared-preferences file,
 * where an empty string means no default is set. Saving compares the new address with the stored
 * one and acts as a toggle.
 */
package com.dalledor.apps.iform.core.zebraprinting

import android.app.Application
import android.content.Context

import com.dalledor.apps.iform.core.Constants

class DefaultPrinterAddressHelper(private val application: Application) {
    fun getDefaultZebraPrinterAddress(): String {
        val sharedPref =
            application.getSharedPreferences(
                Constants.PREFERENCE_FILE_DEFAULT_PRINTERS,
                Context.MODE_PRIVATE
            )
        // A missing key and a null stored value both come back as an empty string.
        return sharedPref.getString("zebra_dynamic_print_mac_address", "") ?: ""
    }


    // Saving the address that is already the default clears it
    fun saveZebraPrinterAddress(macAddress: String) {
        val oldMacAddress = getDefaultZebraPrinterAddress()
        val sharedPref =
            application.getSharedPreferences(
                Constants.PREFERENCE_FILE_DEFAULT_PRINTERS,
                Context.MODE_PRIVATE
            )
        with(sharedPref.edit()) {
            putString(
                "zebra_dynamic_print_mac_address",
                if (oldMacAddress == macAddress) "" else macAddress
            )
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            apply()
        }
    }
}
