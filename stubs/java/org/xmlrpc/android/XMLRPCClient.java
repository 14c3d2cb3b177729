// Stand-in for the org.xmlrpc.android client library (not the real library): calls over HTTP(S) through Apache XML-RPC.
package org.xmlrpc.android;

import java.io.IOException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * One endpoint, many calls. The wire format is Apache XML-RPC's: an array arrives as Object[], a
 * struct as a HashMap, int as Integer, dateTime.iso8601 as a Date in the default time zone and
 * base64 as byte[]; params go out the same way (a List goes out as an array).
 */
public class XMLRPCClient {
    private final XmlRpcClient client = new XmlRpcClient();

    public XMLRPCClient(URL url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(url);
        config.setConnectionTimeout(30000);
        config.setReplyTimeout(60000);
        client.setConfig(config);
    }

    /**
     * A fault answered by the server becomes XMLRPCFault; any other failure becomes
     * XMLRPCException whose cause is the underlying I/O error when there is one.
     */
    public Object call(String method, Object... params) throws XMLRPCException {
        try {
            return client.execute(method, params);
        } catch (XmlRpcException e) {
            if (e.getClass() == XmlRpcException.class && e.linkedException == null) {
                throw new XMLRPCFault(e.getMessage(), e.code);
            }
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof IOException) {
                    throw new XMLRPCException(t);
                }
            }
            throw new XMLRPCException(e);
        }
    }
}
