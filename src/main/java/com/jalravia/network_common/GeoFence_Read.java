/*
 * Builds a query URL from the device ID, the IMEI and the geofence number of a fresh ObjGeoFence,
 * and opens it with HttpURLConnection. The XML reply is then read with a pull parser into an
 * ObjGeoFence. doInBackground drives both helpers and closes the stream. parseXML may replace the
 * objGeoFence field at each Tracker element, so that field is the state shared between the parser
 * and the returned result.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.ObjGeoFence;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches a geofence for one IMEI and parses the XML reply. The subclass gets the result, or null
 * when the read or the parse failed, on the UI thread through onPostExecuteInstance.
 */
public abstract class GeoFence_Read extends AsyncTask<String, String, ObjGeoFence> {

    private String imei;
    private Context context;
    /**
     * Created up front so the request's GEONUM comes from a default object, and so a reply without
     * a Tracker element still fills and returns this instance.
     */
    private ObjGeoFence objGeoFence = new ObjGeoFence();

    private static final String url = "https://api.service.example:443/Gateway.aspx?MODE=GETGEOFENCE";


    public GeoFence_Read(Context c, String imei){
        this.context = c;
        this.imei = imei;
    }

    @Override
    protected ObjGeoFence doInBackground(String... strings) {

        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append("&CID=" + new GetLocalDeviceId(context).start());
        sb.append("&IMEI=" + imei);
        // GEONUM is whatever a new ObjGeoFence holds, since nothing sets it before this point.
        sb.append("&GEONUM=" + objGeoFence.getGeoNum());

        // try-with-resources closes the stream after parsing, even on failure. An HTTP error
        // status makes getInputStream throw, which ends in the catch below.
        try (InputStream inputStream = getInputStreamFromUrl(sb.toString())) {
            parseXML(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed read or an unreadable reply is no fence: the subclass gets null.
            return null;
        }

        return this.objGeoFence;
    }

    @Override
    protected void onPostExecute(ObjGeoFence geoFence) {
        super.onPostExecute(geoFence);
        this.onPostExecuteInstance(geoFence);
    }

    /**
     * Returns the response body of a plain GET with default HttpURLConnection settings; an HTTP
     * error status throws IOException.
     */
    public InputStream getInputStreamFromUrl(String url) throws MalformedURLException, IOException {
        URL mUrl = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) mUrl.openConnection();
        return urlConnection.getInputStream();
    }

    private void parseXML(InputStream stream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // The reply is decoded as UTF-8, whatever encoding the document declares.
        parser.setInput(stream, "utf-8");

        int eventType = parser.getEventType();

        // Walks the document event by event until it ends; only START_TAG events do any work.
        while(eventType != XmlPullParser.END_DOCUMENT){

            switch (eventType){
                case XmlPullParser.START_DOCUMENT:{

                }
                break;
                case XmlPullParser.START_TAG:{
                    if("MiniSentry".equals(parser.getName())){
                    }
                    else if("Tracker".equals(parser.getName())){
                        // A Tracker element starts a new object, so with several Tracker elements
                        // only the values after the last one survive.
                        objGeoFence = new ObjGeoFence();
                    }
                    else if ("data.IMEI".equals(parser.getName())){
                        // nextText returns the element's text and moves the parser to its end tag.
                        String getIMEI = parser.nextText();
                        objGeoFence.setImei(getIMEI);
                    }
                    else if ("data.Lat".equals(parser.getName())){
                        String getLat = parser.nextText();
                        // When JavaCommon.isNumber rejects the text, 0 is stored instead of
                        // parsing.
                        objGeoFence.setLat(JavaCommon.isNumber(getLat) ? Double.parseDouble(getLat) : 0);
                    }
                    else if ("data.Lng".equals(parser.getName())){
                        String getLng = parser.nextText();
                        objGeoFence.setLng(JavaCommon.isNumber(getLng) ? Double.parseDouble(getLng) : 0);
                    }
                    else if ("data.R".equals(parser.getName())){
                        String getRange = parser.nextText();
                        // Integer.parseInt throws on decimal text such as 12.5 unless isNumber
                        // rejects it first, and that would make the whole read return null.
                        objGeoFence.setRange(JavaCommon.isNumber(getRange) ? Integer.parseInt(getRange) : 0);
                    }
                    else if ("data.inout".equals(parser.getName())){
                        String getInOut = parser.nextText();
                        objGeoFence.setInout(getInOut);
                    }
                    else if ("data.Enable".equals(parser.getName())){
                        String getEnable = parser.nextText();
                        // Only the exact text 1 enables the fence; any other text, including an
                        // empty element, disables it.
                        if (getEnable != null){
                            if (getEnable.equals("1")){
                                objGeoFence.setEnable(true);
                            }else{
                                objGeoFence.setEnable(false);
                            }
                        }
                    }

                }
                break;
                case XmlPullParser.TEXT: {

                }
                break;
                case XmlPullParser.END_TAG:{

                }
                break;
                default:
                    break;
            }
            // next also reports TEXT and END_TAG events, which the switch passes over.
            eventType = parser.next();
        }
    }



    public abstract void onPostExecuteInstance(ObjGeoFence objGeoFence);
}
