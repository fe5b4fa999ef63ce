// Plain stand-in of the Kakao SDK's configuration adapter, which the app subclasses.
package com.kakao.auth;

public abstract class KakaoAdapter {
    public abstract ISessionConfig getSessionConfig();

    public abstract IApplicationConfig getApplicationConfig();
}
