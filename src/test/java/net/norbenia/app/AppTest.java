/*
 * The base for the Robolectric tests. launch() drives MainActivity through its lifecycle, then
 * drains the main looper so posted work has run before any assertion. The helpers reach the web
 * view through the static MainActivity.webView, so they act on the most recently launched
 * activity.
 */
package net.norbenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// Starts MainActivity as Android does; the app keeps its state in statics, so each test starts them afresh
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /**
     * Tests also call this mid-test to mimic a restart: the statics reset, while saved preferences
     * remain.
     */
    @Before
    public void freshProcess() {
        Common.server_url = "";
        Common.current_url = "";
        Common.deep_link = "";
        Common.deviceToken = "";
        Common.deviceOrientation = "";
        Common.go_main_url = "";
        Common.back_ctrl = "";
        Common.userPullToRefresh = "ON";
        // Without this reset, a callback left over from an earlier test would be answered by the
        // next file chooser.
        MainActivity.mUMA = null;
    }

    protected static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    protected MainActivity launch(Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected MainActivity launch() {
        return launch(launcher());
    }

    protected static void idle() {
        // This runs only tasks that are due now. Delayed work, such as the splash timer, needs
        // idleFor().
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ShadowWebView mainWeb() {
        return shadowOf(MainActivity.webView);
    }

    protected static void finishPage(String url) {
        mainWeb().getWebViewClient().onPageFinished(MainActivity.webView, url);
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected static String portalCookies() {
        return CookieManager.getInstance().getCookie("https://portal.example");
    }
}
