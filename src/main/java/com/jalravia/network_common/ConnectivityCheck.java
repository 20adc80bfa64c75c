/*
 * Answers whether the device can reach the internet in three ways. The first is a local check of
 * the active network through ConnectivityManager. The second is a blocking ping of two hosts,
 * which runs only after that local check passes. The third is an asynchronous TCP connect that
 * reports through OnDetermineTaskCompleted. The first two use the Context given to the
 * constructor, while the socket check never touches it. Ping progress and failures go to
 * Crashlytics through BaseApplication.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.jalravia.icare.BaseApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class ConnectivityCheck {
    private Context mContext;
    public ConnectivityCheck(Context c)
    {
        this.mContext = c;
    }

    /**
     * Each constant gives its host through toString, not its name. GoogleDNS reads the system
     * property probe.dns.host and falls back to the built-in default when the property is unset.
     */
    public enum Hostname{
        GoogleDNS{
            public String toString(){
                return System.getProperty("probe.dns.host", "8.8.8.8");
            }
        },
        Microsoft{
            public String toString(){
                return "www.microsoft.com";
            }
        }
    }

    /**
     * A quick method to test the network connection status.
     * @return true if there is a network connection; false otherwise.
     */
    public boolean isNetworkAvailable() {

        // Without a Context no check can be made, so the answer is no network.
        if(mContext == null){
            return false;
        }

        boolean haveAvailableConnected = false;
        try {
            ConnectivityManager connectivityManager  = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

            // All three conditions must hold; getActiveNetworkInfo returns null when there is no
            // default network.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
                haveAvailableConnected = true;
            }
        } catch (Exception ex) {
            // Any failure, such as a missing system service, leaves the result false.
            ex.printStackTrace();
        }
        return haveAvailableConnected;
    }


    /**
     * Blocking, so it must stay off the main thread. It runs two ping processes one after the
     * other, each limited by -c 1 -w 1 to one packet and about one second. It returns true if
     * either host replied, and false without pinging at all when isNetworkAvailable is false.
     */
    public boolean haveInternet_Ping() {
        if(isNetworkAvailable()) {
            Runtime runtime = Runtime.getRuntime();
            boolean googleDns = false;
            boolean ntpServer = false;

            try{
                BaseApplication.getCrashlytics().log("Ping Google DNS start.");
                Log.d("tag", "Ping google DNS start.");
                // Runtime.exec with a single string splits it on whitespace, so the host from the
                // property must be one token.
                Process p = runtime.exec("/system/bin/ping -c 1 -w 1 "+ ConnectivityCheck.Hostname.GoogleDNS.toString());
                // ping exits with 0 only when a reply came back; waitFor blocks until the process
                // ends.
                googleDns = p.waitFor() == 0;
                p.destroy();

                if(googleDns)
                    BaseApplication.getCrashlytics().log("Ping Google DNS success.");

            }catch (IOException e) {
                e.printStackTrace();
                BaseApplication.getCrashlytics().recordException(e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                BaseApplication.getCrashlytics().recordException(e);
            }catch (Exception e){
                e.printStackTrace();
                BaseApplication.getCrashlytics().recordException(e);
            }


            try{
                BaseApplication.getCrashlytics().log("Ping NTP server start.");
                Log.d("tag", "Ping NTP start.");
                // Same probe as above, but with arguments passed separately and stderr merged into
                // stdout; neither output is read.
                Process p = new ProcessBuilder().command("/system/bin/ping", "-c", "1", "-w", "1", "pool.ntp.org")
                        .redirectErrorStream(true).start();
                ntpServer = p.waitFor() == 0;
                p.destroy();

                if(ntpServer)
                    BaseApplication.getCrashlytics().log("Ping NTP server success.");

            }catch (IOException e) {
                e.printStackTrace();
                BaseApplication.getCrashlytics().recordException(e);
            } catch (InterruptedException e) {
                e.printStackTrace();
                BaseApplication.getCrashlytics().recordException(e);
            }catch (Exception e){
                e.printStackTrace();
                BaseApplication.getCrashlytics().recordException(e);
            }

            Log.i("tag", "Ping Google: " + googleDns + ", ping NTP: " + ntpServer);
            // Either reachable host counts as internet. Both failing, including by an exception,
            // gives false.
            return googleDns || ntpServer;
        }else
            return false;
    }

    /**
     * Receives the socket check result on the UI thread, from onPostExecute.
     */
    public interface OnDetermineTaskCompleted {
        void onTaskCompleted(Boolean availabled);
    }

    /**
     * One-shot TCP probe: opens a socket to host and port with a 1000 ms connect timeout and
     * reports whether the connect succeeded.
     */
    private static class DetermineProcess extends AsyncTask<String, String, Boolean> {
        private String mHostName;
        /**
         * Port used when the two-argument constructor leaves it unset.
         */
        private int mPort = 80;

        private OnDetermineTaskCompleted callbackListener;

        public DetermineProcess(String hostName, int portNum, OnDetermineTaskCompleted callback){
            this.mHostName = hostName;
            this.mPort = portNum;
            this.callbackListener = callback;
        }

        public DetermineProcess(String hostName, OnDetermineTaskCompleted callback){
            this.mHostName = hostName;
            this.callbackListener = callback;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // try-with-resources closes the socket right after the connect. An unknown host, or a
            // refused or timed-out connect, throws IOException and gives false.
            try (Socket socket = new Socket()) {
                SocketAddress socketAddress = new InetSocketAddress(this.mHostName, this.mPort);
                socket.connect(socketAddress, 1000);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The callback is invoked without a null check, so a callback must be supplied.
            callbackListener.onTaskCompleted(aBoolean);
        }
    }

    /**
     * determine the delivered network is available or not by socket connection.
     * You have to implement the callback method for getting the information whether the
     * delivered network hostname is available or not.
     * @param hostname ex. 8.8.8.8
     * @param callback callback interface
     */
    public void haveInternet_Socket(String hostname, final OnDetermineTaskCompleted callback) {
        // Probes port 80. The empty anonymous subclass changes nothing, and each call runs a new
        // task once.
        new DetermineProcess(hostname, callback) {}.execute();
    }

    /**
     * determine the delivered network is available or not by socket connection.
     * You have to implement the callback method for getting the information whether the
     * delivered network hostname is available or not.
     * @param hostname ex. 8.8.8.8
     * @param port  ex. 80, 443
     * @param callback callback interface
     */
    public void haveInternet_Socket(String hostname, int port, final OnDetermineTaskCompleted callback) {

        new DetermineProcess(hostname, port, callback) {
        }.execute();
    }

}
