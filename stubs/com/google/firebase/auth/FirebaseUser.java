// Stand-in for Firebase Auth's signed-in user (see FirebaseAuth.java): the app reads nothing of it.
package com.google.firebase.auth;

/**
 * Empty, unlike Firebase's, which offers getUid.
 */
public class FirebaseUser {
}
