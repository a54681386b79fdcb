package com.valtemex.ppa.ppa.FragmentBottomPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

/**
 * Results page (tab 4): the event results page for this app type in a WebView, as ResultActivity
 * shows it.
 */
public class FragmentResult extends Fragment {

    WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);
        mWebView = view.findViewById(R.id.webview);
        String app_type = PPAAppController.getInstance().getString(R.string.app_type);
        // Links open in this view, not in an external browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(NetworkUtil.EVENT_URL + app_type);
        return view;
    }
}
