// Replacement of Firebase Remote Config that does the real work on this machine: fetch reads the
// config values from the backend replacement at the app string remote_config_url. As in the real
// library there is one instance per default FirebaseApp (a new app starts with no values).
package com.google.firebase.remoteconfig;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    // The strings that getBoolean reads as true, as in the real library.
    private static final Pattern TRUE_PATTERN =
            Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private Map<String, String> fetched = null;
    private Map<String, String> active = new HashMap<>();
    private long lastFetchMillis = -1;
    private final FirebaseApp app;

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /**
     * Fetches the values on a worker thread, unless the last fetch is less than
     * cacheExpirationSeconds old. The fetched values become active only through activateFetched.
     */
    public Task<Void> fetch(final long cacheExpirationSeconds) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        synchronized (this) {
            if (lastFetchMillis >= 0
                    && System.currentTimeMillis() - lastFetchMillis < cacheExpirationSeconds * 1000) {
                source.setResult(null);
                return source.getTask();
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, String> values = download(app.getApplicationContext());
                    synchronized (FirebaseRemoteConfig.this) {
                        fetched = values;
                        lastFetchMillis = System.currentTimeMillis();
                    }
                    source.setResult(null);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    /** Makes the fetched values active; false when there were none not yet activated. */
    public synchronized boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active = fetched;
        fetched = null;
        return true;
    }

    /** The active value of key read as a boolean; false when absent. */
    public synchronized boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && TRUE_PATTERN.matcher(value).matches();
    }

    private static Map<String, String> download(Context context) throws Exception {
        int id = context.getResources().getIdentifier("remote_config_url", "string",
                context.getPackageName());
        String url = context.getString(id);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("GET " + url + ": HTTP " + code);
            }
            JSONObject json = new JSONObject(readText(connection.getInputStream()));
            Map<String, String> values = new HashMap<>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, String.valueOf(json.get(key)));
            }
            return values;
        } finally {
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
