/*
 * Gives each screen shared helpers over the static Common store: string preferences, push topics,
 * identifying request headers and the push token. The token arrives asynchronously. On success,
 * passPushTokenToServer() stores it in Common.deviceToken and in preferences, and only then calls
 * MainActivity.setCookie(). Headers built before that callback runs carry whatever token Common
 * already held.
 */
package net.norbenia.app;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    public String readPrefVariable(String key) {
        return Common.readPrefVariable(key);
    }

    public void savePrefVariable(String key, String value) {
        Common.savePrefVariable(key, value);
    }

    public void printAllPrefVariables() {
        // Each stored pair is logged at error level under Common.TAG, written as key : value.
        for (Map.Entry<String, ?> entry : Common.getPreferences().getAll().entrySet()) {
            Log.e(Common.TAG, entry.getKey() + " : " + entry.getValue());
        }
    }

    public void subscribeTopic(String topic) {
        Common.subscribeTopic(topic);
    }

    // The app's identifying headers, the same facts that MainActivity.setCookie() tells the portal
    public Map<String, String> getCustomHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("MODE", "APP");
        // This is empty until a PURCHASED_PRODUCT preference has been saved, because a missing key
        // reads as "".
        headers.put("USER_LEVEL", readPrefVariable("PURCHASED_PRODUCT"));
        headers.put("DEVICE", "ANDROID");
        headers.put("FCM-TOKEN", Common.deviceToken);
        return headers;
    }

    public void passPushTokenToServer() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // The token is stored before setCookie() runs, so the cookie it sets can include
                // the new token.
                Common.deviceToken = task.getResult();
                savePrefVariable("device_token", Common.deviceToken);
                MainActivity.setCookie();
            } else {
                Log.e(Common.TAG, "push token failed", task.getException());
            }
        });
    }
}
