// Plain stand-in of the Kakao SDK's logger: writes to logcat.
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
    private Logger() {
    }

    public static int d(String msg) {
        return Log.d("KakaoSDK", msg);
    }
}
