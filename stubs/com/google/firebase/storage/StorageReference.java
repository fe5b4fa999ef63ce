// Replacement of Firebase Storage's object reference that does the real work on this machine: an
// upload is an HTTP PUT of the bytes to the reference's http URL, where the backend replacement
// keeps them and serves them back to a GET of the same URL (the download URL).
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StorageReference {
    private final String url;

    StorageReference(String url) {
        this.url = url;
    }

    /** The reference at path below this one; the path keeps its "/" and is URL-encoded otherwise. */
    public StorageReference child(String path) {
        return new StorageReference(url + "/" + Uri.encode(path, "/"));
    }

    /** Uploads the file or content Uri on a worker thread, with no metadata. */
    public UploadTask putFile(final Uri uri) {
        final UploadTask task = new UploadTask();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = "file".equals(uri.getScheme())
                            ? new FileInputStream(uri.getPath())
                            : FirebaseApp.getInstance().getApplicationContext()
                                    .getContentResolver().openInputStream(uri);
                    put(readAll(in), null, null);
                    task.succeed();
                } catch (Exception e) {
                    task.fail(e);
                }
            }
        }).start();
        return task;
    }

    /**
     * Sets the metadata of the stored object: its bytes are read back from the backend and put
     * again with the new metadata. The content type is kept when the metadata has none; the task
     * fails when the object does not exist.
     */
    public Task<StorageMetadata> updateMetadata(final StorageMetadata metadata) {
        final TaskCompletionSource<StorageMetadata> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        throw new IOException("GET " + url + ": HTTP " + code);
                    }
                    String storedType = connection.getContentType();
                    byte[] bytes = readAll(connection.getInputStream());
                    connection.disconnect();
                    put(bytes, metadata, storedType);
                    source.setResult(metadata);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    /** The URL at which the backend serves the uploaded bytes: the reference's own URL. */
    public Task<Uri> getDownloadUrl() {
        return Tasks.forResult(Uri.parse(url));
    }

    /** HTTP PUT of bytes with Content-Type and one X-Meta-<key> header per custom metadata entry. */
    private void put(byte[] bytes, StorageMetadata metadata, String defaultType) throws IOException {
        String contentType = metadata != null && metadata.getContentType() != null
                ? metadata.getContentType() : defaultType;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(bytes.length);
        connection.setRequestProperty("Content-Type",
                contentType != null ? contentType : "application/octet-stream");
        if (metadata != null) {
            for (String key : metadata.getCustomMetadataKeys()) {
                connection.setRequestProperty("X-Meta-" + key, metadata.getCustomMetadata(key));
            }
        }
        OutputStream out = connection.getOutputStream();
        out.write(bytes);
        out.close();
        int code = connection.getResponseCode();
        connection.disconnect();
        if (code < 200 || code >= 300) {
            throw new IOException("PUT " + url + ": HTTP " + code);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
