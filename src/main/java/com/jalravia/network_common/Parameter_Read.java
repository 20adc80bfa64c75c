/*
 * Reads one device's parameters from the gateway. doInBackground sends the READPARA query for the
 * local CID and the given IMEI, then parses the XML response into an ObjParameter. onPostExecute
 * hands the result to the subclass through onPostExecuteInstance on the main thread. Any exception
 * while downloading or parsing is printed and swallowed, so the callback still gets a non-null
 * ObjParameter, possibly with only some of its fields filled or none.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.JavaCommon;
import com.jalravia.common.ObjParameter;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Parameter_Read extends AsyncTask<String, String, ObjParameter> {
    private static final String url = "https://api.service.example:443/Gateway.aspx?MODE=READPARA";
    private Context context;
    private String imei;
    /**
     * Starts as an empty object so a failed request still returns a non-null result. Each Tracker
     * start tag replaces it, so when there are several Tracker elements the last one wins.
     */
    private ObjParameter objParameter = new ObjParameter();

    public Parameter_Read(Context context, String imei){
        this.context = context;
        this.imei = imei;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ObjParameter doInBackground(String... params) {
        StringBuilder sb = new StringBuilder();

        sb.append(url);
        sb.append("&CID="+ new GetLocalDeviceId(context).start());
        sb.append("&IMEI="+this.imei);

        // try-with-resources closes the response stream after parsing, and also when parsing
        // throws.
        try (InputStream inputStream = getInputStreamFromUrl(sb.toString())) {
            parseXML(inputStream);
        }catch (Exception e){
            e.printStackTrace();
        }
        return objParameter;
    }

    @Override
    protected void onPostExecute(ObjParameter result) {
        super.onPostExecute(result);
        onPostExecuteInstance(result);
    }

    public InputStream getInputStreamFromUrl(String url) throws MalformedURLException, IOException {
        // getInputStream connects implicitly, so no separate connect call is needed. For an error
        // status it throws an IOException, which doInBackground catches.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        return conn.getInputStream();
    }

    private void parseXML(InputStream inputStream) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        String text;
        /* We will parse the xml content in a loop */
        parser.setInput(inputStream, "utf-8");
        int event = parser.getEventType();
        while(event!=XmlPullParser.END_DOCUMENT)
        {
            switch(event){
                case XmlPullParser.START_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:

                    if("MiniSentry".equals(parser.getName())){

                    }

                    if("Tracker".equals(parser.getName())) {
                        objParameter = new ObjParameter();
                    }

                    if("data.IMEI".equals(parser.getName())){
                        // nextText leaves the parser on this element's end tag, and the
                        // parser.next call at the bottom of the loop moves past it.
                        text = parser.nextText();
                        objParameter.setImei(text);
                    }else if("data.IntervalTime".equals(parser.getName())){
                        text = parser.nextText();
                        // Text that JavaCommon.isNumber rejects is stored as 0 instead of being
                        // parsed, so Integer.parseInt only ever sees text that check accepts.
                        objParameter.setIntervalTime(JavaCommon.isNumber(text)?Integer.parseInt(text):0);
                    }

                    break;

                case XmlPullParser.END_TAG:
                    if("Tracker".equals(parser.getName())){

                    }

                    if("MiniSentry".equals(parser.getName())){

                    }
                    break;
            }
            /* Lets get the next token and continue from there */
            event = parser.next();
        }
    }

    public abstract void onPostExecuteInstance(ObjParameter obj);

}
