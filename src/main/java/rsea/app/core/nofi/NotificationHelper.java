/*
 * Posts a system notification built from a push-message map of title, body, type and link, doing
 * the work on a new background thread so the caller returns at once. Tapping the notification
 * reopens WMainActivity with the type and link as extras. On Android O and later the shared
 * channel is registered just before each post, since a notification sent to a channel that does
 * not exist is not shown. A private helper downloads an image from a URL, pausing between retries.
 */
package rsea.app.core.nofi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import rsea.app.R;
import rsea.app.core.WMainActivity;
import rsea.app.core.tools.WInfo;
import rsea.app.util.AppUtils;

public class NotificationHelper {
    private Thread notification_play;
    /**
     * A key missing from the map gives null, which passes through to the title, text and intent
     * extras unchanged.
     */
    public static void doNotification(final Context context, final Map<String, String> msg) {
        new Thread(()->{
            int iconId = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            // Casting the millisecond clock to int keeps only its low 32 bits. The value is both
            // the notification id and the PendingIntent request code, so posts made in different
            // milliseconds neither replace each other nor share a pending intent.
            int notification_id = (int) System.currentTimeMillis();
            final String title = msg.get("title");
            final String text = msg.get("body");
            final String msg_type = msg.get("type");
            final String msg_link = msg.get("link");
            final String msg_channel_id = WInfo.CHANNEL_ID;
            Uri ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context, msg_channel_id);
            nBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            nBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconId));
            nBuilder.setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);
            nBuilder.setSmallIcon(R.mipmap.ic_launcher);
            nBuilder.setContentTitle(title);
            nBuilder.setSound(ringtoneUri);
            nBuilder.setAutoCancel(true);
            nBuilder.setVibrate(new long[]{100,0,100,0});
            Intent intent = new Intent(context, WMainActivity.class);
            // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
            // reuses a running WMainActivity and drops the activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("type", msg_type);
            intent.putExtra("link", msg_link);
            // FLAG_ONE_SHOT lets the pending intent fire only once, which matches the auto-cancel
            // set above.
            PendingIntent activity = PendingIntent.getActivity(context, notification_id,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            nBuilder.setContentIntent(activity);
            nBuilder.setContentText(text);
            Notification notification = nBuilder.build();
            if (notification != null) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(msg_channel_id, AppUtils.getApplicationName(context) + " 알림", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(true);
                    channel.enableLights(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    nm.createNotificationChannel(channel);
                }
                nm.notify(notification_id, notification);
            }
        }).start();
    }
    /**
     * Retries on IOException after a 1.5 second pause, counting retry down until it goes below
     * zero. So retry 2 makes four attempts (2, 1, 0, -1) before returning null, and an interrupted
     * pause returns null at once.
     */
    private static Bitmap getBitmapFromURL(final Context context, final String imgUrl, final int retry) {
        try {
            URL url = new URL(imgUrl);
            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            if(retry < 0) {
                return null;
            }
            try{Thread.sleep(1500);}catch(InterruptedException er) {return null;}
            return getBitmapFromURL(context, imgUrl, retry-1);
        }
    }
}
