package net.melnetor.elan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends each request on its own worker thread and hands the reply text, read as UTF-8, with the
 * request code to HttpCallback.onJsonResult_HTTP on that thread. Code 0 is fire-and-forget: the
 * reply is dropped. A request that fails (no connection, timeout) hands over "", which the JSON
 * parsing of the callers rejects.
 */
public class HttpClient {

    private static final int TIMEOUT = 10000;

    private HttpCallback callback = null;

    public HttpClient(Context context) {
    }

    public void setOnHttpCallback(HttpCallback callback) {
        this.callback = callback;
    }

    /** POSTs the JSON text as the body. */
    public void sendRequest(String url, String json, int requestCode) {
        start("POST", url, json, requestCode);
    }

    /** GETs the url. Callers pass "" as data; anything else is appended as the query. */
    public void sendGetRequest(String url, String data, int requestCode) {
        if (data != null && data.length() > 0) {
            url = url + "?" + data;
        }
        start("GET", url, null, requestCode);
    }

    private void start(final String method, final String url, final String body, final int requestCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = request(method, url, body);
                HttpCallback cb = callback;
                if (requestCode != 0 && cb != null) {
                    cb.onJsonResult_HTTP(reply, requestCode);
                }
            }
        }).start();
    }

    private static String request(String method, String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);

            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            // An error status may still carry a JSON reply.
            InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
