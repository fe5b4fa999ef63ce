// Plain stand-in of the Kakao SDK's app approval types.
package com.kakao.auth;

public enum ApprovalType {
    INDIVIDUAL
}
