// Stand-in for Firebase Auth's sign-in result (see FirebaseAuth.java): the app reads nothing of it.
package com.google.firebase.auth;

/**
 * Declares nothing, unlike Firebase's, which offers getUser.
 */
public interface AuthResult {
}
