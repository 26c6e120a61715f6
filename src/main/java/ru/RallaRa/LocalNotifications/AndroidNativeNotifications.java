/*
 * Schedules, shows, cancels and restores local notifications for a Unity app, using
 * AndroidNativeNotifications as both the public API and the alarm and boot receiver.
 * SendNotification saves a LocalNotificationData to the shared localData store and then sets an
 * alarm through SendNotificationInternal. When the alarm fires, onReceive reads the record back by
 * id, builds and posts the notification, and deletes the record. After a boot broadcast,
 * InitNotifications sets alarms again for every stored record. The store is the source of truth,
 * so a record removed by CancelNotification or ClearAllNotifications is never shown, even if its
 * alarm still fires.
 */
package ru.RallaRa.LocalNotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

public class AndroidNativeNotifications extends BroadcastReceiver {
    /**
     * Shared lazily created store. Every entry point creates it if it is null, because the
     * receiver can run in a fresh process after a reboot or an alarm, when no Unity call has set
     * it yet.
     */
    public static LocalData localData;

    /**
     * Handles two cases. A boot broadcast rebuilds the store and sets all alarms again. Any other
     * broadcast is treated as a due alarm carrying an "id" extra.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction() != null && context != null) {
            if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
                localData = new LocalData(context);

                InitNotifications(context);
                return;
            }
        }

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if(localData == null)
            localData = new LocalData(context);

        // Only the id is read from the intent. All other fields come from the stored record, so
        // the extras added in SendNotificationInternal are not used here.
        int id = intent.getIntExtra("id", 0);
        // An id that is no longer stored was cancelled or already shown, so nothing is posted.
        ArrayList<Integer> scheduledIds = localData.getListId();
        if(scheduledIds == null || !scheduledIds.contains(id))
            return;
        LocalNotificationData notificationData = localData.getLocalNotificationData(id);
        if(notificationData == null)
            return;

        // Title, message and ticker are stored as Base64 and decoded here, so callers of
        // SendNotification must pass them already Base64-encoded.
        String title = new String(Base64.decode(notificationData.title, Base64.DEFAULT));
        String message = new String(Base64.decode(notificationData.message, Base64.DEFAULT));
        String ticker = new String(Base64.decode(notificationData.ticker, Base64.DEFAULT));
        String iconSmall = notificationData.iconSmall;
        String iconBig = notificationData.iconBig;

        int color = notificationData.color;
        boolean sound = notificationData.sound;
        boolean vibrate = notificationData.vibrate;
        boolean lights = notificationData.lights;
        String bundleId = notificationData.bundleId;
        String fileName = notificationData.fileName;


        Resources resources = context.getResources();
        Intent launchIntent;
        // With no file name, the tap opens the app. Otherwise it opens the file as an image,
        // through the manifest's FileProvider, as Android N and later refuse a file:// URI here.
        if(fileName == null || fileName.length() == 0) {
            launchIntent = context.getPackageManager().getLaunchIntentForPackage(bundleId);
            TaskStackBuilder.create(context).addNextIntent(launchIntent);
        }
        else {
            launchIntent = new Intent(Intent.ACTION_VIEW);
            launchIntent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(fileName)), "image/*");
            launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Wraps either the app launch intent or the image viewer intent, so tapping the
        // notification runs it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(message);
        // An empty decoded ticker is left unset rather than set to an empty string.
        if(ticker.length() > 0)
            builder.setTicker(ticker);

        // Icon names are looked up as drawable resources in this package by name. When none is
        // given, a drawable named "app_icon" is used.
        if(iconSmall != null && iconSmall.length() > 0) {
            int smallIconResId = resources.getIdentifier(iconSmall, "drawable", context.getPackageName());
            builder.setSmallIcon(smallIconResId);
        }
        else {
            int smallIconResId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
            builder.setSmallIcon(smallIconResId);
        }


        if(iconBig != null && iconBig.length() > 0) {
            int largeIconResId = resources.getIdentifier(iconBig, "drawable", context.getPackageName());
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIconResId));
        }
        else {
            int largeIconResId = resources.getIdentifier("app_icon", "drawable", context.getPackageName());
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, largeIconResId));
        }


        // Color is applied only on Lollipop and later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(color);
        }

        if(sound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if(vibrate) {
            builder.setVibrate(new long[]{1000, 1000});
        }
        if(lights) {
            builder.setLights(Color.GREEN, 3000, 3000);
        }

        // Posting with the scheduling id means a second notification with the same id replaces the
        // first one shown.
        notificationManager.notify(id, builder.build());

        if(localData == null)
            localData = new LocalData(context);

        // Deletes the record once shown, so each scheduled notification fires only once and is not
        // set again at the next boot.
        localData.removeNotification(id);
    }

    /**
     * Entry point called from Unity. It needs UnityPlayer.currentActivity to be non-null. The
     * delay is in seconds from now.
     */
    public static void SendNotification(int id, long timerInSeconds,
                                       final String title, final String message, final String ticker,
                                       final String iconSmall, final String iconBig,
                                       boolean sound,
                                       boolean vibrate,
                                       boolean lights,
                                       int color,
                                       String bundleId,
                                       String fileName) {
        LocalNotificationData localNotificationData = new LocalNotificationData();

        localNotificationData.id = id;
        // The absolute fire time is in epoch milliseconds. For example, with timerInSeconds = 60
        // at a current time of 1,000,000 ms, the timer is 1,060,000 ms.
        localNotificationData.timer = System.currentTimeMillis() + timerInSeconds * 1000;
        localNotificationData.title = title;
        localNotificationData.message = message;
        localNotificationData.ticker = ticker;
        localNotificationData.iconSmall = iconSmall;
        localNotificationData.iconBig = iconBig;
        localNotificationData.color = color;
        localNotificationData.sound = sound;
        localNotificationData.vibrate = vibrate;
        localNotificationData.lights = lights;
        localNotificationData.bundleId = bundleId;
        localNotificationData.fileName = fileName;

        if(localData == null)
            localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
        // Saves the record before scheduling, so onReceive can find it when the alarm fires and
        // InitNotifications can restore it after a reboot.
        localData.setNotificationData(localNotificationData);

        SendNotificationInternal(localNotificationData, UnityPlayer.currentActivity.getApplicationContext());
    }

