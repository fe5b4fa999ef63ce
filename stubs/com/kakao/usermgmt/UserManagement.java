// Plain stand-in of the Kakao SDK's user API, no network: me answers on the main thread with the
// account of the system properties kakao.user.id (a number) and kakao.user.nickname.
package com.kakao.usermgmt;

import android.os.Handler;
import android.os.Looper;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;

import java.util.List;

public class UserManagement {
    private static final UserManagement INSTANCE = new UserManagement();

    private UserManagement() {
    }

    public static UserManagement getInstance() {
        return INSTANCE;
    }

    /** Answers the signed-in account; a closed session gets onSessionClosed. */
    public void me(List<String> propertyKeys, final MeV2ResponseCallback callback) {
        final Session session = Session.getCurrentSession();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!session.isOpened()) {
                    callback.onSessionClosed(new ErrorResult(-401, "session is closed"));
                    return;
                }
                String id = System.getProperty("kakao.user.id");
                try {
                    callback.onSuccess(new MeV2Response(Long.parseLong(id),
                            System.getProperty("kakao.user.nickname")));
                } catch (NumberFormatException e) {
                    callback.onFailure(new ErrorResult(-777, "kakao.user.id is not a number: " + id));
                }
            }
        });
    }
}
