/*
 * Holds the app's process-wide state as mutable static strings. It also wraps one private
 * SharedPreferences file, app_preferences, which every screen reads and writes by string key.
 * Reaching the file needs MainActivity's application context, so preferences work only once that
 * context exists. Each topic subscription records Y or N under push_<topic>, so the settings
 * screen can show it later.
 */
package net.norbenia.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

public class Common {

    public static final String TAG = "Norbenia";

    public static String server_url = "";
    public static String current_url = "";
    public static String deep_link = "";
    public static String deviceToken = "";
    public static String deviceOrientation = "";
    public static String cookies = "";
    public static String go_main_url = "";
    public static String back_ctrl = "";
    public static String userPullToRefresh = "ON";

    public static SharedPreferences getPreferences() {
        return MainActivity.getContextOfApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public static String readPrefVariable(String key) {
        // A missing key reads as "" and never as null, so callers compare with equals directly.
        return getPreferences().getString(key, "");
    }

    public static void savePrefVariable(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void subscribeTopic(String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic);
        savePrefVariable("push_" + topic, "Y");
    }

    public static void unsubscribeTopic(String topic) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        savePrefVariable("push_" + topic, "N");
    }
}
