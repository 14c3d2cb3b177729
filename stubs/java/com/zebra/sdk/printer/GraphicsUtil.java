// Stand-in for the Zebra Link-OS SDK (not the real library): images stored on the printer.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;

public interface GraphicsUtil {
    void storeImage(String deviceDriveAndFileName, ZebraImageAndroid image, int width, int height)
            throws ConnectionException;
}
