/*
 * Shows the page from the URI extra in a WebView with JavaScript on, and decides where each
 * navigation goes. https pages on service.example and its subdomains stay inside the WebView, and
 * other links go to installed apps that can open them. Both the toolbar arrow and the hardware
 * Back key step back through WebView history first, and leave only when none is left. The chrome
 * client shows a loading title until progress reaches 100.
 */
package com.jalravia.network_common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.jalravia.icare.BaseFragmentActivity;
import com.jalravia.icare.R;

import java.net.URISyntaxException;

public class InappWebview extends BaseFragmentActivity {

    WebView webView;
    WebSettings webSettings;
    Toolbar toolbar;
    String url=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp_webview);
        // init runs first so the clients are attached before the first load.
        init();
        Bundle mBundle = getIntent().getExtras();
        if (mBundle != null){
            url = mBundle.getString("URI");
        }

        if (url != null) {
            webView.loadUrl(url);
        } else {
            // With no URI extra the page stays blank and only a toast is shown.
            Toast.makeText(InappWebview.this, "URL Error.", Toast.LENGTH_SHORT).show();
        }

    }

    private void init(){
        webView = (WebView) findViewById(R.id.webview);
        webSettings = webView.getSettings();
        InappWebViewClient inappViewClient = new InappWebViewClient();
        InappWebChromeClient inappWebChromeClient = new InappWebChromeClient();
        webView.setWebViewClient(inappViewClient);
        webView.setWebChromeClient(inappWebChromeClient);
        webSettings.setJavaScriptEnabled(true);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.navibar_r1_btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while the WebView has history; otherwise the activity's default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class InappWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL itself; false lets it load.
            return processURL(view, url);
        }

        private boolean processURL(final WebView webview, final String url) {
            // The leading dot makes service.example and sub.service.example both match, while
            // otherservice.example does not, since ".otherservice.example" does not end with
            // ".service.example".
            final Context context = webview.getContext();
            // Only https URLs whose host is "service.example" or one of its subdomains load inside
            // the WebView, because returning false lets the WebView proceed.
            if (URLUtil.isHttpsUrl(url) && ("." + Uri.parse(url).getHost()).endsWith(".service.example")) {
                return false; // Own https pages stay inside the WebView
            }

            if (url.startsWith("intent://")) {
                try {
                    // Adding the browsable category and clearing component and selector limit the
                    // parsed intent to activities that accept browser links, not one named target.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // When no activity resolves, control falls through to the final return true,
                    // so the link is dropped rather than loaded.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                        return true;
                    }
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            } else {
                // Launch other apps; a link that no installed app handles stays unopened
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(url));
                if (mIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(mIntent);
                }
                return true;
            }
            return true;
        }
    }

    private class InappWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The title shows loading text on every progress step and goes back to the app name at
            // 100.
            toolbar.setTitle("Now loading...");
            setProgress(newProgress);
            if (newProgress == 100){
                toolbar.setTitle(R.string.app_name);
            }
        }
    }
}