    /**
     * Builds a broadcast PendingIntent with the same component and request code (the id) as in
     * SendNotificationInternal, so it matches the scheduled alarm and cancels it. Extras take no
     * part in that match.
     */
    public static void CancelNotification(int id) {
        Activity context = UnityPlayer.currentActivity;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, AndroidNativeNotifications.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, 2);

        alarmManager.cancel(pendingIntent);

        if(localData == null)
            localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());
        // Removing the record also blocks the notification if the alarm still fires, because
        // onReceive first checks the stored id list.
        localData.removeNotification(id);
    }

    /**
     * Dismisses every notification already shown by this app, then empties the store so no pending
     * alarm shows anything.
     */
    public static void ClearAllNotifications() {
        Activity context = UnityPlayer.currentActivity;
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();

        if(localData == null)
            localData = new LocalData(UnityPlayer.currentActivity.getApplicationContext());

        for(int id : localData.getListId()) {
            localData.removeNotification(id);
        }
    }

    /**
     * Runs after boot, when alarms set earlier are gone. It sets them again from the stored
     * records.
     */
    private static void InitNotifications(Context context) {
        ArrayList<Integer> listId = localData.getListId();
        for(int id : listId) {
            LocalNotificationData localNotificationData = localData.getLocalNotificationData(id);
            SendNotificationInternal(localNotificationData, context);
        }
    }

    /**
     * Shared scheduling step used for both new and restored records. A record whose time has
     * already passed is deleted instead of scheduled, for example one that came due while the
     * device was off.
     */
    private static void SendNotificationInternal(LocalNotificationData localNotificationData, Context context) {
        if(localNotificationData.timer < System.currentTimeMillis()) {
            localData.removeNotification(localNotificationData.id);
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AndroidNativeNotifications.class);

        intent.putExtra("id", localNotificationData.id);
        intent.putExtra("title", localNotificationData.title);
        intent.putExtra("message", localNotificationData.message);
        intent.putExtra("ticker", localNotificationData.ticker);
        intent.putExtra("iconSmall", localNotificationData.iconSmall);
        intent.putExtra("iconBig", localNotificationData.iconBig);
        intent.putExtra("color", localNotificationData.color);
        intent.putExtra("sound", localNotificationData.sound);
        intent.putExtra("vibrate", localNotificationData.vibrate);
        intent.putExtra("lights", localNotificationData.lights);
        intent.putExtra("bundleId", localNotificationData.bundleId);
        intent.putExtra("fileName", localNotificationData.fileName);

        // On Marshmallow and later, setExact is used. Older versions fall back to set. Both use
        // RTC_WAKEUP, so the device wakes at the wall-clock time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setExact(AlarmManager.RTC_WAKEUP, localNotificationData.timer, PendingIntent.getBroadcast(context, localNotificationData.id,
                    intent, 2));
        else
            am.set(AlarmManager.RTC_WAKEUP, localNotificationData.timer, PendingIntent.getBroadcast(context, localNotificationData.id,
                    intent, 2));

        // Enables this receiver component without killing the app. This keeps it able to receive
        // the alarm and boot broadcasts after a notification is scheduled.
        ComponentName receiver = new ComponentName(context, AndroidNativeNotifications.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Asks the media scanner to index a saved file so it appears in the gallery. From KitKat on,
     * only the given file is scanned. Older versions broadcast a media-mounted event for the whole
     * external storage instead.
     */
    public static void RefreshGallery(String path) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(new File(path)));
            UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(intent);
        }
        else {
            UnityPlayer.currentActivity.getApplicationContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
}
