/*
 * Posts the app's status-bar notifications through one shared instance. That instance keeps a
 * single Notification.Builder preset with the small icon, the service-name title and the default
 * sound, vibration and lights. Each showNotification call reuses the builder, points it at MainAct
 * with the given extras, raises the count and replaces the notification with id 0.
 */
package com.valdetec.swiftapp.listitem;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valdetec.swiftapp.R;
import com.valdetec.swiftapp.activity.MainAct;

public class NotificationHelper {
    private static NotificationHelper instance = null;
    private Context context;
    private Notification.Builder builder;
    private NotificationManager manager;
    private int badgeCount = 1;
    private boolean enabled = true;

    private NotificationHelper(Context con) {
        this.context = con;
        this.builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_sa_notif_swift_logo)
               .setContentTitle(context.getString(R.string.app_service_name))
               .setDefaults(Notification.DEFAULT_ALL);
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    /**
     * Lazily creates the instance with the first Context passed; later calls return that instance
     * and ignore their argument. The check is not synchronized.
     */
    public static NotificationHelper getInstance(Context con) {
        if (instance == null) {
            instance = new NotificationHelper(con);
        }
        return instance;
    }

    public void showNotification(Bundle bundle, String msg) {
        Intent intent = new Intent(context, MainAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so a tap opens MainAct with the latest bundle.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pIntent);
        // The count starts at 1 and is raised before use, so the first notification shows 2 and
        // the next shows 3.
        badgeCount++;
        builder.setNumber(badgeCount).setContentText(msg);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // With the fixed id 0, each new notification replaces the previous one instead of
        // stacking.
        manager.notify(0, notification);
    }

    public synchronized void setEnabled(boolean ind) {
        enabled = ind;
    }

}
