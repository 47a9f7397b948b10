/*
 * Exercises the main web view's clients and the toolbar. Covered are page progress and finish, the
 * one-time deep link, and toolbar navigation with the external-browser and share intents. So are
 * the theme cookie, when pull-to-refresh is enabled, and window.open into a child panel with its
 * own history and intent-link handling. The last two tests cover full-screen video with its window
 * flags and the three ways a file chooser can return. Callbacks are called directly on the
 * shadows' clients, because Robolectric loads no pages.
 */
package net.norbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebClientsTest extends AppTest {

    private static WebChromeClient chrome() {
        return mainWeb().getWebChromeClient();
    }

    @Test
    public void pageProgressAndFinishUpdateTheScreen() {
        launch();
        // At 40 percent the bar is visible and holds that value. A finished page hides it again.
        chrome().onProgressChanged(MainActivity.webView, 40);
        assertEquals(View.VISIBLE, MainActivity.mProgressBarParent.getVisibility());
        assertEquals(40, MainActivity.mProgressBarParent.getProgress());
        // Refreshing is turned on by hand so the test can see the finish callback turn it off.
        MainActivity.refreshLayout.setRefreshing(true);

        finishPage("https://portal.example/bbs/board.php?wr_id=3");
        assertEquals("https://portal.example/bbs/board.php?wr_id=3", Common.current_url);
        assertEquals(View.GONE, MainActivity.mProgressBarParent.getVisibility());
        assertFalse(MainActivity.refreshLayout.isRefreshing());
    }

    @Test
    public void deepLinkOpensOnceAfterTheFirstPage() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/event")));
        // The VIEW link is held back, and launch loads the server URL first.
        assertEquals("https://portal.example", mainWeb().getLastLoadedUrl());

        finishPage("https://portal.example");
        assertEquals("https://portal.example/event", mainWeb().getLastLoadedUrl());
        // This second finish finds deep_link already cleared, so the page stays on the URL just
        // loaded.
        MainActivity.webView.loadUrl("https://portal.example");
        finishPage("https://portal.example");
        assertEquals("https://portal.example", mainWeb().getLastLoadedUrl());
    }

    @Test
    public void toolbarButtonsNavigateOpenAndShareTheCurrentPage() {
        launch();
        click(R.id.goBBSFree);
        assertEquals("https://portal.example/bbs/group.php?gr_id=community", mainWeb().getLastLoadedUrl());
        click(R.id.goBBSSmall);
        assertEquals("https://portal.example/bbs/group.php?gr_id=group", mainWeb().getLastLoadedUrl());
        click(R.id.homeButton);
        assertEquals("https://portal.example", mainWeb().getLastLoadedUrl());
        // Refresh reloads the current page instead of loading a URL, and the shadow counts each
        // reload.
        click(R.id.refreshButton);
        assertEquals(1, mainWeb().getReloadInvocations());

        // This sets Common.current_url, which the browser and share buttons read.
        finishPage("https://portal.example/bbs/board.php?wr_id=3");
        click(R.id.viewExternalBrowser);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://portal.example/bbs/board.php?wr_id=3"), browser.getData());

        click(R.id.shareThisUrl);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real SEND intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://portal.example/bbs/board.php?wr_id=3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void themeButtonTogglesDarkAndLightForThePortal() {
        launch();
        // No saved THEME counts as LIGHT, so the first tap gives DARK and the second gives LIGHT.
        // Each tap also reloads the page.
        click(R.id.changeThemeButton);
        assertTrue(portalCookies().contains("THEME=DARK"));
        assertEquals("다크/라이트 테마를 변경합니다", ShadowToast.getTextOfLatestToast());
        assertEquals(1, mainWeb().getReloadInvocations());

        click(R.id.changeThemeButton);
        assertTrue(portalCookies().contains("THEME=LIGHT"));
        assertEquals("LIGHT", Common.readPrefVariable("THEME"));
    }

    @Test
    public void pullToRefreshIsOnOnlyAtTheTopWhileTheSettingIsOn() throws Exception {
        launch();
        // The refresh layout is enabled only at the top while the setting is ON. A scrollY of 300
        // disables it, 0 enables it, and OFF disables it even at the top.
        MainActivity.webView.scrollTo(0, 300);
        scrolled();
        assertFalse(MainActivity.refreshLayout.isEnabled());

        MainActivity.webView.scrollTo(0, 0);
        scrolled();
        assertTrue(MainActivity.refreshLayout.isEnabled());

        // The field is changed directly to show that the scroll listener rereads it on each
        // scroll.
        Common.userPullToRefresh = "OFF";
        scrolled();
        assertFalse(MainActivity.refreshLayout.isEnabled());
    }

    // What the window does after a scroll; Robolectric draws no frames
    private static void scrolled() throws Exception {
        // The method is not public API, so it is looked up by name and made accessible.
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(MainActivity.refreshLayout.getViewTreeObserver());
    }

    @Test
    public void windowOpenShowsTheChildPanelWithItsOwnHistory() {
        launch();
        // The app places the child web view in this transport. The test reads it back after the
        // looper runs the sent message.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        WebView.WebViewTransport transport = MainActivity.webView.new WebViewTransport();
        message.obj = transport;
        // A true result means the app took the request and is making a window.
        assertTrue(chrome().onCreateWindow(MainActivity.webView, false, true, message));
        idle();
        assertEquals(View.VISIBLE, MainActivity.childLayout.getVisibility());
        WebView child = transport.getWebView();

        // Two entries give the child one back step and no forward step. After the finish, the back
        // icon is on and the forward icon off.
        shadowOf(child).pushEntryToHistory("https://portal.example/popup/1");
        shadowOf(child).pushEntryToHistory("https://portal.example/popup/2");
        shadowOf(child).getWebViewClient().onPageFinished(child, "https://portal.example/popup/2");
        assertEquals("https://portal.example/popup/2", MainActivity.titleText.getText().toString());
        assertIcon(R.drawable.ic_left_on, MainActivity.backButton);
        assertIcon(R.drawable.ic_right_off, MainActivity.forwardButton);
        // a script's window.open in the child: no tapped link, so no hit-test URL
        assertFalse(shadowOf(child).getWebChromeClient().onCreateWindow(child, false, false, Message.obtain()));

        pressBack(); // the child goes back, the panel stays
        // Finishing at popup/1 reads the history again: back is now off and forward on.
        shadowOf(child).getWebViewClient().onPageFinished(child, "https://portal.example/popup/1");
        assertIcon(R.drawable.ic_left_off, MainActivity.backButton);
        assertIcon(R.drawable.ic_right_on, MainActivity.forwardButton);

        // An intent: URL naming a package is taken over by the app. The dialog's positive button
        // opens a market details URI for that package.
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child,
                request("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end")));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.example.scanner"), shadowOf(activity).getNextStartedActivity().getData());

        // Closing completes only through delayed work, hence the 300 ms idle before checking.
        click(R.id.mainCloseButton);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, MainActivity.childLayout.getVisibility());
        assertEquals(View.INVISIBLE, MainActivity.dimmedLayer.getVisibility());
    }

    @Test
    public void customViewGoesFullScreenAndBack() {
        launch();
        ViewGroup videoLayout = activity.findViewById(R.id.videoLayout);
        View video = new View(activity);
        boolean[] hidden = {false};
        // The callback records that onHideCustomView() told the platform the view was hidden.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertSame(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        // Both flags must be set while the video is full screen and both cleared afterwards, so
        // one mask checks them together.
        int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(fullScreen, activity.getWindow().getAttributes().flags & fullScreen);

        chrome().onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nonVideoLayout).getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & fullScreen);
    }

    @Test
    public void fileChooserHandsBackOneFileSeveralOrNothing() {
        launch();
        List<Uri[]> received = new ArrayList<>();
        Uri first = Uri.parse("content://media/1");
        Uri second = Uri.parse("content://media/2");

        // Three rounds: one file through getData(), two files through ClipData in multiple mode,
        // and a cancel that hands back null.
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, received::add, Activity.RESULT_OK, new Intent().setData(first));
        Intent several = new Intent();
        several.setClipData(new ClipData("files", new String[] {"image/*"}, new ClipData.Item(first)));
        several.getClipData().addItem(new ClipData.Item(second));
        choose(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, received::add, Activity.RESULT_OK, several);
        choose(WebChromeClient.FileChooserParams.MODE_OPEN, received::add, Activity.RESULT_CANCELED, null);

        assertEquals(List.of(first), List.of(received.get(0)));
        assertEquals(List.of(first, second), List.of(received.get(1)));
        assertNull(received.get(2));
        // Every round answers and clears the pending callback, so none is left.
        assertNull(MainActivity.mUMA);
    }

    private void choose(int mode, ValueCallback<Uri[]> callback, int resultCode, Intent result) {
        // onShowFileChooser() reads only getMode() and createIntent(). The other answers are
        // fixed.
        assertTrue(chrome().onShowFileChooser(MainActivity.webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.MY_PERMISSIONS_REQUEST_FILE_CHOOSER, request.requestCode);
        // The result reaches the activity's onActivityResult(), which answers the pending mUMA
        // callback.
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        idle();
    }

    private static void assertIcon(int drawable, ImageButton button) {
        // Drawables are compared by the resource ID they were created from, because the objects
        // differ on each load.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl() carries test data. The other answers describe a main-frame GET with a user
        // gesture.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
