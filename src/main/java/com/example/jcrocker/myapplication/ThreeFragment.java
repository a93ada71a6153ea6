package com.example.jcrocker.myapplication;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

/**
 * Deals tab: the chosen store's deals page, with forward, back, reload and home buttons.
 */
public class ThreeFragment extends Fragment {

    public static WebView webView;
    public static Button button, button1, button2, button3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_three, container, false);
        webView = (WebView) v.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(OneFragment.url + "/gp/goldbox/");

        button = (Button) v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });
        button1 = (Button) v.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });
        button2 = (Button) v.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });
        button3 = (Button) v.findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.loadUrl(OneFragment.url + "/gp/goldbox/");
            }
        });

        int visibility = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getBoolean("toolbar", true) ? View.VISIBLE : View.GONE;
        button.setVisibility(visibility);
        button1.setVisibility(visibility);
        button2.setVisibility(visibility);
        button3.setVisibility(visibility);
        return v;
    }
}
