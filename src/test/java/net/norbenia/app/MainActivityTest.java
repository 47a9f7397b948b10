/*
 * Checks MainActivity's start-up and main paths: the first page with its headers, cookie and
 * bridge, the push token and notification permission, and the first-run guide. It also covers how
 * push extras and VIEW intents become the deep link, and the back key's two-press exit. The last
 * test feeds the orientation listener from a fake accelerometer, checking the string it stores in
 * Common.
 */
package net.norbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;

import net.norbenia.app.util.TeraJsBridge;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class MainActivityTest extends AppTest {

    @Test
    public void launchLoadsThePortalWithTheAppCookiesAndPushToken() {
        // The launcher intent carries no link, so the first load is the server URL.
        launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("https://portal.example", mainWeb().getLastLoadedUrl());
        assertEquals("APP", mainWeb().getLastAdditionalHttpHeaders().get("MODE"));
        assertTrue(mainWeb().getJavascriptInterface("HybridBridge") instanceof TeraJsBridge);
        WebSettings settings = MainActivity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.supportMultipleWindows());

        // A non-empty token shows that the token callback already ran during launch().
        assertFalse(Common.deviceToken.isEmpty());
        assertEquals(Common.deviceToken, Common.readPrefVariable("device_token"));
        // The cookie holds the same four facts as getCustomHeaders(). USER_LEVEL is empty because
        // no PURCHASED_PRODUCT was saved.
        assertEquals("MODE=APP; USER_LEVEL=; DEVICE=ANDROID; FCM-TOKEN=" + Common.deviceToken, portalCookies());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        assertEquals(View.VISIBLE, MainActivity.splashLayout.getVisibility());
        // The splash is hidden by delayed work, so it survives launch()'s idle and goes only after
        // the clock moves three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.INVISIBLE, MainActivity.splashLayout.getVisibility());
    }

    @Test
    public void firstRunGuideStaysUntilAgreedAndSubscribesTheTopics() {
        launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_guide_popup).getVisibility());
        assertEquals(View.VISIBLE, MainActivity.dimmedLayer.getVisibility());

        // Agreeing saves the consent and subscribes the Notice and Android topics, which
        // Common.subscribeTopic() marks with Y.
        click(R.id.agreeButton);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_guide_popup).getVisibility());
        assertEquals(View.INVISIBLE, MainActivity.dimmedLayer.getVisibility());
        assertEquals("Y", Common.readPrefVariable("app_guide_agree"));
        assertEquals("Y", Common.readPrefVariable("push_Notice"));
        assertEquals("Y", Common.readPrefVariable("push_Android"));

        // A second launch in the same test keeps the preferences, so the saved consent keeps the
        // guide hidden.
        launch();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.app_guide_popup).getVisibility());
    }

    @Test
    public void pushExtrasAndViewLinksSetTheDeepLink() {
        // The data extra is malformed JSON on purpose. The url extra must still become the deep
        // link.
        launch(launcher().putExtra("title", "News").putExtra("message", "Hello")
                .putExtra("url", "https://portal.example/bbs/board.php?wr_id=7").putExtra("data", "{not json"));
        assertEquals("https://portal.example/bbs/board.php?wr_id=7", Common.deep_link);

        // newIntent() hands a VIEW link to the running activity, and it replaces the earlier deep
        // link.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.example/event")));
        assertEquals("https://portal.example/event", Common.deep_link);
    }

    @Test
    public void backKeyOnTheMainPageAsksOnceThenExits() {
        launch();
        // With no committed URL and no history, the back key has nothing to go back to.
        ReflectionHelpers.setField(mainWeb(), "originalUrl", null); // as on a device before the first page commits
        pressBack(); // no page yet, no history
        // The first press only warns and leaves the activity running.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // These two entries make a back step possible, and the current URL equals the server URL.
        // This press therefore exits instead of going back.
        mainWeb().pushEntryToHistory("https://portal.example/bbs/board.php");
        mainWeb().pushEntryToHistory("https://portal.example");
        pressBack(); // at the server URL, within 2 s
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationListenerReportsLandscapeAndPortrait() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no sensors by default. The accelerometer is added before launch so the
        // orientation listener can register with it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        launch();

        // The platform turns x = 9.8 into 90 degrees, which is landscape, and y = 9.8 into 180
        // degrees, which is portrait.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {9.8f, 0, 0}).build());
        assertEquals("landscape", Common.deviceOrientation);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 9.8f, 0}).build());
        assertEquals("portrait", Common.deviceOrientation);
    }
}
