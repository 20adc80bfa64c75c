// Replacement for the ksoap2 SOAP client: POSTs a SOAP 1.1 envelope over HttpURLConnection and
// parses the reply into the envelope, written for this app's calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
    protected final String url;
    protected final int timeout;
    /** When set, requestDump keeps the last request. */
    public boolean debug;
    public String requestDump;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        String xml = envelope.toXml();
        if (debug) requestDump = xml;
        byte[] request = xml.getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(timeout);
            con.setReadTimeout(timeout);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", soapAction);
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(request);
            }
            int status = con.getResponseCode();
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    is.transferTo(body);
                }
            }
            String failure = "HTTP request failed, HTTP status: " + status;
            // A .NET service sends its soap:Fault with status 500: parse it so the SoapFault is thrown.
            if (status != 200 && (status != 500 || body.size() == 0)) throw new HttpResponseException(failure, status);
            envelope.parse(new ByteArrayInputStream(body.toByteArray()));
            if (status != 200) throw new HttpResponseException(failure, status);
        } finally {
            con.disconnect();
        }
    }
}
