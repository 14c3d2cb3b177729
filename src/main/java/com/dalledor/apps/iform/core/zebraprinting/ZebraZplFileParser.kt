/*
 * Extracts a format file name from a reference string holding ZEBRA_FORMAT_FILENAME=name.ZPL, and
 * returns an empty string when the input is null or does not match. The search runs on the default
 * dispatcher.
 */
package com.dalledor.apps.iform.core.zebraprinting

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZebraZplFileParser(private val referenceId3: String?) {

    suspend fun parse(): String {
        return if (referenceId3 != null) {
            withContext(Dispatchers.Default) {
                val separator = "ZEBRA_FORMAT_FILENAME"
                var separatorStartIndex = referenceId3.indexOf(separator)

                if (separatorStartIndex > -1) {
                    separatorStartIndex += separator.length
                    if (referenceId3.startsWith("=", separatorStartIndex)) {
                        val extension = ".ZPL"
                        // The extension search ignores case and starts at 0, so for
                        // "ZEBRA_FORMAT_FILENAME=Label.zpl" it finds 27 and returns "Label.ZPL"; a
                        // ".ZPL" before the separator yields "".
                        val extensionStartIndex = referenceId3.indexOf(extension, 0, true)

                        if (extensionStartIndex > -1 && extensionStartIndex > separatorStartIndex) {
                            val retval = referenceId3.substring(
                                separatorStartIndex + 1,
                                extensionStartIndex
                            )
                            "$retval.ZPL"
                        } else ""
                    } else ""
                } else ""
            }
        } else ""
    }
}
