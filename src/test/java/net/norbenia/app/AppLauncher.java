package net.norbenia.app;

import android.view.View;

import org.junit.Test;

// The start command (README): launches MainActivity as Android does and prints what the screen holds
public class AppLauncher extends AppTest {

    @Test
    public void launchAndShow() {
        // Runs under Robolectric through AppTest, so output goes to stdout, not to a device
        // screen.
        launch();
        System.out.println("loaded URL:   " + mainWeb().getLastLoadedUrl());
        System.out.println("headers:      " + mainWeb().getLastAdditionalHttpHeaders());
        System.out.println("cookies:      " + portalCookies());
        System.out.println("splash shown: " + (MainActivity.splashLayout.getVisibility() == View.VISIBLE));
        // The guide shows until it is agreed to.
        System.out.println("guide shown:  " + (activity.findViewById(R.id.app_guide_popup).getVisibility() == View.VISIBLE));
    }
}
