package net.norbenia.app.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

// The main web view: the portal needs JavaScript, DOM storage and window.open
public class TeraWebView extends WebView {

    public TeraWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Both are needed for window.open to reach onCreateWindow instead of being dropped or
        // loaded in place.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
    }
}
