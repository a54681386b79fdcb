package com.valtemex.ppa.ppa.FragmentBottomPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valtemex.ppa.ppa.PPAAppController;
import com.valtemex.ppa.ppa.R;
import com.valtemex.ppa.ppa.utility.NetworkUtil;

/**
 * Fanciers page (tab 3): the member page for the current app type in a WebView, as MemberActivity
 * shows it.
 */
public class FragmentMember extends Fragment {

    WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_member, container, false);
        mWebView = view.findViewById(R.id.webview);
        String apptype = PPAAppController.getInstance().getString(R.string.app_type);
        mWebView.loadUrl(NetworkUtil.MEMBER_URL + apptype);
        return view;
    }
}
