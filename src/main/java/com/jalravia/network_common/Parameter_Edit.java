/*
 * Sends one device's parameter-write request to the gateway on a background thread. It then hands
 * the raw response text to the subclass's onPostExecuteInstance on the main thread. The request
 * carries the local CID, the device IMEI and, when it is in range, the interval time.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.os.AsyncTask;

import com.jalravia.common.GetLocalDeviceId;
import com.jalravia.common.ObjParameter;

public abstract class Parameter_Edit extends AsyncTask<String, String, String> {

    private final String url = "https://api.service.example:443/Gateway.aspx?MODE=WRITEPARA";
    private Context context;
    private ObjParameter objParameter;

    public Parameter_Edit(Context context,ObjParameter objParameter){
        this.context = context;
        this.objParameter = objParameter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        StringBuilder sb = new StringBuilder();

        sb.append(url);
        sb.append("&CID="+ new GetLocalDeviceId(context).start());
        sb.append("&IMEI="+this.objParameter.getImei());

        // ITVTIME is sent only when the value is strictly between 0 and 86400. For example, 60 is
        // sent, while 0 or 86400 leaves the parameter out.
        if(this.objParameter.getIntervalTime() > 0 && this.objParameter.getIntervalTime() < 86400) {
            sb.append("&ITVTIME=" + this.objParameter.getIntervalTime());
        }

        // Whatever string ReadHtmlString returns, including its handling of a failed request, is
        // passed unchanged to onPostExecute.
        return new ReadHtmlString().getHtmlString(sb.toString());
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        onPostExecuteInstance(result);

    }

    public abstract void onPostExecuteInstance(String data);
}
