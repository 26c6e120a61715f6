package ru.RallaRa.LocalNotifications;

/**
 * One scheduled notification, as SendNotification is given it and LocalData stores it.
 */
public class LocalNotificationData {
    public int id;
    /** Wall-clock milliseconds when it is due. */
    public long timer;
    /** Base64 text, decoded by onReceive. */
    public String title, message, ticker;
    /** Drawable names. */
    public String iconSmall, iconBig;
    public int color;
    public boolean sound, vibrate, lights;
    public String bundleId, fileName;
}
