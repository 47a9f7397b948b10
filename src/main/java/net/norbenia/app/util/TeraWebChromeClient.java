/*
 * Full-screen video works by swapping visibility between two layouts and keeping the platform's
 * view and callback until the video is hidden. setOnToggledFullscreen() must be called before any
 * video shows, because both show and hide call it directly. File choosing goes through the static
 * MainActivity.mUMA slot, which holds at most one pending callback. The picked files return
 * through the activity's startActivityForResult() result, tagged with
 * MY_PERMISSIONS_REQUEST_FILE_CHOOSER.
 */
package net.norbenia.app.util;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import net.norbenia.app.MainActivity;

// The main web view's chrome: full-screen video, window.open into the child panel, and file upload
public class TeraWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View nonVideoLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final MainActivity activity;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public TeraWebChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, TeraWebView webView, MainActivity activity) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.activity = activity;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        videoView = view;
        videoViewCallback = callback;
        // nonVideoLayout becomes INVISIBLE rather than GONE, so it keeps its size behind the
        // video.
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        nonVideoLayout.setVisibility(View.INVISIBLE);
        toggledFullscreenCallback.toggledFullscreen(true);
    }

    @Override
    public void onHideCustomView() {
        // A hide call with no video showing returns here, before any view or callback is touched.
        if (videoView == null) {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.INVISIBLE);
        nonVideoLayout.setVisibility(View.VISIBLE);
        // The platform is told the custom view is gone. Clearing the fields afterwards makes a
        // repeated hide return early.
        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        toggledFullscreenCallback.toggledFullscreen(false);
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The URL comes from the web view's last hit test, which is a tapped link's address. The
        // Message is passed on so the activity can give the new web view to the caller. Returning
        // true tells WebView the window is being made.
        MainActivity.openChildWindow(view.getHitTestResult().getExtra(), resultMsg);
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // An older chooser still pending is answered with null, which WebView takes as a cancel.
        // Only one callback is kept.
        if (MainActivity.mUMA != null) {
            MainActivity.mUMA.onReceiveValue(null);
        }
        MainActivity.mUMA = filePathCallback;
        // This records whether the result may hold several files or just one.
        MainActivity.multiple_files = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        activity.startActivityForResult(fileChooserParams.createIntent(), MainActivity.MY_PERMISSIONS_REQUEST_FILE_CHOOSER);
        return true;
    }
}
