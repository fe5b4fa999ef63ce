// Plain stand-in of Firebase Auth's Google provider: wraps a Google sign-in's ID token as a
// credential (the access token plays no part here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
