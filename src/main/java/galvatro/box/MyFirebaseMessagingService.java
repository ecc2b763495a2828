/*
 * Receives Firebase push messages and token refreshes. A new token goes to Utils.HandlerNewToken,
 * which stores it and registers it with the server. A message with a notification block first
 * reports delivery to the server when its data carries "wb-t" and "wb-i". It then posts a system
 * notification whose tap opens NotificationActivity with every data pair as an extra. The
 * notification is skipped when the app is live and already showing the pushed Url.
 */
package galvatro.box;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        Utils.HandlerNewToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages have no notification block, so they are dropped entirely, including
        // the delivery report.
        if (notification != null) {
            String title = notification.getTitle();
            String body = notification.getBody();
            String id = remoteMessage.getMessageId();
            Map<String, String> data = remoteMessage.getData();
            String tag = notification.getTag();
            String color = notification.getColor();
            sendNotification(title, body, id, data, tag, color);
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageTitle FCM message title received.
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageTitle, String messageBody, String MessageId, Map<String, String> data, String tag, String color) {

        // report as delivered
        String t = data.get("wb-t");
        String i = data.get("wb-i");
        // Both keys must be present. The report goes out before the same-page check, so it is sent
        // even when no notification is shown.
        if(t != null && i != null){
            new HttpClient().execute(AppSettings.GetGeneralDomain(this) + "/handlers/pushed.ashx?t=" + Utils.ToUrl(t) + "&i=" + Utils.ToUrl(i), this, false);
        }

        String url = data.get("Url");
        // avoid prompt notification in same page
        Boolean sameUrl = Utils.LastUrlLoaded != null && url != null && Utils.LastUrlLoaded.trim().equalsIgnoreCase(url.trim());
        // The notification is suppressed only when both conditions hold: the URLs match after
        // trimming and ignoring case (for example " /Page " and "/page"), and IsAppLive is true.
        if(!sameUrl || !Utils.IsAppLive) {

            Intent intent = new Intent(this, NotificationActivity.class);
            Bundle mBundle = new Bundle();
            // The message id is added before the data loop, so a data key named
            // "google.message_id" overwrites it.
            mBundle.putString("google.message_id", MessageId);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                mBundle.putString(entry.getKey(), entry.getValue());
            }

            intent.putExtras(mBundle);

            // Intents that differ only in extras count as the same PendingIntent. Separate request
            // codes keep pushes with different data from sharing one, while pushes with identical
            // data maps get the same code.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, data.hashCode() /* Request code: one for each push's data */, intent, PendingIntent.FLAG_IMMUTABLE);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The channel id comes from a string resource. The color string goes through
            // Color.parseColor, for example "#FF0000", and a null color falls back to the default.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, getString(R.string.channel_default_IdAndName))
                            .setSmallIcon(R.drawable.ic_stat_name)
                            .setContentTitle(messageTitle)
                            .setContentText(messageBody)
                            .setColor(color != null ? Color.parseColor(color) : NotificationCompat.COLOR_DEFAULT)
                            .setSound(defaultSoundUri)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The notification id is always 0, so the tag alone tells notifications apart. A
                // later push with the same tag, or another push with no tag, replaces the earlier
                // one.
                notificationManager.notify(tag, 0 /* ID of notification */, notificationBuilder.build());
            }
        }
    }

}
