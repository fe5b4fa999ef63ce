// Replacement of Firebase Storage's entry point that does the real work on this machine: its
// references name http URLs of the backend replacement, which stores and serves the bytes.
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The reference named by url, an http URL (the app's firebase_storage_* strings). */
    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
