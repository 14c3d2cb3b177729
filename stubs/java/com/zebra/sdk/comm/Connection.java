// Stand-in for the Zebra Link-OS SDK (not the real library): a link to one printer.
package com.zebra.sdk.comm;

public interface Connection {
    void open() throws ConnectionException;

    void close() throws ConnectionException;
}
