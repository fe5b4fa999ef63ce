// Plain stand-in of Firebase Auth (a Google sign-in service), no network: a guest sign-in gives a
// new random uid each time, a Google credential a uid derived from its ID token.
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser = null;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in a new guest user: a random uid and no email. */
    public Task<AuthResult> signInAnonymously() {
        return signIn(new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null));
    }

    /**
     * Signs in the owner of a Google credential. The uid is a hash of the ID token's "sub" claim
     * (the Google account id), or of the whole token when it is not a JWT carrying one; the email
     * is the token's "email" claim, if any.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String idToken = credential.idToken != null ? credential.idToken : "";
        String subject = idToken;
        String email = null;
        String[] parts = idToken.split("\\.");
        if (parts.length == 3) {
            try {
                JSONObject claims = new JSONObject(new String(
                        Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                        "UTF-8"));
                subject = claims.optString("sub", idToken);
                email = claims.optString("email", null);
            } catch (Exception e) {
                // Not a JWT: the whole token names the user.
            }
        }
        return signIn(new FirebaseUser(hash(subject), email));
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
