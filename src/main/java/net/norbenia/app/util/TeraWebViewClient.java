package net.norbenia.app.util;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.norbenia.app.Common;
import net.norbenia.app.MainActivity;

public class TeraWebViewClient extends WebViewClient {

    /**
     * The context is not kept.
     */
    public TeraWebViewClient(Context context) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Common.current_url = url;
        // These statics must be set up before any page finishes.
        MainActivity.mProgressBarParent.setVisibility(View.GONE);
        MainActivity.refreshLayout.setRefreshing(false);

        // A push or app link waits for the first page; it opens once
        if (!Common.deep_link.equals("")) {
            String deepLink = Common.deep_link;
            // Cleared before loading, so the deep link's own finish does not load it again.
            Common.deep_link = "";
            view.loadUrl(deepLink);
        }
    }

    // Flips dark/light, keeps the choice and tells the portal with a cookie, as MainActivity.setCookie() does
    public void toggleTheme() {
        // Any value but "DARK", unset included, flips to DARK.
        String theme = Common.readPrefVariable("THEME").equals("DARK") ? "LIGHT" : "DARK";
        Common.savePrefVariable("THEME", theme);
        // No path or expiry is set, so this is a session cookie for the server host. The portal
        // sees it only on its next request.
        CookieManager.getInstance().setCookie(Common.server_url,
                "THEME=" + theme + "; " + "Domain=" + Uri.parse(Common.server_url).getHost());
    }
}
