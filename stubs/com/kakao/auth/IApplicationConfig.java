// Plain stand-in of the Kakao SDK's application settings, which the app implements.
package com.kakao.auth;

import android.content.Context;

public interface IApplicationConfig {
    Context getApplicationContext();
}
