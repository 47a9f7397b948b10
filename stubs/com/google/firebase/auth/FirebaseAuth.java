// Stand-in for Firebase Auth, which no reachable registry serves: the sign-in service is not rebuilt.
// An anonymous sign-in succeeds on the device at once, as a completed Task, and makes its user current.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser();
        return Tasks.forResult(new AuthResult() {
        });
    }

    /**
     * Null each run until sign-in, unlike Firebase, which restores a saved user.
     */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }
}
