/*
 * Checks the settings screen and the JavaScript bridge. The pull-to-refresh switch must stay off
 * after a restart, and the Promotion switch must write push_Promotion and show it again. The page
 * paths sent through the bridge decide whether back runs the page's getBack() or returns to the
 * main page.
 */
package net.norbenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Switch;

import net.norbenia.app.util.TeraJsBridge;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsAndBridgeTest extends AppTest {

    /**
     * Tapping the settings button only records the started intent. The activity is then built from
     * that intent by hand, after checking it names SettingsActivity.
     */
    private SettingsActivity openSettings() {
        click(R.id.settingsButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    @Test
    public void pullToRefreshSwitchStaysOffAfterARestart() {
        launch();
        Switch pullToRefresh = openSettings().findViewById(R.id.pullToRefreshSwitch);
        assertTrue(pullToRefresh.isChecked());
        pullToRefresh.performClick();
        assertEquals("OFF", Common.userPullToRefresh);

        // Statics reset while preferences stay, so the next launch must read the saved OFF back
        // into Common.
        freshProcess();
        launch();
        assertEquals("OFF", Common.userPullToRefresh);
        assertFalse(((Switch) openSettings().findViewById(R.id.pullToRefreshSwitch)).isChecked());
    }

    @Test
    public void eventSwitchSubscribesAndShowsItsStateAgain() {
        launch();
        Switch events = openSettings().findViewById(R.id.eventNotificationSwitch);
        assertFalse(events.isChecked());
        events.performClick();
        assertEquals("Y", Common.readPrefVariable("push_Promotion"));

        // A new settings screen reads push_Promotion again, so its checked state comes from the
        // saved Y.
        events = openSettings().findViewById(R.id.eventNotificationSwitch);
        assertTrue(events.isChecked());
        events.performClick();
        assertEquals("N", Common.readPrefVariable("push_Promotion"));
    }

    @Test
    public void bridgeTellsTheBackKeyWhichPagesGoToTheMainPage() {
        launch();
        TeraJsBridge bridge = (TeraJsBridge) mainWeb().getJavascriptInterface("HybridBridge");
        // The list is comma-separated with a space after the comma. /mypage matches neither entry.
        bridge.setGoMainUrl("/bbs/board.php, /event");

        mainWeb().pushEntryToHistory("https://portal.example");
        mainWeb().pushEntryToHistory("https://portal.example/mypage");
        // The current page is not in the list, so back runs the page's getBack() script instead of
        // navigating.
        pressBack();
        assertEquals("javascript:getBack();", mainWeb().getLastLoadedUrl());

        mainWeb().pushEntryToHistory("https://portal.example/bbs/board.php?wr_id=1");
        // A URL containing /bbs/board.php sends back to the server URL, which is loaded again with
        // the app headers.
        pressBack();
        assertEquals("https://portal.example", mainWeb().getLastLoadedUrl());
        assertEquals("APP", mainWeb().getLastAdditionalHttpHeaders().get("MODE"));
    }
}
