// Plain stand-in of the Kakao SDK's session settings, which the app implements.
package com.kakao.auth;

public interface ISessionConfig {
    AuthType[] getAuthTypes();

    boolean isUsingWebviewTimer();

    boolean isSecureMode();

    ApprovalType getApprovalType();

    boolean isSaveFormData();
}
