/*
 * Prints a label format already stored on a Zebra printer reached by insecure Bluetooth at the
 * given address. Each print call connects afresh, reads the format back to learn its variable
 * fields, stores mapped images, fills the fields from the spec data and prints quantity copies,
 * then closes the connection. connect sets the shared connection and printer fields that print
 * relies on.
 */
package com.dalledor.apps.iform.core.zebraprinting

import com.zebra.sdk.comm.BluetoothConnectionInsecure
import com.zebra.sdk.comm.Connection
import com.zebra.sdk.printer.ZebraPrinterFactory
import com.dalledor.apps.iform.core.interfaces.Printer
import kotlinx.coroutines.delay
import kotlin.text.Charsets

class ZebraPrinter(private val macAddress: String) : Printer<ZebraPrintSpecs> {
    private var connection: Connection? = null
    private var zebraPrinter: com.zebra.sdk.printer.ZebraPrinter? = null

    suspend fun connect() {
        // An empty address is rejected before any connection is attempted.
        if (macAddress.isEmpty()) {
            throw IllegalStateException()
        }

        connection = BluetoothConnectionInsecure(macAddress)
        connection?.open()
        // Create the ZPL printer interface from the printer connection.
        zebraPrinter = ZebraPrinterFactory.getInstance(connection)
    }

    override suspend fun disconnect() {
        connection?.close()
    }

    override suspend fun print(specs: ZebraPrintSpecs) {
        connect()

        // The connection is closed whether or not storing and printing succeed.
        try {
            // The safe calls make each call a no-op when no printer instance was created.
            val formatBytes =
                zebraPrinter?.retrieveFormatFromPrinter(specs.zplFile)
            // Without format bytes nothing is stored or printed and the call returns.
            if (formatBytes != null) {
                val formatString = String(formatBytes, charset = Charsets.UTF_8)
                val fieldDescriptionData =
                    zebraPrinter?.getVariableFields(formatString)

                // store images in printer
                val zebraImageMapper =
                    ZebraImageMapper(specs.elementsOnPage, specs.dataDict, specs.imageInfoList)
                // Images go to the printer before printing; each pair gives the stored file name
                // and the image, whose own width and height are passed.
                val pictureData = zebraImageMapper.map()
                if (pictureData.isNotEmpty()) {
                    for (data in pictureData) {
                        zebraPrinter?.storeImage(
                            data.first,
                            data.second,
                            data.second.width,
                            data.second.height
                        )
                    }
                }

                val dataMapper =
                    ZebraDataMapper(specs.elementsOnPage, specs.dataDict, fieldDescriptionData)
                val data = dataMapper.map()

                // Each copy is a separate request followed by a half-second pause; a quantity of
                // zero or less prints nothing.
                for (x in 0 until specs.quantity) {
                    zebraPrinter?.printStoredFormat(specs.zplFile, data)
                    delay(500)
                }
            }
        } finally {
            disconnect()
        }
    }
}
