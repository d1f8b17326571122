/*
 * Saves scheduled notifications as JSON strings in private SharedPreferences so they can be
 * scheduled again after the device restarts. register stores each one under the prefix plus its
 * id, turning the relative delay into an absolute due time; RemoveSavedNotification deletes that
 * key. On BOOT_COMPLETED, RebuildNotifications goes through the ids Manager reports, removes each
 * stored entry and turns it back into a remaining delay for Manager.PushNotification.
 */
package com.sylara.bpln;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class RebootReciever extends BroadcastReceiver {

    private static String STORED_NOTIFICATION_PREFIX = "STORED_NOTIFICATION_PREFIX_";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast starts a rebuild; any other action delivered here does
        // nothing.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))  {

            RebuildNotifications(context);
        }
    }

    static void RebuildNotifications(Context context) {

        context = context.getApplicationContext();

        // Manager supplies the ids, so an id with no saved JSON is skipped by the null or empty
        // check below.
        int[] ids = Manager.getStoredScheduledNotificationIds(context);

        if(ids == null || ids.length <= 0)
            return;

        // The preferences file is named after this class in every method here, so register,
        // RemoveSavedNotification and this loop all read and write the same keys.
        SharedPreferences savedNotifications = context.getSharedPreferences(RebootReciever.class.getName(), Context.MODE_PRIVATE);

        for(int id : ids) {

            String data = savedNotifications.getString(STORED_NOTIFICATION_PREFIX + id, null);
            if (data != null && !data.isEmpty()) {
                try {
                    // The entry is removed before restoreNotification, which stores it again
                    // through Manager.PushNotification, so a later reboot restores it too.
                    //delete
                    SharedPreferences.Editor editorRem = savedNotifications.edit();
                    editorRem.remove(STORED_NOTIFICATION_PREFIX + id);
                    editorRem.apply();

                    restoreNotification(context, data, id);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    static void RemoveSavedNotification(Context context, int id) {

        SharedPreferences notifications = context.getSharedPreferences(RebootReciever.class.getName(), Context.MODE_PRIVATE);

        //delete
        SharedPreferences.Editor editorRem = notifications.edit();
        editorRem.remove(STORED_NOTIFICATION_PREFIX + id);
        editorRem.apply();
    }

    static void register(Context context, int id, String title, String message, long repeatDelay, boolean isSound, String sound, long delay, boolean isVibrate, boolean isLaunchData, String launchData) {

        context = context.getApplicationContext();

        try {
            SharedPreferences notifications = context.getSharedPreferences(RebootReciever.class.getName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = notifications.edit();
            editor.putString(STORED_NOTIFICATION_PREFIX + id, packNotification(id, title, message, repeatDelay, isSound, sound, delay, isVibrate, isLaunchData, launchData));
            // commit writes to storage synchronously, while the removals in this class use the
            // asynchronous apply.
            editor.commit();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private static String packNotification(int id, String title, String message, long repeatDelay, boolean isSound, String sound, long delay, boolean isVibrate, boolean isLaunchData, String launchData) throws JSONException {

        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("message", message);
        json.put("repeatDelay", repeatDelay);

        json.put("isSound", isSound);
        json.put("sound", sound);

        // The delay is in seconds and is stored as an absolute due time in milliseconds, so time
        // spent powered off counts against it: a delay of 60 registered at time T stores T +
        // 60000.
        json.put("delay", System.currentTimeMillis() + delay*1000);

        json.put("isVibrate", isVibrate);

        json.put("isLaunchData", isLaunchData);
        json.put("launchData", launchData);

        return json.toString();
    }

    private static void restoreNotification(Context context, String data, int id) throws JSONException {
        JSONObject json = new JSONObject(data);
        String title = json.has("title") ? json.getString("title") : null;
        String message = json.has("message") ? json.getString("message") : null;
        // A missing repeatDelay defaults to 0, while title, message, sound and launchData default
        // to null.
        long repeatDelay = json.has("repeatDelay") ? json.getLong("repeatDelay") : 0;

        // getBoolean throws JSONException when the key is missing, so such an entry is logged and
        // not restored; RebuildNotifications has already removed it from storage.
        boolean isSound = json.getBoolean("isSound");
        String sound = json.has("sound") ? json.getString("sound") : null;

        boolean isVibrate = json.getBoolean("isVibrate");

        boolean isLaunchData = json.getBoolean("isLaunchData");
        String launchData = json.has("launchData") ? json.getString("launchData") : null;

        // This turns the due time back into the seconds still remaining: stored T + 60000 restored
        // at T + 20000 gives 40. If the due time has already passed, the value is negative and is
        // passed on unchanged.
        long delay = (json.getLong("delay") - System.currentTimeMillis())/1000;

        Manager.PushNotification(context, id, title, message, delay, repeatDelay, isSound, sound, isVibrate, isLaunchData, launchData);
    }
}
