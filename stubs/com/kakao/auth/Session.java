// Plain stand-in of the Kakao SDK's login session, no network: it opens when the LoginButton is
// tapped and the system property kakao.user.id names an account; otherwise the open fails.
// Callbacks are called on the main thread.
package com.kakao.auth;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.kakao.util.exception.KakaoException;

import java.util.ArrayList;
import java.util.List;

public class Session {
    private static Session currentSession;

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private boolean opened = false;

    private Session() {
    }

    static synchronized void initialize() {
        currentSession = new Session();
    }

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            throw new IllegalStateException("Session is not initialized. Call KakaoSDK#init first.");
        }
        return currentSession;
    }

    public synchronized void addCallback(ISessionCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public synchronized void removeCallback(ISessionCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    /** Reports an already open session to the callbacks; false when the session is closed. */
    public synchronized boolean checkAndImplicitOpen() {
        if (!opened) {
            return false;
        }
        notifyOpened();
        return true;
    }

    /** Opens the session for the account in kakao.user.id; without one the open fails. */
    public synchronized void open() {
        if (System.getProperty("kakao.user.id") != null) {
            opened = true;
            notifyOpened();
        } else {
            final KakaoException exception = new KakaoException("no Kakao account: kakao.user.id is not set");
            for (final ISessionCallback callback : new ArrayList<>(callbacks)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSessionOpenFailed(exception);
                    }
                });
            }
        }
    }

    public synchronized void close() {
        opened = false;
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void notifyOpened() {
        for (final ISessionCallback callback : new ArrayList<>(callbacks)) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onSessionOpened();
                }
            });
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
