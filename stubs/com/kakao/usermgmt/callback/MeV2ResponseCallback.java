// Plain stand-in of the Kakao SDK's callback for the user-info request, which the app subclasses.
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.MeV2Response;

public abstract class MeV2ResponseCallback {
    public abstract void onSessionClosed(ErrorResult errorResult);

    public abstract void onFailure(ErrorResult errorResult);

    public abstract void onSuccess(MeV2Response result);
}
