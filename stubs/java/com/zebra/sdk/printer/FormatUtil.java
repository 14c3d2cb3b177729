// Stand-in for the Zebra Link-OS SDK (not the real library): stored ZPL formats on the printer.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;

import java.util.Map;

public interface FormatUtil {
    /** The stored format's bytes, or null when the printer holds no such format. */
    byte[] retrieveFormatFromPrinter(String formatPathOnPrinter) throws ConnectionException;

    FieldDescriptionData[] getVariableFields(String formatContents);

    void printStoredFormat(String formatPathOnPrinter, Map<Integer, String> vars) throws ConnectionException;
}
