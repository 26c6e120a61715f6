/*
 * Calls the plug-in's entry points in the order a game might: schedule three notifications, cancel
 * one, refresh the gallery, fire the earliest alarm, reboot, and clear everything. After each step
 * it prints the shown notifications, the scheduled alarms, the broadcasts sent so far and the
 * stored ids. It asserts nothing, and state carries over from step to step inside the single test
 * method.
 */
package ru.RallaRa.LocalNotifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start: plays Unity's part (Robolectric is Android's host) and prints what Android holds after
 * each call. Run it with `mvn -q test -Dtest=UnityExample`; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    /** A Unity script hands the texts over Base64-encoded. */
    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * The ticker reuses the title, lights are off and the color is blue.
     */
    private static void send(int id, long seconds, String title, String message, String fileName) {
        AndroidNativeNotifications.SendNotification(id, seconds, base64(title), base64(message), base64(title),
                "", "", true, true, false, Color.BLUE, "ru.RallaRa.LocalNotifications", fileName);
    }

    private void print(String step) {
        // Idling first lets any broadcast queued by the step just taken reach its receiver before
        // the state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + step);
        for(StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications())
            System.out.println("  shown " + shown.getId() + ": " + shown.getNotification().extras.getString(Notification.EXTRA_TITLE)
                    + " / " + shown.getNotification().extras.getString(Notification.EXTRA_TEXT));
        for(ScheduledAlarm alarm : alarms.getScheduledAlarms())
            System.out.println("  alarm for id " + shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1)
                    + " in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
        // Robolectric's list keeps every broadcast since the start, so earlier ones print again at
        // later steps; an intent with no action prints its target class instead.
        for(Intent broadcast : shadowOf(app).getBroadcastIntents())
            System.out.println("  broadcast " + (broadcast.getAction() != null ? broadcast.getAction()
                    : "to " + broadcast.getComponent().getShortClassName()) + " " + broadcast.getDataString());
        System.out.println("  stored ids " + new LocalData(app).getListId());
    }

    @Test
    public void run() {
        // This has to come before the first send so that currentActivity is already set.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        send(1, 60, "Daily reward", "Your chest is ready", null);
        send(2, 120, "Energy full", "Time to play", null);
        send(3, 3600, "Screenshot saved", "Tap to see it", "/sdcard/Pictures/shot.png");
        print("SendNotification 1 in 60 s, 2 in 120 s, 3 in 3600 s");

        AndroidNativeNotifications.CancelNotification(2);
        print("CancelNotification(2)");

        AndroidNativeNotifications.RefreshGallery("/sdcard/Pictures/shot.png");
        print("RefreshGallery(/sdcard/Pictures/shot.png)");

        // With id 2 cancelled, the earliest alarm is id 1's at 60 s.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        print("the alarm due first fires");

        // Unlike the boot test, the alarms and the cached store are left in place, so this shows a
        // boot over live state.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        print("BOOT_COMPLETED");

        AndroidNativeNotifications.ClearAllNotifications();
        print("ClearAllNotifications()");
    }
}
