// Plain stand-in of the Kakao SDK's account details (the stand-in's MeV2Response gives none).
package com.kakao.usermgmt.response.model;

public class UserAccount {
    public String getEmail() {
        return null;
    }
}
