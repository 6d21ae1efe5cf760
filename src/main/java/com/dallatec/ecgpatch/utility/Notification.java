/*
 * Posts the app's notifications, using one of two channels on Android 8+, and drops a repeat of
 * the same id and icon that comes too soon after it was last shown. The static fields lastNotifDT,
 * lastNotifId and lastNotifResId hold the last notification actually posted, and
 * showNotificationForPush checks them before it builds a new one. checkChannelIsExists registers
 * the two channels whose id strings showNotificationForPush sets on the builder;
 * showNotificationForPush does not call it itself.
 */
package com.dallatec.ecgpatch.utility;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.dallatec.ecgpatch.R;
import com.dallatec.ecgpatch.Storage;

public class Notification {

    public static final String TAG = Notification.class.getSimpleName();

    /**
     * Cached after the first registration; once both are non-null, checkChannelIsExists does
     * nothing.
     */
    public static NotificationChannel chan, chanSOS;
    /**
     * Time, in ms, of the last posted notification; 0 means none has been posted yet, which turns
     * off the repeat check.
     */
    private static long lastNotifDT = 0;
    private static NOTIF_ID lastNotifId = NOTIF_ID.NONE;
    /**
     * Val() is the id passed to NotificationManager.notify, so posting the same constant again
     * replaces the notification already shown under it; NONE (-1) only serves as the starting
     * value of lastNotifId.
     */
    public enum NOTIF_ID {NONE(-1), Main(0), BLE(1), UploadToServer(2), BringServiceToForeground(3), Notch(4), PoorIntervalEpoch(5);
                            private int mId = 0;
                            NOTIF_ID(int id){mId = id;}
                        public int Val(){return mId;}}
    private static int lastNotifResId = -1;

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel checkChannelIsExists(Context context) {
        // Creates only the channels that are still missing, and returns the background channel,
        // not chanSOS.
        if(chan == null || chanSOS == null) {
            if (chanSOS == null) {
                chanSOS = new NotificationChannel("com.dallatec.ecgpatch.sos", "ECG Warning", NotificationManager.IMPORTANCE_HIGH);
                chanSOS.setLightColor(Color.RED);
                chanSOS.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(chanSOS);
            }

            if (chan == null) {
                // IMPORTANCE_NONE means the system does not show notifications posted to this
                // channel.
                chan = new NotificationChannel("com.dallatec.ecgpatch", "ECG Background Service", NotificationManager.IMPORTANCE_NONE);
                chan.setLightColor(Color.BLUE);
                chan.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(chan);
            }
        }
        return chan;
    }

    public static void showNotificationForPush(final Context context, Intent intent, final NOTIF_ID id, final String content, final int ico, boolean forceToShow) {

        Log.d(TAG, "--------------------------------------------");
        Log.d(TAG, "lastNotifDT: "+lastNotifDT + " - lastNotifId: "+ lastNotifId + " - lastNotifResId: "+ (lastNotifResId == -1? 0 : context.getResources().getResourceName(lastNotifResId)));
        Log.d(TAG, "id: "+ id + " - ico: "+ context.getResources().getResourceName(ico) + " - content:" + content);
        Log.d(TAG, "------------");

        //check notification is enable to show
        if (!forceToShow && !Storage.getNotificationEnable(context)) {
            return;
        }
        // A null intent is replaced by an empty one, so the PendingIntent below always has an
        // intent.
        if (intent == null)
            intent = new Intent();

        //check id already show recently or not
        if (lastNotifDT != 0 && lastNotifId == id && id != NOTIF_ID.UploadToServer && lastNotifResId == ico && (System.currentTimeMillis() - lastNotifDT < (isImportantNotif(lastNotifId) ? 1000 : 10 * 60 * 1000)))
            return;   //shown recently => ignore

        // Reached only when the notification will be shown. A repeat with the same id and icon is
        // dropped within 1000 ms for Notch and PoorIntervalEpoch, and within 600000 ms for other
        // ids; UploadToServer is never dropped. For example, BLE shown at 0 min, then BLE with the
        // same icon at 5 min, is dropped; at 11 min it is shown. Dropped calls leave these fields
        // alone, so they don't extend the window.
        lastNotifDT = System.currentTimeMillis();
        lastNotifId = id;
        lastNotifResId = ico;

        // Request code 0 is shared by every notification, and FLAG_CANCEL_CURRENT cancels any
        // matching existing PendingIntent and makes a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The same resource serves as both the small and the large icon, and BigTextStyle lets
        // long content expand past one line.
        android.app.Notification.Builder notifBuilder = new android.app.Notification.Builder(context)
                .setSmallIcon(ico)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), ico))
                .setContentTitle(context.getResources().getString(R.string.appName))
                .setStyle(new android.app.Notification.BigTextStyle()
                        .bigText(content))
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setDefaults(android.app.Notification.DEFAULT_SOUND | android.app.Notification.DEFAULT_VIBRATE | android.app.Notification.DEFAULT_LIGHTS)
                .setAutoCancel(true)
                .setLights(Color.RED, 3000, 3000)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        // Notch alerts go to the high-importance warning channel; every other id goes to the
        // background channel.
        if (Build.VERSION.SDK_INT >= 26)
            notifBuilder.setChannelId(id == NOTIF_ID.Notch ?"com.dallatec.ecgpatch.sos":"com.dallatec.ecgpatch");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id.Val(), notifBuilder.build());
        Log.d(TAG, "notified");
        Log.d(TAG, "--------------------------------------------");
    }

    /**
     * Ids listed here get the 1-second repeat window instead of the 10-minute one.
     */
    private static boolean isImportantNotif(NOTIF_ID id) {
        switch (id) {
            case Notch:
            case PoorIntervalEpoch:
                return true;
            default:
                return false;
        }
    }
}
