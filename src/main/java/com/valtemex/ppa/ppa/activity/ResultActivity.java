/*
 * Shows the event results page from the server in a WebView, with a back button that steps back
 * through the page history before it closes the screen.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

public class ResultActivity extends Activity {
    WebView mWebView;
    ImageView imgback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result);
        imgback= findViewById(R.id.backicon);
        mWebView = findViewById(R.id.webview);
       // The app_type string resource is appended to EVENT_URL to form the page address.
       String app_type = PPAAppController.getInstance().getString(R.string.app_type);
        // With a WebViewClient set, links open inside this WebView instead of being handed to a
        // browser app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(NetworkUtil.EVENT_URL+app_type);
        setupActions();
    }

    private void setupActions() {
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

}
