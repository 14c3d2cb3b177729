// Stand-in for the org.xmlrpc.android client library (not the real library): the checked error of an XML-RPC call.
package org.xmlrpc.android;

/**
 * Thrown when a call cannot be made or its reply cannot be read; the I/O or parse failure is the
 * cause, so callers can tell a timeout or an unknown host from other failures.
 */
public class XMLRPCException extends Exception {

    public XMLRPCException(String message) {
        super(message);
    }

    public XMLRPCException(Throwable cause) {
        super(cause);
    }
}
