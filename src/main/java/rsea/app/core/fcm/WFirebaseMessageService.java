/*
 * Receives Firebase Cloud Messaging pushes and registration token changes. A message with a
 * non-empty data map goes to NotificationHelper.doNotification and is then announced by a
 * broadcast with ACTION_PUSH_RECEIVE. Every message that reaches onMessageReceived raises the
 * stored app badge by one, whether or not it has data. A new token is only saved locally through
 * WInfo.setFCM_KEY.
 */
package rsea.app.core.fcm;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rsea.app.core.nofi.NotificationHelper;
import rsea.app.core.tools.WInfo;

public class WFirebaseMessageService extends FirebaseMessagingService {

    public static final String ACTION_PUSH_RECEIVE = "rsea.PUSH";
    private final String TAG = WFirebaseMessageService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "onMessageReceived: " + remoteMessage.getFrom());

        if(remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();
            NotificationHelper.doNotification(getApplicationContext(), data);
            // The broadcast carries no extras, so receivers learn only that a data push arrived.
            sendBroadcast(new Intent(ACTION_PUSH_RECEIVE));
        }

        // Read then write, for example a stored badge of 4 becomes 5.
        int badge = WInfo.getAppBadge(this);
        WInfo.setAppBadge(this, badge + 1);

    }

    @Override
    public void onNewToken(String s) {
        sendRegistrationToServer(s);
    }

    private void sendRegistrationToServer(String token) {
        Log.d("TAG", token);
        WInfo.setFCM_KEY(getApplicationContext(), token);
    }

}
