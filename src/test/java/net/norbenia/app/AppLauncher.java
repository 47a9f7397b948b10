package net.norbenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start command (README): launches MainActivity as Android does and prints what the screen holds
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("net.norbenia.app", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("loaded URL:   " + shadowOf(MainActivity.webView).getLastLoadedUrl());
        System.out.println("headers:      " + shadowOf(MainActivity.webView).getLastAdditionalHttpHeaders());
        System.out.println("cookies:      " + CookieManager.getInstance().getCookie(Common.server_url));
        System.out.println("splash shown: " + (MainActivity.splashLayout.getVisibility() == View.VISIBLE));
        System.out.println("guide shown:  " + (activity.findViewById(R.id.app_guide_popup).getVisibility() == View.VISIBLE));
    }
}
