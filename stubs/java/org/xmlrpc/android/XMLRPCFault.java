// Stand-in for the org.xmlrpc.android client library (not the real library): a <fault> answered by the server.
package org.xmlrpc.android;

public class XMLRPCFault extends XMLRPCException {
    private final String faultString;
    private final int faultCode;

    public XMLRPCFault(String faultString, int faultCode) {
        super("XMLRPC Fault: " + faultString + " [code " + faultCode + "]");
        this.faultString = faultString;
        this.faultCode = faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public int getFaultCode() {
        return faultCode;
    }
}
