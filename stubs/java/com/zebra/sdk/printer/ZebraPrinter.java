// Stand-in for the Zebra Link-OS SDK (not the real library): a ZPL printer with stored formats and images.
package com.zebra.sdk.printer;

public interface ZebraPrinter extends FormatUtil, GraphicsUtil {
}
