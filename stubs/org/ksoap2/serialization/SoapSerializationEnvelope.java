// Replacement for the ksoap2 SOAP client: writes a SoapObject request as a SOAP 1.1 envelope
// (.NET style when dotNet is set) and reads the reply with XmlPullParser, written for this app's calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET style: the method element carries xmlns=namespace; properties have no prefix, so they fall in it. */
    public boolean dotNet;

    /** Only SOAP 1.1 (VER11) is written. */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The reply's first value (the response element's single child), or null. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) throw (SoapFault) bodyIn;
        SoapObject o = (SoapObject) bodyIn;
        return o == null || o.getPropertyCount() == 0 ? null : o.getProperty(0);
    }

    @Override
    public String toXml() {
        SoapObject o = (SoapObject) bodyOut;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>");
        String tag = dotNet ? o.name : "n0:" + o.name;
        sb.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(o.namespace)).append("\">");
        for (int i = 0; i < o.names.size(); i++) {
            String n = o.names.get(i);
            Object v = o.values.get(i);
            if (v == null) { sb.append('<').append(n).append(" i:nil=\"true\" />"); continue; }
            String type = v instanceof Integer ? "int" : v instanceof Long ? "long" : v instanceof Boolean ? "boolean" : "string";
            sb.append('<').append(n).append(" i:type=\"d:").append(type).append("\">")
                    .append(escape(String.valueOf(v))).append("</").append(n).append('>');
        }
        return sb.append("</").append(tag).append("></v:Body></v:Envelope>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParserFactory f = XmlPullParserFactory.newInstance();
        f.setNamespaceAware(true);
        XmlPullParser p = f.newPullParser();
        p.setInput(in, null);
        int t;
        while ((t = p.next()) != XmlPullParser.END_DOCUMENT
                && !(t == XmlPullParser.START_TAG && "Body".equals(p.getName()))) { }
        if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("No SOAP Body in reply");
        bodyIn = null;
        if (p.nextTag() != XmlPullParser.START_TAG) return;
        if ("Fault".equals(p.getName())) {
            SoapFault fault = new SoapFault();
            while (p.nextTag() == XmlPullParser.START_TAG) {
                String n = p.getName();
                String text = readText(p);
                if (n.equals("faultcode")) fault.faultcode = text;
                else if (n.equals("faultstring")) fault.faultstring = text;
            }
            bodyIn = fault;
            throw fault;
        }
        SoapObject o = new SoapObject(p.getNamespace(), p.getName());
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String ns = p.getNamespace(), n = p.getName();
            o.addProperty(n, new SoapPrimitive(ns, n, readText(p)));
        }
        bodyIn = o;
    }

    /** The text inside the current element (nested elements' text included); ends on its end tag. */
    private static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        for (int depth = 1, t; depth > 0; ) {
            t = p.next();
            if (t == XmlPullParser.TEXT) sb.append(p.getText());
            else if (t == XmlPullParser.START_TAG) depth++;
            else if (t == XmlPullParser.END_TAG) depth--;
            else if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("Unexpected end of reply");
        }
        return sb.toString();
    }
}
