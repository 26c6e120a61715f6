package ru.RallaRa.LocalNotifications;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The scheduled notifications, kept in the app's SharedPreferences so that they survive a reboot
 * and a fresh process. Each one is stored as JSON under its id, so the keys are the list of ids.
 */
public class LocalData {
    private final SharedPreferences preferences;

    public LocalData(Context context) {
        preferences = context.getSharedPreferences("LocalNotifications", Context.MODE_PRIVATE);
    }

    /** Stores the notification under its id, replacing one stored before under that id. */
    public void setNotificationData(LocalNotificationData data) {
        JSONObject json = new JSONObject();
        try {
            json.put("timer", data.timer)
                    .put("title", data.title)
                    .put("message", data.message)
                    .put("ticker", data.ticker)
                    .put("iconSmall", data.iconSmall)
                    .put("iconBig", data.iconBig)
                    .put("color", data.color)
                    .put("sound", data.sound)
                    .put("vibrate", data.vibrate)
                    .put("lights", data.lights)
                    .put("bundleId", data.bundleId)
                    .put("fileName", data.fileName);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        preferences.edit().putString(String.valueOf(data.id), json.toString()).apply();
    }

    /** A new list on each call, so the caller may remove ids while it walks it. */
    public ArrayList<Integer> getListId() {
        ArrayList<Integer> ids = new ArrayList<>();
        for(String key : preferences.getAll().keySet())
            ids.add(Integer.valueOf(key));
        return ids;
    }

    /** The stored notification, or null when that id is not stored. */
    public LocalNotificationData getLocalNotificationData(int id) {
        String stored = preferences.getString(String.valueOf(id), null);
        if(stored == null)
            return null;
        LocalNotificationData data = new LocalNotificationData();
        try {
            JSONObject json = new JSONObject(stored);
            data.id = id;
            data.timer = json.getLong("timer");
            data.title = json.optString("title", null);
            data.message = json.optString("message", null);
            data.ticker = json.optString("ticker", null);
            data.iconSmall = json.optString("iconSmall", null);
            data.iconBig = json.optString("iconBig", null);
            data.color = json.getInt("color");
            data.sound = json.getBoolean("sound");
            data.vibrate = json.getBoolean("vibrate");
            data.lights = json.getBoolean("lights");
            data.bundleId = json.optString("bundleId", null);
            data.fileName = json.optString("fileName", null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }

    public void removeNotification(int id) {
        preferences.edit().remove(String.valueOf(id)).apply();
    }
}
