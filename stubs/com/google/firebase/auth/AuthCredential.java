// Plain stand-in of Firebase Auth's credential: the Google ID token that GoogleAuthProvider wraps.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
