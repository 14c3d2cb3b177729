// Stand-in for the Zebra Link-OS SDK (not the real library): a printer cannot be reached or answered badly.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception {
    public ConnectionException(String message) {
        super(message);
    }
}
