package net.melnetor.elan;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Both callbacks only call through to FirebaseMessagingService, so this class does no token or
 * message handling of its own.
 */
public class FirebaseInstanceIDService extends FirebaseMessagingService {
    /** 생성자. */
    public FirebaseInstanceIDService() {
    }

    /**
     * Firebase Registration Token 갱신 시 호출됨.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }
}
