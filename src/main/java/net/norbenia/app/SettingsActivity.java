/*
 * A settings screen with two switches. One switch flips the pull-to-refresh setting, both in
 * Common and in its preference. The other subscribes to or unsubscribes from the Promotion push
 * topic.
 */
package net.norbenia.app;

import android.os.Bundle;
import android.widget.Switch;

public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Switch pullToRefreshSwitch = findViewById(R.id.pullToRefreshSwitch);
        // The switch starts from the static field, not from the preference. The two agree because
        // the listener below writes both.
        pullToRefreshSwitch.setChecked(Common.userPullToRefresh.equals("ON"));
        pullToRefreshSwitch.setOnCheckedChangeListener((button, checked) -> {
            Common.userPullToRefresh = checked ? "ON" : "OFF";
            savePrefVariable("userPullToRefresh", Common.userPullToRefresh);
        });

        Switch eventNotificationSwitch = findViewById(R.id.eventNotificationSwitch);
        // Only "Y" shows as on, so a topic never set and one set to "N" both show off.
        eventNotificationSwitch.setChecked(readPrefVariable("push_Promotion").equals("Y"));
        eventNotificationSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                Common.subscribeTopic("Promotion");
            } else {
                Common.unsubscribeTopic("Promotion");
            }
        });
    }
}
