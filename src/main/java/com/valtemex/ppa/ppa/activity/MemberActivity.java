/*
 * Shows a member web page in a WebView, loading MEMBER_URL with the app type string appended, plus
 * a back image that closes the screen.
 */
package com.valtemex.ppa.ppa.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

public class MemberActivity extends Activity {

    WebView mWebView;
    ImageView imgback;
    boolean fromrace = false;
    TextView web_title_txt;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromrace = getIntent().getBooleanExtra("fromrace", false);
        setContentView(R.layout.activity_member);
        imgback = findViewById(R.id.imgback);
        mWebView = findViewById(R.id.webview);
        web_title_txt = findViewById(R.id.web_title_txt);
        String apptype = PPAAppController.getInstance().getString(R.string.app_type);
        // The app type is appended with no separator or encoding, so MEMBER_URL must end exactly
        // where that value belongs.
        mWebView.loadUrl(NetworkUtil.MEMBER_URL + apptype);
        setupActions();
    }

    private void setupActions() {
        imgback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing returns to whichever screen started this one.
                finish();
            }
        });
    }
}
