/*
 * Opens the checkout page passed in through the intent in a JavaScript-enabled WebView and decides
 * the payment outcome each time a page finishes loading. Pages on the two PayPal hosts only close
 * the progress dialog. The server's success and cancel pages are read back through
 * evaluateJavascript, and the first JSON object in their HTML is cut out and stored in
 * DeviceDetailMain2.paymentState. Any other page stores an app-error JSON there and closes the
 * screen. On a cancel page whose JSON says PaymentCancelled, and with both the IMEI and the
 * payment ID present, a background request cancels the payment on the server before the activity
 * finishes.
 */
package com.jalravia.icare.payment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalravia.icare.BaseApplication;
import com.jalravia.icare.BaseFragmentActivity;
import com.jalravia.icare.R;
import com.jalravia.icare.now_location.DeviceDetailMain2;
import com.jalravia.network_common.ReadHtmlString;
import com.jalravia.network_common.RemoteApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Paypal extends BaseFragmentActivity {

    private WebView webView;

    /**
     * Set from the intent extras in getBundle; a null or empty value makes loadWebView close the
     * screen at once.
     */
    private String mPaypalURL;

    private String mIMEI;

    private String mPaymentID;

    /**
     * Intent extra keys; a caller must fill these three for the page to load and for a
     * cancellation to reach the server.
     */
    public static final String bundlePaypalURL = "paypalURL";

    public static final String bundleIMEI = "IMEI";

    public static final String bundlePaymentID = "PaymentID";

    private String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paypal);
        // Must run before loadWebView, which reads mPaypalURL and later mIMEI and mPaymentID.
        getBundle();
        findviews();
        setInitActionBar(R.id.app_toolbar);
        setOtherActionBar();
        loadWebView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be up from page loading or the cancel request when the activity
        // goes away, so it is closed with it.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
    }

    private void getBundle() {
        mPaypalURL = getIntent().getStringExtra(bundlePaypalURL);
        mIMEI = getIntent().getStringExtra(bundleIMEI);
        mPaymentID = getIntent().getStringExtra(bundlePaymentID);
    }

    private void findviews() {
        webView = (WebView) findViewById(R.id.webView);
    }

    private void setOtherActionBar() {
        actBar.setTitle("");
    }

    private void loadWebView() {
        // With no URL there is nothing to load, so an app-error result is recorded for
        // DeviceDetailMain2 before closing.
        if (mPaypalURL == null || mPaypalURL.isEmpty()) {
            dismissProgressDialog();
            errorOnAppSide();
            Paypal.this.finish();
        } else {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);
            // The name HtmlViewer is what the script injected on the success and cancel pages
            // calls.
            webView.addJavascriptInterface(new MyJavaScriptInterface(Paypal.this), "HtmlViewer");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (BaseApplication.DEBUG_MODE) {
                        Log.i(TAG, "onPageFinished:" + url);
                    }
                    // A URL without a host gives null here, which matches neither PayPal host and
                    // falls through to the URL prefix checks.
                    String host = Uri.parse(url).getHost();
                    // Pages on PayPal itself are steps of the checkout, so loading only hides the
                    // dialog and the user stays on the page.
                    if ("www.sandbox.paypal.com".equalsIgnoreCase(host) || "www.paypal.com".equalsIgnoreCase(host)) {
                        dismissProgressDialog();
                    } else if (url.startsWith("https://payment.example/api/paypal/success")) {
                        webView.evaluateJavascript("javascript:HtmlViewer.getPayResult(document.documentElement.innerHTML);", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (BaseApplication.DEBUG_MODE) {
                                    Log.i(TAG, "html:" + value);
                                }
                                String _html = removeUTFCharacters(value).toString();
                                if (BaseApplication.DEBUG_MODE) {
                                    Log.i(TAG, "_html:" + _html);
                                }
                                // paymentState is written before finish, so the state is already
                                // set when the activity closes.
                                parsePaySuccessResult(_html);
                                dismissProgressDialog();
                                webView.setVisibility(View.GONE);
                                Paypal.this.finish();
                            }
                        });
                    } else if (url.startsWith("https://payment.example/api/paypal/cancel")) {
                        webView.evaluateJavascript("javascript:HtmlViewer.getPayResult(document.documentElement.innerHTML);", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                if (BaseApplication.DEBUG_MODE) {
                                    Log.i(TAG, "html:" + value);
                                }
                                String _html = removeUTFCharacters(value).toString();
                                if (BaseApplication.DEBUG_MODE) {
                                    Log.i(TAG, "_html:" + _html);
                                }
                                // With no braces in the page this is an empty string, so the
                                // JSONObject constructor throws and needCallCancelApi stays false.
                                String result = parsePayOtherResult(_html);
                                boolean needCallCancelApi = false;
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // A missing Description key throws too; any such failure is
                                    // swallowed and simply skips the server cancel.
                                    if (jsonObject.getString("Description").equals("PaymentCancelled")) {
                                        needCallCancelApi = true;
                                    }
                                } catch (Exception e) {
                                }
                                if (BaseApplication.DEBUG_MODE) {
                                    Log.i(TAG, "needCallCancelApi:" + needCallCancelApi + ",mIMEI:" + mIMEI + ",mPaymentID:" + mPaymentID);
                                }
                                // The server cancel needs both identifiers; without them the
                                // screen just closes with the state already stored by
                                // parsePayOtherResult.
                                if (needCallCancelApi && mIMEI != null && !mIMEI.isEmpty() && mPaymentID != null && !mPaymentID.isEmpty()) {
                                    dismissProgressDialog();
                                    webView.setVisibility(View.GONE);
                                    // The activity is not finished here; the task's onPostExecute
                                    // finishes it after the request returns.
                                    setCancelPaymentAPI(mIMEI, mPaymentID, true);
                                } else {
                                    dismissProgressDialog();
                                    webView.setVisibility(View.GONE);
                                    Paypal.this.finish();
                                }
                            }
                        });
                    } else {
                        // Any page that is neither PayPal nor a known return URL ends the flow as
                        // an app error.
                        dismissProgressDialog();
                        errorOnAppSide();
                        Paypal.this.finish();
                    }
                }
            });

            String url = removeUTFCharacters(mPaypalURL).toString();
            if (BaseApplication.DEBUG_MODE) {
                Log.i(TAG, "URL:" + url);
            }
            webView.loadUrl(url);
            // The dialog opened here is closed when a later page load finishes or when the screen
            // closes.
            showProgressDialog(getString(R.string.cmdl_content_processing));
        }
    }


    public static StringBuffer removeUTFCharacters(String data) {
        Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
        Matcher m = p.matcher(data);
        StringBuffer buf = new StringBuffer(data.length());
        while (m.find()) {
            String ch = String.valueOf((char) Integer.parseInt(m.group(1), 16));
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }
        m.appendTail(buf);
        return buf;
    }

    /**
     * Keeps the text from the first '{' through the first '}' and strips every backslash. For
     * example, <pre>{\"Status\":\"true\"}</pre> yields {"Status":"true"}. A nested object would be
     * cut at its first closing brace.
     */
    private void parsePaySuccessResult(String html) {
        String _msg = "";
        try {
            int start_cht = html.indexOf("{");
            int end_cht = html.indexOf("}");
            if (start_cht != -1 && end_cht != -1) {
                _msg = html.substring(start_cht, end_cht + 1);
                _msg = _msg.replace("\\", "");
                if (BaseApplication.DEBUG_MODE) {
                    Log.i(TAG, "_msg:" + _msg);
                }
                //pass the result to DeviceDetailMain2
                DeviceDetailMain2.paymentState = _msg;
            } else {
                // No braces at all: the result page is treated as an app error.
                errorOnAppSide();
            }
        } catch (Exception e) {
            // If '}' comes before '{', substring throws and this path records an app error.
            e.getStackTrace();
            Log.i(TAG, "_msg Exception:" + e.toString());
            errorOnAppSide();
        }
    }

    /**
     * Same extraction as parsePaySuccessResult, but the text is also returned so the cancel
     * handler can inspect it. The return value is "" when no object was found or extraction
     * failed.
     */
    private String parsePayOtherResult(String html) {
        String _msg = "";
        try {
            int start_cht = html.indexOf("{");
            int end_cht = html.indexOf("}");
            if (start_cht != -1 && end_cht != -1) {
                _msg = html.substring(start_cht, end_cht + 1);
                _msg = _msg.replace("\\", "");
                if (BaseApplication.DEBUG_MODE) {
                    Log.i(TAG, "_msg:" + _msg);
                }
                //pass the result to DeviceDetailMain2
                DeviceDetailMain2.paymentState = _msg;
            } else {
                errorOnAppSide();
            }
        } catch (Exception e) {
            e.getStackTrace();
            errorOnAppSide();
        }
        return _msg;
    }

    /**
     * Overwrites whatever paymentState held with {"Status":"false","Description":"app error
     * happen"}, so the last writer wins.
     */
    private void errorOnAppSide() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Status", "false");
            jsonObject.put("Description", "app error happen");
            //pass the error result to DeviceDetailMain2
            DeviceDetailMain2.paymentState = jsonObject.toString();
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    class MyJavaScriptInterface {
        private Context ctx;

        MyJavaScriptInterface(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public String getValue(String value) {
            return value;
        }

        @JavascriptInterface
        public String checkNull(String value) {
            String result;
            // Returns "1" for a null value or the literal text "undefined", and "0" for anything
            // else.
            if (value == null || value.equals("undefined")) {
                result = "1";
            } else {
                result = "0";
            }
            return result;
        }

        @JavascriptInterface
        public String getPayResult(String html) {
            // Echoes its argument, so the HTML passed in by the injected script becomes the value
            // evaluateJavascript delivers.
            return html;
        }
    }


    /*****************************************************************************************
     ********
     ******** API Running Area
     ********
     *****************************************************************************************/

    /**
     * cancel payment if user comes back from the cancel page
     */
    private void setCancelPaymentAPI(final String imei, final String paymentID, final boolean isShowDialog) {
        if (BaseApplication.DEBUG_MODE) {
            Log.i(TAG, "setCancelPaymentAPI imei:" + imei + ",paymentID:" + paymentID);
        }
        // The request runs in doInBackground off the UI thread, while onPreExecute and
        // onPostExecute touch the dialog and the activity on the UI thread.
        AsyncTask<String, JSONObject, JSONObject> task = new AsyncTask<String, JSONObject, JSONObject>() {

            @Override
            protected void onPreExecute() {
                if (isShowDialog) {
                    showProgressDialog(getString(R.string.cmdl_content_processing));
                }
            }

            @Override
            protected JSONObject doInBackground(String... args) {
                try {
                    String urlString = RemoteApi.getPaypalPaymentCancel_Url(imei, paymentID);
                    String htmlString = new ReadHtmlString().getHtmlString(urlString);
                    if (BaseApplication.DEBUG_MODE) {
                        Log.i(TAG, "getPaypalPaymentURLAPI url:" + urlString);
                        Log.i(TAG, "getPaypalPaymentURLAPI htmlString:" + htmlString);
                    }
                    // An empty body gives null; a body that is not JSON throws and is also turned
                    // into null by the catch.
                    if (htmlString.length() > 0) {
                        return new JSONObject(htmlString);
                    }
                    return null;
                } catch (Exception e) {
                    Log.i(TAG, "setCancelPaymentAPI:" + e.toString());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (isShowDialog) {
                    dismissProgressDialog();
                }
                // Status is only logged; the request's outcome does not change what happens next.
                if (result != null) {
                    try {
                        String Status = result.getString("Status");
                        if (BaseApplication.DEBUG_MODE) {
                            Log.i(TAG, "setCancelPaymentAPI Status:" + Status);
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                // The screen finishes in every case, whether the request succeeded, failed or
                // returned nothing.
                finish();
            }

        };
        task.execute();
    }

}
