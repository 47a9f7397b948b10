package net.norbenia.app.util;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import net.norbenia.app.Common;
import net.norbenia.app.MainActivity;

// Registered as "HybridBridge": the page tells the app how its back key behaves
public class TeraJsBridge {

    /**
     * Neither argument is kept. The bridge only writes statics.
     */
    public TeraJsBridge(WebView webView, MainActivity activity) {
    }

    // Comma-separated URL parts on which the back key goes to the main page
    @JavascriptInterface
    public void setGoMainUrl(String goMainUrl) {
        Common.go_main_url = goMainUrl;
    }

    // The back-control JSON that the back key reads
    @JavascriptInterface
    public void setBackCtrl(String backCtrl) {
        Common.back_ctrl = backCtrl;
    }
}
