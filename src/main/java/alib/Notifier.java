/*
 * Posts a notification with the launcher icon that opens the given PendingIntent when tapped and
 * then dismisses itself. From Android O on it first creates a channel whose ID is the package
 * name, which notifications there require. Each call uses the next value of a static counter as
 * the notification ID, so earlier notifications stay instead of being replaced.
 */
package alib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import my.no702.billiards.eee.R;

public class Notifier {
    /**
     * Starts at 0 in each process and grows by one per posted notification.
     */
    private static int notificationId;

    public static void showNotification(Context context, String message, String title, PendingIntent pending) {
        try {
            Notification.Builder builder = new Notification.Builder(context).setContentIntent(pending).
                    setAutoCancel(true).setContentTitle(title).setContentText(message).setSmallIcon(R.mipmap.ic_launcher).
                    setWhen(System.currentTimeMillis());
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification;
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.O) {
                String channelId = context.getPackageName();
                // Creating a channel with an existing ID is allowed, so this runs on every call.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "default", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setShowBadge(true);
                manager.createNotificationChannel(notificationChannel);
                builder.setChannelId(channelId);
                notification = builder.build();
            } else if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN) {
                notification = builder.getNotification();
            } else {
                notification = builder.build();
            }
            manager.notify(notificationId++, notification);
        } catch (Throwable e) {
            // Failures are logged and not rethrown, so no exception from posting reaches the
            // caller.
            Logger.log("pushMessage:%s", e.toString());
        }
    }
}
