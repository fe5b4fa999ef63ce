// Plain stand-in of the Kakao SDK's entry point (a Kakao sign-in service): init keeps the
// adapter and starts the current Session.
package com.kakao.auth;

public class KakaoSDK {
    // Kept as the real SDK keeps it; the stand-in reads none of its settings.
    private static KakaoAdapter adapter;

    private KakaoSDK() {
    }

    public static void init(KakaoAdapter kakaoAdapter) {
        adapter = kakaoAdapter;
        Session.initialize();
    }
}
