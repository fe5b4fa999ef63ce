// Plain stand-in of the Kakao SDK's entry point (a Kakao sign-in service): init starts the
// current Session.
package com.kakao.auth;

public class KakaoSDK {
    private KakaoSDK() {
    }

    public static void init(KakaoAdapter kakaoAdapter) {
        Session.initialize();
    }
}
