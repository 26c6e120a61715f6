/*
 * Robolectric tests that call AndroidNativeNotifications' static entry points the way a Unity
 * script would, then check the shadow AlarmManager, the shadow NotificationManager, the package
 * manager and the LocalData store. setUp clears the plug-in's static localData field and creates a
 * UnityPlayerActivity so that UnityPlayer.currentActivity is set before any call. The helpers send
 * Base64-encoded texts, find an alarm by the "id" extra in its PendingIntent, and fire an alarm
 * and then drain the main looper so the receiver runs. Each test covers one path: scheduling, a
 * past time, posting, a file target, reboot, cancel, clear-all, the gallery scan, or a reused id.
 */
package ru.RallaRa.LocalNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Base64;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeNotificationsTest {
    private static final String PACKAGE = "ru.RallaRa.LocalNotifications";
    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void setUp() {
        // Resetting the static field keeps a store cached by an earlier test from carrying over;
        // the boot test clears it again to imitate a new process.
        AndroidNativeNotifications.localData = null;
        // As Android does on N and later for an app that targets N or later.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        // setup() runs onCreate, which sets UnityPlayer.currentActivity for the plug-in to read,
        // so it has to run before the first call.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        shown = shadowOf(app.getSystemService(NotificationManager.class));
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Both icon names are empty, sound, vibrate and lights are on, the color is red and the bundle
     * id is this package; seconds is a delay from now.
     */
    private static void send(int id, long seconds, String fileName) {
        AndroidNativeNotifications.SendNotification(id, seconds, base64("Title " + id), base64("Text " + id),
                base64("Ticker " + id), "", "", true, true, true, Color.RED, PACKAGE, fileName);
    }

    /**
     * Returns null when no scheduled alarm carries that id, and the tests use that null to check
     * that an alarm was never set or was removed.
     */
    private ScheduledAlarm alarm(int id) {
        for(ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if(shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id)
                return alarm;
        return null;
    }

    /**
     * The fired alarm only queues a broadcast, and idling the main looper delivers it to the
     * receiver before the assertions run.
     */
    private void fire(int id) {
        alarms.fireAlarm(alarm(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each call makes a new reader over the same SharedPreferences file, so it sees whatever the
     * plug-in has written there.
     */
    private static LocalData store() {
        return new LocalData(RuntimeEnvironment.getApplication());
    }

    @Test
    public void scheduleStoresItSetsAnExactAlarmAndEnablesTheReceiver() {
        long before = System.currentTimeMillis();
        send(1, 60, null);

        assertEquals(base64("Title 1"), store().getLocalNotificationData(1).title);
        ScheduledAlarm alarm = alarm(1);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The bounds are taken before and after send, so the trigger must be now plus 60 × 1000 =
        // 60000 ms within that window.
        assertTrue(alarm.triggerAtTime >= before + 60000 && alarm.triggerAtTime <= System.currentTimeMillis() + 60000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, AndroidNativeNotifications.class)));
    }

    @Test
    public void scheduleDropsATimeAlreadyPast() {
        // A delay of -1 s puts the due time in the past, so the test expects no alarm and no
        // stored entry.
        send(1, -1, null);

        assertNull(alarm(1));
        assertNull(store().getLocalNotificationData(1));
    }

    @Test
    public void alarmPostsTheStoredNotificationThatOpensTheApp() {
        send(1, 60, null);
        fire(1);

        Notification notification = shown.getNotification(1);
        assertEquals("Title 1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 1", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ticker 1", notification.tickerText.toString());
        // getIdentifier returns 0 when no such drawable exists, so the next check makes sure the
        // expected default small icon is really present.
        int appIcon = app.getResources().getIdentifier("app_icon", "drawable", PACKAGE);
        assertTrue(appIcon != 0);
        assertEquals(appIcon, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        assertEquals(Color.RED, notification.color);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertArrayEquals(new long[]{1000, 1000}, notification.vibrate);
        // The light color is expected to be green, not the red passed as the notification color.
        assertEquals(Color.GREEN, notification.ledARGB);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        // Once the notification is posted, its stored entry is expected to be gone.
        assertNull(store().getLocalNotificationData(1));
    }

    @Test
    public void alarmWithAFileNameOpensTheFileAsAnImage() {
        send(1, 60, "/sdcard/DCIM/shot.png");
        fire(1);

        Intent tap = shadowOf(shown.getNotification(1).contentIntent).getSavedIntent();
        // What PendingIntent.getActivity does on a device; it throws for a file:// URI.
        ReflectionHelpers.callInstanceMethod(tap, "prepareToLeaveProcess", ClassParameter.from(Context.class, app));
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("content://" + PACKAGE + ".fileprovider/root/sdcard/DCIM/shot.png", tap.getDataString());
        assertEquals("image/*", tap.getType());
        assertTrue((tap.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void bootSchedulesTheStoredNotificationsAgainAndDropsPastOnes() {
        send(1, 60, null);
        send(2, 60, null);
        // Moves id 2's due time one second into the past directly in the store, so only the store
        // knows it.
        LocalNotificationData past = store().getLocalNotificationData(2);
        past.timer = System.currentTimeMillis() - 1000;
        store().setNotificationData(past);
        // A reboot: the alarms and the process are gone, the store stays.
        for(ScheduledAlarm alarm : alarms.getScheduledAlarms())
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        // With the cached store dropped, the boot receiver can only learn about the notifications
        // by reading SharedPreferences.
        AndroidNativeNotifications.localData = null;

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(alarm(1));
        assertNull(alarm(2));
        // The past entry is expected to be dropped from the store, and nothing is expected to be
        // posted for it.
        assertEquals(Arrays.asList(1), store().getListId());
        assertEquals(0, shown.size());
    }

    @Test
    public void cancelRemovesTheAlarmAndTheStoredOneButNotOneShown() {
        send(1, 60, null);
        send(2, 60, null);
        // Firing id 2 puts it on screen, so the cancel calls below act on one pending notification
        // and one shown notification.
        fire(2);

        AndroidNativeNotifications.CancelNotification(1);
        AndroidNativeNotifications.CancelNotification(2);

        assertNull(alarm(1));
        assertNull(store().getLocalNotificationData(1));
        assertNotNull(shown.getNotification(2));
    }

    @Test
    public void clearAllCancelsTheShownOnesAndEmptiesTheStoreSoPendingAlarmsPostNothing() {
        send(1, 60, null);
        send(2, 60, null);
        fire(1);

        AndroidNativeNotifications.ClearAllNotifications();
        assertEquals(0, shown.size());
        assertTrue(store().getListId().isEmpty());

        // id 2's alarm is still scheduled, and firing it posts nothing because its stored entry is
        // gone.
        fire(2);
        assertEquals(0, shown.size());
    }

    @Test
    public void refreshGalleryBroadcastsAScanOfTheFile() {
        AndroidNativeNotifications.RefreshGallery("/sdcard/DCIM/shot.png");

        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file:///sdcard/DCIM/shot.png", scan.getDataString());
    }

    @Test
    public void theSameIdAgainReplacesTheStoredOne() {
        send(1, 60, null);
        send(1, 120, "/sdcard/a.png");

        // Two sends with one id leave one key, and the second send's values win.
        assertEquals(Arrays.asList(1), store().getListId());
        assertEquals("/sdcard/a.png", store().getLocalNotificationData(1).fileName);
    }
}
