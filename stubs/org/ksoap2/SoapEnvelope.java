// Replacement for the ksoap2 SOAP client: the SOAP 1.1 envelope base, written for this app's calls.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {
    public static final int VER11 = 110;
    /** The request body object (set by setOutputSoapObject). */
    public Object bodyOut;
    /** The parsed reply body: a SoapObject for a response element, or a SoapFault. */
    public Object bodyIn;

    /** The whole request envelope as XML text. */
    public abstract String toXml();

    /** Reads a reply envelope into bodyIn; throws the SoapFault when the body holds one. */
    public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
