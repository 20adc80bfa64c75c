/*
 * Downloads a URL body as one string through a blocking HttpURLConnection, so it has to run off
 * the main thread. Only a 200 response is read. On any other status or a malformed URL the result
 * is an empty string; an IO error is reported to Crashlytics and whatever text was already read is
 * returned.
 */
package com.jalravia.network_common;

import android.util.Log;

import com.jalravia.icare.BaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ReadHtmlString {

    /**
     * Timeouts in milliseconds; they are read at each call, so changes take effect on the next
     * request.
     */
    public int ConnectionTimeout = 5000;
    public int SoTimeout = 5000;

    public String getHtmlString(String paramUrl) {

        URL url = null;
        String InputString;

        HttpURLConnection urlConn = null;
        StringBuilder Sb = new StringBuilder();
        try {
            url = new URL(paramUrl);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(ConnectionTimeout);
            urlConn.setReadTimeout(SoTimeout);
            // HttpURLConnection follows redirects only within the same protocol.
            urlConn.setInstanceFollowRedirects(true);
            // Any other status, including other 2xx codes, is only logged and leaves the builder
            // empty.
            if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = urlConn.getInputStream();

                BufferedReader bin = new BufferedReader(new InputStreamReader(in));
                // readLine strips line breaks and none are added back, so a body of "a\nb" comes
                // back as "ab".
                while ((InputString = bin.readLine()) != null) {
                    Sb.append(InputString);
                }
                bin.close();
            } else {
                Log.i("Tag", "Failed to download file,status code = "
                        + String.valueOf(urlConn.getResponseCode()));
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.i("Tag", "Get HTML String Failed, " + e.toString());
        } catch (IOException e) {
            // The URL and the partial text are attached to the recorded exception.
            BaseApplication.getCrashlytics().setCustomKey("API URL", paramUrl);
            String addtionMessage = (Sb.toString() != null) ? Sb.toString() : "Input stream null.";
            BaseApplication.getCrashlytics().log("6 , InputString IO Exception , " + addtionMessage);
            BaseApplication.getCrashlytics().recordException(e);
            e.printStackTrace();
            Log.i("Tag", "Get HTML String Failed, " + e.toString());
        } finally {
            // Runs on every path, so the connection is released even after an error.
            if (urlConn != null) {
                urlConn.disconnect();
            }
        }
        if (BaseApplication.DEBUG_MODE) {
            Log.i("Tag", "ReadHtmlString url:" + paramUrl);
            Log.i("Tag", "ReadHtmlString html:" + Sb.toString());
        }
        return Sb.toString();
    }


}
