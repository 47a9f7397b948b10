/*
 * Runs the app's main screen, which shows the site in one embedded WebView. It also opens a
 * sliding child WebView for pop-up windows and handles deep links and push extras. Views are
 * looked up once in setUpWidgets and kept in static fields, so static helpers such as setCookie,
 * openChildWindow and closeChild can reach them. onCreate must therefore run first. Navigation
 * state is shared with the rest of the app through Common: the server URL, the current URL, the
 * deep link, the back-key rules and the preferences. In the child WebView, intent:, market: and
 * other non-web schemes are turned into Android intents, and back-key handling chooses between
 * closing the child, script-driven back, going home and exiting.
 */
package net.norbenia.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import es.dmoral.toasty.Toasty;

import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.norbenia.app.util.SimpleOrientationListener;
import net.norbenia.app.util.TeraJsBridge;
import net.norbenia.app.util.TeraWebChromeClient;
import net.norbenia.app.util.TeraWebView;
import net.norbenia.app.util.TeraWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Swipe-to-refresh wrapper around the main WebView; a scroll listener enables it only while
     * the page is at the top.
     */
    public static SwipeRefreshLayout refreshLayout;

    /**
     * Container that receives the child WebView; childLayout is the sliding panel around it, whose
     * visibility isChildOpen() reads.
     */
    private static RelativeLayout childWebViewLayout;
    private FirebaseAuth mAuth;
    public static RelativeLayout childLayout;
    private TeraWebChromeClient webChromeClient;
    private SimpleOrientationListener mOrientationListener;
    /**
     * Set true in openChildWindow and false at the start of closeChild. The back key instead
     * checks the instance method of the same name, which reads the panel's visibility.
     */
    public static boolean isChildOpen;
    public static TeraWebView webView;
    public static Context contextOfApplication;
    private static Context mContext;
    /**
     * File-chooser callbacks and state used by onActivityResult. mUMA receives the chosen URIs and
     * is cleared after one delivery. mCM, if set, is parsed as the URI to return when the chooser
     * result carries no data.
     */
    public static ValueCallback<Uri> mUM;
    public static ValueCallback<Uri[]> mUMA;
    public static String mCM;
    /**
     * Request code that onActivityResult matches to recognise a file-chooser result.
     */
    public static final int MY_PERMISSIONS_REQUEST_FILE_CHOOSER = 3001;
    /**
     * When true, onActivityResult collects every item of a multi-select ClipData instead of only a
     * single data URI.
     */
    public static boolean multiple_files = false;
    /**
     * Activity kept for static methods that need an Activity context, such as building dialogs and
     * WebViews; set in onCreate.
     */
    private static Activity mainActivity;
    public static View splashLayout;
    public static View dimmedLayer;
    private LinearLayout appGuideLayout;
    private Button agreeButton;
    public static ProgressBar mProgressBarParent;
    public static ProgressBar mProgressBarChild;

    public static ImageButton homeButton;
    public static ImageButton goBBSFree;
    public static ImageButton goBBSSmall;
    public static ImageButton refreshButton;
    public static ImageButton settingsButton;
    public static ImageButton changeThemeButton;
    public static ImageButton viewExternalBrowser;
    public static ImageButton shareThisUrl;
    public static TextView titleText;
    /**
     * Current child WebView. openChildWindow replaces it, closeChild destroys it after the
     * slide-down ends, and the back/forward buttons act on it.
     */
    private static WebView newView;
    public ImageButton mainCloseButton;
    public static ImageButton backButton;
    public static ImageButton forwardButton;

    /**
     * Main-thread handler used for the splash delay and to defer the external-browser and share
     * launches.
     */
    Handler handler = new Handler();

    //push Data
    private static String pushTitle = "";
    /**
     * Together with pushTitle, these keep the last push extras seen by handleIntent. They are
     * static and overwritten only when an intent carries the key, so older values survive later
     * intents.
     */
    private static String pushMessage = "";
    private static String pushData = "";
    private static String pushGotoUrl = "";

    @Override
    public void onStart() {

        super.onStart();

    }

    /**
     * Returns the application context saved in onCreate; null until the first onCreate has run.
     */
    public static Context getContextOfApplication()
    {
        return contextOfApplication;
    }

    /**
     * Setup order matters here. Widgets are bound before the splash view, bridge and clients use
     * them, and intent data is read before the first load. Common.server_url is set just before
     * setCookie, which splits it, and before the first loadUrl.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The screen is locked to portrait, but the sensor listener below still records the
        // physical orientation in Common.deviceOrientation. Orientations other than landscape and
        // portrait leave the last value unchanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mOrientationListener  = new SimpleOrientationListener(MainActivity.this) {
            @Override
            public void onSimpleOrientationChanged(int orientation) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    Common.deviceOrientation = "landscape";
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    Common.deviceOrientation = "portrait";
                }
            }
        };

        mOrientationListener.enable();

        contextOfApplication = getApplicationContext();
        // Any stored value other than "OFF", including an empty one, turns pull-to-refresh on.
        Common.userPullToRefresh = readPrefVariable("userPullToRefresh").equals("OFF") ? "OFF" : "ON";

        mContext = this;

        FirebaseAnalytics.getInstance(this);

        mAuth = FirebaseAuth.getInstance();

        setUpWidgets();

        splashLayout.setVisibility(View.VISIBLE); //show the splash screen
        // The splash is always shown for 3000 ms, whatever the page-load progress.
        handler.postDelayed(new Runnable(){
            @Override
            public void run() {
                splashLayout.setVisibility(View.INVISIBLE); //hide the splash screen
            }
        }, 3000); // These milliseconds are the time the starting screen will be visible always after start of the application

        // Remote WebView debugging follows the build: it is enabled only when the application's
        // FLAG_DEBUGGABLE bit is set.
        WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        mainActivity = this;

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // Handles the launching intent here; later intents arrive through onNewIntent.
        handleIntent(getIntent());

        signInAnonymously();

        Log.e(Common.TAG,"<!===================");
        printAllPrefVariables();
        Log.e(Common.TAG,"===================!>");

        // The first-run guide decides whether topic subscriptions happen; see showAuthPopup.
        showAuthPopup();

        passPushTokenToServer();

        //Activity에서 권한 요청
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 이상
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // On Android 13 and later, posting notifications needs a runtime grant. It is
                // requested only if it is missing, with request code 101.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        101);
            }
        }

        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);

        // Javascript Interface 연결
        TeraJsBridge jsBridge = new TeraJsBridge(webView, this);
        // Pages in the main WebView can call the bridge's exposed methods through the JavaScript
        // name "HybridBridge"; the child WebView registers the same name.
        webView.addJavascriptInterface(jsBridge, "HybridBridge");

        @SuppressLint("InflateParams")
        View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null); // Your own view, read class comments

        // Overrides progress reporting so every progress step shows the top progress bar and sets
        // it to the 0–100 value.
        webChromeClient = new TeraWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView, this){

            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBarParent.setVisibility(View.VISIBLE);
                mProgressBarParent.setProgress(progress);
            }
        };

        // Entering fullscreen video hides the status bar, keeps the screen on and dims the system
        // bars. Leaving it clears both window flags and restores normal system UI.
        webChromeClient.setOnToggledFullscreen(new TeraWebChromeClient.ToggledFullscreenCallback() {

            @Override
            public void toggledFullscreen(boolean fullscreen) {
                if (fullscreen) {
                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                } else {

                    WindowManager.LayoutParams attrs = getWindow().getAttributes();
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    getWindow().setAttributes(attrs);
                    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
        });

        TeraWebViewClient webViewClient = new TeraWebViewClient(this);

        webView.setWebChromeClient(webChromeClient);
        // Both clients must be attached before the first load below, which sends the cookies and
        // custom headers for Common.server_url.
        webView.setWebViewClient(webViewClient);

        // Initialize Server URL
        Common.server_url = getString(R.string.initURL);

        // Set Cookies
        setCookie();

        // Load First URL
        webView.loadUrl(Common.server_url, getCustomHeaders());
    }

    /**
     * With the activity already running, new push or deep-link intents come through here and are
     * handled like the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Copies the push extras into the static push fields and updates Common.deep_link. A "url"
     * extra sets it first; a VIEW action with data then overrides it, so an app link wins when
     * both are present.
     */
    private void handleIntent(Intent intent) {

        Log.d(Common.TAG,"===== handleIntent start");

        // getExtras may be null, but each branch checks hasExtra first, so a null bundle is never
        // dereferenced.
        Bundle bundle = intent.getExtras();
        if (intent.hasExtra("title") && !Objects.equals(bundle.getString("title"), null)) {
            pushTitle = bundle.getString("title");
            Log.d(Common.TAG, "Push pushTitle ===== \n" + pushTitle);
        }

        if (intent.hasExtra("message") && !Objects.equals(bundle.getString("message"), null)) {
            pushMessage = bundle.getString("message");
            Log.d(Common.TAG, "Push pushMessage ===== \n" + pushMessage);
        }

        if (intent.hasExtra("url") && !Objects.equals(bundle.getString("url"), null)) {
            pushGotoUrl = bundle.getString("url");
            Log.e(Common.TAG, "deep_link Push url ===== \n" + pushGotoUrl);
            Common.deep_link = pushGotoUrl;
        }

        // The "data" extra is expected to be a JSON object. A parse failure, or a missing "url"
        // key, raises JSONException, which is only printed.
        if (intent.hasExtra("data") && !Objects.equals(bundle.getString("data"), null)) {
            pushData = bundle.getString("data");
            Log.d(Common.TAG, "Push 데이터 ===== \n" + pushData);

            JSONObject json = null;
            try {
                json = new JSONObject(pushData);
                Log.d(Common.TAG, (String) json.get("url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // pushTitle is static, so this branch can reflect a title from an earlier intent.
        if (pushTitle.equals("")) {
            Log.d(Common.TAG, "Push 데이터 처리할 데이터 없음 ===== \n");
        }else{
            Log.d(Common.TAG, "Push 데이터 처리 ===== \n");
        }

        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();

        if (Intent.ACTION_VIEW.equals(appLinkAction)) {
            if (appLinkData != null){
                Common.deep_link = appLinkData.toString();
                Log.e(Common.TAG, "deep_link ===== handleIntent appLinkAction : "+ Common.deep_link);

            }
        }

    }

    /**
     * Sets the app's cookies for the server URL: the app mode, the purchased-product level, the
     * device type and the FCM token. Each cookie is scoped to the host parsed from
     * Common.server_url.
     */
    public static void setCookie() {

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        Log.d(Common.TAG,"setCookie .server_url: " + Common.server_url);
        String[] server_url_arr = Common.server_url.split("://");
        String host_name = (server_url_arr[1].split(":"))[0];

        cookieManager.setCookie(Common.server_url, "MODE=APP" + "; " + "Domain=" + host_name);
        cookieManager.setCookie(Common.server_url, "USER_LEVEL="+ Common.readPrefVariable("PURCHASED_PRODUCT") + "; " + "Domain=" + host_name);
        cookieManager.setCookie(Common.server_url, "DEVICE=ANDROID" + "; " + "Domain=" + host_name);
        cookieManager.setCookie(Common.server_url, "FCM-TOKEN=" + Common.deviceToken + "; " + "Domain=" + host_name); // 기기 토큰
        // Third-party cookies are enabled on the main WebView only, the one held in the static
        // field.
        cookieManager.setAcceptThirdPartyCookies(webView, true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try
        {
            // Looks up WebView.onResume by name through reflection and invokes it on the main
            // WebView. Any lookup or invocation error is printed and ignored. onPause below
            // mirrors this.
            Class.forName("android.webkit.WebView")
                    .getMethod("onResume", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // WebView Pause
    @Override
    protected void onPause()
    {
        super.onPause();

        try
        {
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(webView, (Object[]) null);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the orientation sensor listener enabled in onCreate.
     */
    @Override
    protected void onDestroy()
    {
        mOrientationListener.disable();
        super.onDestroy();
    }


    /**
     * Binds every view into the fields and wires the toolbar, the child-window controls and the
     * refresh handling. onCreate needs this before it touches splashLayout or webView.
     */
    private void setUpWidgets() {

        refreshLayout = findViewById(R.id.contentSwipeLayout);
        webView = findViewById(R.id.mainWebView);

        // A pull gesture reloads the main WebView.
        refreshLayout.setOnRefreshListener(
                () -> {
                    webView.reload();
                }
        );

        // Runs on every scroll change. It keeps swipe-to-refresh enabled only at scrollY 0 with
        // the preference "ON", so a pull further down the page scrolls instead of refreshing.
        refreshLayout.getViewTreeObserver().addOnScrollChangedListener((() -> {
            if (webView.getScrollY() == 0 && Common.userPullToRefresh.equals("ON")) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }));

        // The close, back and forward buttons all act on the child WebView (newView).
        childWebViewLayout = findViewById(R.id.childWebViewLayout);
        childLayout = findViewById(R.id.childLayout);
        mainCloseButton = findViewById(R.id.mainCloseButton);
        mainCloseButton.setOnClickListener(view -> closeChild());

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(view -> goBack());

        forwardButton = findViewById(R.id.forwardButton);
        forwardButton.setOnClickListener(view -> goForward());

        // A touch listener further down makes the dimmed layer consume every touch, so taps on the
        // darkened area neither dismiss anything nor reach the views beneath it.
        dimmedLayer = findViewById(R.id.dimmedLayer);
        appGuideLayout = findViewById(R.id.app_guide_popup);

        splashLayout = findViewById(R.id.splash_view);
        agreeButton = findViewById(R.id.agreeButton);

        mProgressBarParent = findViewById(R.id.progressbar_parent);
        mProgressBarChild = findViewById(R.id.progressbar_child);

        // 검은색 부분 클릭해도 안없어지도록..
        dimmedLayer.setOnTouchListener((v, event) -> true);

        titleText = findViewById(R.id.mainTitleText);

        homeButton = findViewById(R.id.homeButton);
        // These three buttons load fixed portal pages in the main WebView without the custom
        // headers used for the server URL.
        homeButton.setOnClickListener(view -> webView.loadUrl("https://portal.example"));

        goBBSFree = findViewById(R.id.goBBSFree);
        goBBSFree.setOnClickListener(view -> webView.loadUrl("https://portal.example/bbs/group.php?gr_id=community"));

        goBBSSmall = findViewById(R.id.goBBSSmall);
        goBBSSmall.setOnClickListener(view -> webView.loadUrl("https://portal.example/bbs/group.php?gr_id=group"));

        refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(view -> webView.reload());

        settingsButton = findViewById(R.id.settingsButton);

        settingsButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        });

        changeThemeButton = findViewById(R.id.changeThemeButton);
        // Builds a throwaway client only to call toggleTheme, then reloads so the page picks up
        // the new theme.
        changeThemeButton.setOnClickListener(view -> {
            TeraWebViewClient webViewClient = new TeraWebViewClient(this);
            webViewClient.toggleTheme();
            Toasty.info(MainActivity.mContext, "다크/라이트 테마를 변경합니다").show();
            webView.reload();
        });

        viewExternalBrowser = findViewById(R.id.viewExternalBrowser);
        // Opens Common.current_url in whatever app handles ACTION_VIEW. The post defers the launch
        // to the main loop after the click handler returns.
        viewExternalBrowser.setOnClickListener(view -> {
            handler.post(() -> {
                Uri uri = Uri.parse(Common.current_url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            });
        });

        shareThisUrl = findViewById(R.id.shareThisUrl);
        // Shares Common.current_url as plain text through the system chooser, with no chooser
        // title.
        shareThisUrl.setOnClickListener(view -> {
            handler.post(() -> {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, Common.current_url);
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, null);
                mContext.startActivity(shareIntent);

            });
        });

    }

    /**
     * Until "app_guide_agree" is "Y", shows the guide over the dimmed layer and clears the stored
     * device token on each launch. Agreeing stores "Y" and subscribes to the "Notice" and
     * "Android" topics, so that happens only on the launch where the user agrees.
     */
    private void showAuthPopup() {
        String app_guide_agree = readPrefVariable("app_guide_agree");
        Log.d(Common.TAG, "app_guide_agree: " + app_guide_agree);

        if (!app_guide_agree.equals("Y")) {
            appGuideLayout.setVisibility(View.VISIBLE);
            dimmedLayer.setVisibility(View.VISIBLE);
            savePrefVariable("device_token", "");

        } else {
            appGuideLayout.setVisibility(View.INVISIBLE);
            dimmedLayer.setVisibility(View.INVISIBLE);
        }

        // The listener is attached in both branches, but the button can only be pressed while the
        // guide is visible.
        agreeButton.setOnClickListener(v -> {
            savePrefVariable("app_guide_agree", "Y");
            appGuideLayout.setVisibility(View.INVISIBLE);
            dimmedLayer.setVisibility(View.INVISIBLE);

            subscribeTopic("Notice");
            subscribeTopic("Android");
        });
    }

    /**
     * Shows the current promotion-push status, read from the "push_Promotion" preference. Agreeing
     * subscribes to the "Promotion" topic and declining unsubscribes; nothing is stored here.
     */
    private static void showPromotionAgreePopup() {
        String current_status = "";

        if (Common.readPrefVariable("push_Promotion").equals("Y")){
            current_status = "수신함";
        }else{
            current_status = "수신 안함";
        }

        new AlertDialog.Builder(mainActivity)
                .setTitle("이벤트 알림")
                .setMessage("이벤트, 마케팅 정보 소식을 받으시겠습니까?\n\n현재 상태: " + current_status)
                .setPositiveButton("동의", (dialog, which) -> {
                    Common.subscribeTopic("Promotion");
                })
                .setNegativeButton("동의안함", (dialog, which) -> {
                    Common.unsubscribeTopic("Promotion");
                })
                .create()
                .show();
    }

    /**
     * Handles only the back key and consumes it; every other key, or a call with no WebView, falls
     * through to the default handling. The checks, in order: child open, main history, home or
     * server URL, the go-main patterns, then script-driven back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (webView != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d(Common.TAG, "mWebView.getUrl(): " + webView.getUrl());
            Log.e(Common.TAG, "현재 url:  " + Common.current_url);
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:

                    Log.d(Common.TAG,"readPrefVariable set_homepage_url " + (webView.getUrl() != null && webView.getUrl().startsWith(readPrefVariable("set_homepage_url"))));
                    // The visibility check stays true during the 200 ms slide-down in closeChild,
                    // so a second back press then still targets the child.
                    if (isChildOpen()) {
                        // Steps back in the child's own history first and closes the panel only
                        // when there is none.
                        if (newView instanceof WebView && newView.canGoBack()) {

                            Log.d(Common.TAG, "Child 뒤로 가기 가능");
                            newView.goBack();
                        } else {
                            Log.d(Common.TAG,"Child 닫기");
                            closeChild();
                        }
                    } else if (webView.canGoBack()) {

                        // A main page equal to the saved homepage, or ending with the server URL,
                        // is treated as the root. Back then asks to exit instead of navigating.
                        if (readPrefVariable("set_homepage_url").equals(webView.getUrl())){
                            showExitAppMsg(keyCode, event);
                        }else if (webView.getUrl() != null && webView.getUrl().endsWith(Common.server_url)) {
                            // 메인 URL 이면 웹뷰 뒤로 가기 안함
                            showExitAppMsg(keyCode, event);
                        }else {

                            final String url = webView.getUrl();

                            JSONObject back_ctrl_json;

                            try {
                                back_ctrl_json = new JSONObject(Common.back_ctrl);
                                Log.e("back_ctrl_json", back_ctrl_json.toString());
                            } catch (Throwable t) {
                                Log.e("back_ctrl_json", "Could not parse malformed JSON: \"" + Common.back_ctrl + "\"");
                            }

                            // 해당 URL 패턴에서 back key 동작시 메인으로 가는 유무 판별값
                            Boolean isGoMain = false;

                            // Common.go_main_url is a comma-separated list of URL fragments, with
                            // spaces stripped. For example, " /login, /join" gives ["/login",
                            // "/join"], so any URL containing "/login" sends back to the server
                            // URL.
                            if (!Common.go_main_url.equals("")) {

                                // space 제거
                                Common.go_main_url = Common.go_main_url.replace(" ", "");
                                String[] go_main_url_list = Common.go_main_url.split(",");

                                if (url != null) {
                                    if (go_main_url_list.length > 0) {
                                        for (int i = 0; i < go_main_url_list.length; i++) {
                                            if (url.contains(go_main_url_list[i])) {
                                                isGoMain = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            // For other pages, the browser history is not used. The page's own
                            // getBack() function is called, so each page decides what back means.
                            if (isGoMain == false){
                                Log.d(Common.TAG, "브라우저 뒤로 가기대신  getBack() 호출");
                                Log.e(Common.TAG, "parentwebview.load 6");
                                webView.loadUrl("javascript:getBack();");

                            }else{
                                Log.d(Common.TAG,"Back Key : 홈으로 보내기 : " + Common.server_url);
                                // Reloads the server URL with the custom headers, which replaces
                                // the current page instead of popping history.
                                webView.loadUrl(Common.server_url, getCustomHeaders());
                            }


                        }
                    } else {  // 웹뷰에서 이전 페이지가 없을 시
                        Log.d(Common.TAG, "창 닫기");
                        showExitAppMsg(keyCode, event);
                    }

                    // Every back press ends here as consumed, whichever branch ran.
                    return true;

            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Time of the last back press that showed the exit toast; 0 until the first one.
     */
    private long backPressedTime = 0;
    private final long FINISH_INTERVAL_TIME = 2000;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_NUMBERS = 2001;

    /**
     * Exits only on a second press within 2000 ms of the first. For example, a press at 10000 ms
     * shows the toast; one at 11500 ms gives 1500 ms and exits; one at 12500 ms gives 2500 ms and
     * shows the toast again. The first press compares against 0, which gives a huge interval and a
     * toast.
     */
    private void showExitAppMsg(int keyCode, KeyEvent event) {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;
        Log.d(Common.TAG,"intervalTime: " + intervalTime + " / FINISH_INTERVAL_TIME = " + FINISH_INTERVAL_TIME);

        // The lower bound rejects a negative interval, which happens if the clock moves backwards.
        if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
            super.onBackPressed();
            super.onKeyDown(keyCode, event);
        } else {
            backPressedTime = tempTime;
            Toasty.info(MainActivity.this, R.string.info_app_exit, Toast.LENGTH_SHORT, false).show();
        }
    }

    /**
     * Shown as each child navigation starts: back looks enabled and forward disabled until
     * changeBackForwardButtonState corrects them when the page finishes.
     */
    public static void startBackForwardButton() {
        backButton.setImageResource(R.drawable.ic_left_on);
        forwardButton.setImageResource(R.drawable.ic_right_off);
    }

    /**
     * Syncs the arrow icons with the child's real history; newView must exist.
     */
    public static void changeBackForwardButtonState() {

        // 뒤로가기
        if (newView.canGoBack()) {
            backButton.setImageResource(R.drawable.ic_left_on);
        } else {
            backButton.setImageResource(R.drawable.ic_left_off);
        }

        // 앞으로 가기
        if (newView.canGoForward()) {
            forwardButton.setImageResource(R.drawable.ic_right_on);
        } else {
            forwardButton.setImageResource(R.drawable.ic_right_off);
        }

    }


    /**
     * Builds a new child WebView for a window request, places it in the sliding panel and hands it
     * to the requesting WebView. resultMsg must be the creation message, whose obj is a
     * WebViewTransport; sending it lets the opener's content load into newView.
     */
    public static void openChildWindow(String url, Message resultMsg) {

        Log.v(Common.TAG, "새창 띄우기");
        childLayout.setVisibility(View.VISIBLE);
        isChildOpen = true;

        // A fresh WebView per request replaces newView; the previous one is removed only by
        // closeChild.
        newView = new WebView(mainActivity);
        newView.setBackgroundColor(Color.WHITE);

        WebSettings settings = newView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setUseWideViewPort(false);
        settings.setDisplayZoomControls(false);
        // The child sends a fixed mobile user-agent string, not the system default.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36");

        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Javascript Interface 연결
        TeraJsBridge jsBridge = new TeraJsBridge(webView, (MainActivity) mainActivity);
        // Child pages get the same "HybridBridge" interface name as the main WebView.
        newView.addJavascriptInterface(jsBridge, "HybridBridge");

        // On each finished load, the child hides its progress bar, shows the page title, flushes
        // cookies, stores them in Common.cookies and updates the arrows.
        newView.setWebViewClient (new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(Common.TAG,"onPageFinished ====== 0703 " + url);
                mProgressBarChild.setVisibility(View.INVISIBLE);

                // Set the Title
                titleText.setText(view.getTitle());
                CookieManager.getInstance().flush();
                Common.cookies = CookieManager.getInstance().getCookie(url);
                Log.d(Common.TAG, "Cookies 222:" + Common.cookies);
                changeBackForwardButtonState();
            }

            // Routing for child navigations. Intent URLs ask before launching an app or opening
            // its store page, and market URLs launch directly. Other non-web schemes open in an
            // app only if one can resolve them. Everything else, including http and https, is
            // loaded by the child itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {


                Log.d(Common.TAG,"shouldOverrideUrlLoading====== 0703 self.close 가 성공할 경우 여기를 탐 ");
                startBackForwardButton();


                String url = String.valueOf(request.getUrl());

                Log.d(Common.TAG,"URL: "+url);

                String packageName = extractPackageName(url);

                // Parsed for every URL, but only the intent and market branches use the result.
                Intent intent = parse(url);
                // The app counts as installed if any of three checks passes: package info for the
                // intent's package, a launch intent for that package, or package info for the name
                // pulled from the URL.
                if (isIntent(url)) {
                    if (isExistInfo(intent, view.getContext()) || isExistPackage(intent, view.getContext()) || isExistPackageByName(intent, view.getContext(), packageName)) {
                        showConfirmationDialog(intent, view.getContext(), packageName,"외부에서 앱을 열도록 실행하겠습니까?", "start");
                        return true;
                    } else {
                        showConfirmationDialog(intent, view.getContext(),packageName, "앱을 설치하겠습니까?", "gotoMarket");
                        return true;
                    }
                } else if (isMarket(url)) {
                    // start always returns true, so the child never loads a market URL itself.
                    return start(intent, view.getContext());
                } else {

                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();

                    if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {

                        Log.d(Common.TAG, "네이버 로그인용 추가 로직2: "+url);

                        try {
                            // Launches the custom scheme only if some activity resolves it;
                            // otherwise the child gets the URL.
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // 실행하려는 Scheme을 처리할 수 있는 App 있는 경우만 실행
                            if (intent2.resolveActivity(mContext.getPackageManager()) != null) {
                                mContext.startActivity(intent2);
                                return true;
                            }
                        } catch (Exception e) {
                            Log.e(Common.TAG, "Custom URL Scheme Error : " + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                    }
                }

                // Reached for web URLs and unresolvable schemes; the default lets the child
                // WebView load the URL.
                return super.shouldOverrideUrlLoading(view, request);
            }

        });

        // Reports child load progress on its own bar, keeps nested windows out of the panel and
        // replaces JavaScript dialogs with native ones.
        newView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                mProgressBarChild.setVisibility(View.VISIBLE);
                mProgressBarChild.setProgress(progress);
            }

            // Nested window requests are never given a WebView. If the hit-test result carries a
            // link, it opens externally; false is returned either way, so no new window is
            // created.
            @Override
            public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                WebView.HitTestResult result = view.getHitTestResult();
                String data = result.getExtra();
                if (data == null) {
                    return false;
                }
                Context context = view.getContext();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                context.startActivity(browserIntent);

                return false;
            }

            // A script closing the child window hides it and runs the same slide-down close as the
            // close button.
            @Override
            public void onCloseWindow(WebView window) {
                Log.e(Common.TAG,"새창 닫음 inner WebChromeClient Close 22222");
                window.setVisibility(View.GONE);
                webView.removeView(window);
                closeChild();

                super.onCloseWindow(window);
            }

            // Shows the alert natively and returns true so the WebView skips its own dialog. The
            // dialog cannot be cancelled, so OK always confirms the JsResult and the waiting
            // script resumes.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // Same as the alert, but OK confirms and Cancel cancels, so the page's confirm() gets
            // true or false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mainActivity)
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

        });

        Log.d(Common.TAG, "Add New View 2019/07/03");
        // The child fills the panel container.
        newView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        newView.setBackgroundColor(Color.WHITE);
        childWebViewLayout.addView(newView);
        // Adding the view to the layout comes before handing it over through the transport;
        // sendToTarget then completes the window request.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newView);
        resultMsg.sendToTarget();

        // Dims the main page while the panel is up; closeChild undims it after the slide-down.
        dimmedLayer.setVisibility(View.VISIBLE);

        // Slides the panel up over 200 ms; closeChild uses the same duration to slide it down.
        Animation slideUp = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_up);
        slideUp.setDuration(200);
        childLayout.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                childLayout.setVisibility(View.VISIBLE);
            }
            public void onAnimationEnd(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {}
        });

    }

    /**
     * Moves the child back one page if its history allows; otherwise does nothing. goForward below
     * mirrors this.
     */
    public void goBack() {
        if (newView.canGoBack()) {
            newView.goBack();
        }
    }

    public void goForward() {
        if (newView.canGoForward()) {
            newView.goForward();
        }
    }

    /**
     * Slides the child panel down and cleans up when the animation ends. It hides the panel,
     * undims the page, removes newView from its container and destroys it.
     */
    public static void closeChild() {

        Log.v(Common.TAG, "Closing Child WebView new ==== ");

        // The flag clears at once, but the panel stays VISIBLE until the animation ends, so the
        // visibility-based check reads open for those 200 ms.
        isChildOpen = false;


        Animation slideDown = AnimationUtils.loadAnimation(mainActivity, R.anim.slide_down);
        slideDown.setDuration(200);
        childLayout.startAnimation(slideDown);
        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(Common.TAG, "Animation 끝");
                childLayout.setVisibility(View.GONE);
                dimmedLayer.setVisibility(View.INVISIBLE);
                childWebViewLayout.removeView(newView);
                newView.destroy();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Open means the panel is VISIBLE, a state that lasts through the whole slide-down animation.
     */
    public boolean isChildOpen() {
        return childLayout.getVisibility() == View.VISIBLE;
    }



    // [START] Firebase Auth

    public void signInAnonymously () {

        // Starts an anonymous Firebase sign-in on each launch and only logs the outcome; the
        // completion listener is tied to this activity's lifecycle.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Sign in success
                        Log.d("Home" + Common.TAG, "signInAnonymously:success");
                        FirebaseUser user = mAuth.getCurrentUser();
                    } else {
                        Log.d("Home" + Common.TAG, "signInAnonymously:failure", task.getException());
                    }
                });
    }

    /**
     * Delivers file-chooser results to the WebView callback in mUMA. Other request codes and
     * non-OK results deliver null, which cancels the chooser.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        Uri[] results = null;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == MY_PERMISSIONS_REQUEST_FILE_CHOOSER) {
                if (null == mUMA) {
                    return;
                }
                // With no data and no ClipData, the URI comes from mCM, if it is set.
                if (null ==intent || (null == intent.getData() && null == intent.getClipData())) {
                    if (mCM != null) {
                        results = new Uri[]{Uri.parse(mCM)};
                    }

                } else {
                    // A single data string wins over ClipData. ClipData is read only when it is
                    // null and multiple_files is set, giving one URI per item, for example an
                    // array of 3 for 3 selected files.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        if (MainActivity.multiple_files) {
                            if (intent.getClipData() != null) {
                                final int numSelectedFiles = intent.getClipData().getItemCount();
                                results = new Uri[numSelectedFiles];
                                for (int i = 0; i < numSelectedFiles; i++) {
                                    results[i] = intent.getClipData().getItemAt(i).getUri();
                                }
                            }

                        }
                    }
                }
            }
        }
        // The callback is cleared after one delivery, so the same result cannot be delivered
        // twice.
        mUMA.onReceiveValue(results);
        mUMA = null;
    }

    /**
     * Turns an intent: URI into an Intent, or returns null if the syntax is bad.
     */
    private static Intent parse(String url)
    {
        try
        {
            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Marking the intent BROWSABLE and clearing its component and selector means it
            // resolves only to activities that accept links from a browser, not to a component
            // named inside the URL.
            intent.setComponent(null);
            intent.setSelector(null);
            return intent;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Boolean isIntent(String url)
    {
        return url.matches("^intent:?\\w*://\\S+$");
    }

    private static Boolean isMarket(String url)
    {
        return url.matches("^market://\\S+$");
    }

    /**
     * True when the package manager knows the intent's target package; false for a null intent or
     * an unknown package.
     */
    private static Boolean isExistInfo(Intent intent, Context context)
    {
        try
        {
            if ( intent != null )
            {
                PackageManager packageManager = context.getPackageManager();
                return ( packageManager.getPackageInfo( intent.getPackage(), PackageManager.GET_ACTIVITIES ) != null );
            }
            return false;

        }
        catch ( PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the intent's package has a launcher intent.
     */
    private static Boolean isExistPackage(Intent intent, Context context)
    {
        return (intent != null && context.getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null);
    }

    // URL에서 package 값을 추출하는 함수
    private static String extractPackageName(String url) {
        // 정규표현식 패턴
        Pattern pattern = Pattern.compile("package=([\\w.]+);");
        // Captures the word characters and dots between "package=" and the next ";". The first
        // match wins; null is returned if there is none.
        Matcher matcher = pattern.matcher(url);

        // 패턴에 매칭되는 그룹을 찾음
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    // 앱이 설치되어 있는지 확인하는 함수
    private static Boolean isExistPackageByName(Intent intent, Context context, String packageName) {
        // getPackageInfo succeeds only for an installed package and throws NameNotFoundException
        // otherwise, which maps to false.
        PackageManager packageManager = context.getPackageManager();
        try {
            // 패키지가 설치되어 있으면 예외가 발생하지 않고 정상적으로 반환됨
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            Log.e("FirebaseMessaging","앱이 설치되어 있음"+packageName);
            return true; // 앱이 설치되어 있음
        } catch (PackageManager.NameNotFoundException e) {
            // 예외 발생 시 앱이 설치되어 있지 않은 것
            Log.e("FirebaseMessaging","앱이 설치되어 있지 않음"+packageName);
            return false; // 앱이 설치되어 있지 않음
        }
    }

    /**
     * Launches through the static activity context, not the passed one. If no activity handles the
     * intent, it shows a not-installed notice when the intent has no package, or opens the
     * package's store page otherwise.
     */
    private static boolean start(Intent intent, Context context)
    {
        Log.d(Common.TAG, "intent: "+intent.getData());

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            // 해당 앱패키지가 없으므로 market으로 이동후 설치함
            Log.e(Common.TAG, "Intent Package : " + intent.getPackage());
            if (intent.getPackage()==null) {
                Log.e(Common.TAG, "마켓 패키지 명을 정해주세요.");
                new AlertDialog.Builder(context).setTitle("알림")
                        .setMessage("앱이 설치되지 않았습니다. 설치 후 이용해주세요.")
                        .setNeutralButton(android.R.string.ok, (dialog, which) -> {})
                        .setCancelable(true)
                        .create()
                        .show();
            } else {
                gotoMarket(intent, context);
            }
        }

        // Always returns true, which tells the child WebView the URL was handled.
        return true;
    }

    private static boolean gotoMarket(Intent intent, Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+intent.getPackage())));
        return true;
    }

    /**
     * Asks before acting. Only OK runs the chosen action, "start" or "gotoMarket", and any other
     * action string does nothing.
     */
    private static void showConfirmationDialog(final Intent intent, final Context context, String packageName, String message, final String action) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (action.equals("start")) {
                    start(intent, context);
                } else if (action.equals("gotoMarket")) {
                    gotoMarket(intent, context);
                }
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
