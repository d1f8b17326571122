/*
 * Static entry points for scheduling and cancelling local notifications. Each method resolves
 * which activity a notification should open and packs its parameters into intent extras. It then
 * starts NotificationCreator, which sets or cancels the matching alarms. Scheduled ids are kept in
 * SharedPreferences as one comma-separated string. CancelAllNotifications walks that list, and
 * NotificationReceiver removes an id after posting. Scheduling and removal are mirrored to
 * RebootReciever.
 */
package com.sylara.bpln;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayer;

public class Manager {

	/**
	 * Preferences key for the activity class name used when no Unity activity is running. This
	 * file only reads it.
	 */
	private final static String MAIN_ACTIVITY_CLASS_NAME = "MAIN_ACTIVITY_CLASS_NAME";
	/**
	 * Preferences key holding the comma-separated list of scheduled notification ids.
	 */
	private static String NOTIFICATION_IDS = "";
	
	public static void PushNotification(Context context, int id, String title,
			String message, long delay,long repeat, boolean isSound, String soundName, boolean isVibrate, boolean isLaunchData, String launchData) {

		Class<?> myActivity = null;
		// Prefers the running Unity activity. Otherwise it loads the stored class name, defaulting
		// to UnityPlayerNativeActivity. If that class cannot be loaded, nothing is scheduled.
		if (UnityPlayer.currentActivity != null)
			myActivity = UnityPlayer.currentActivity.getClass();
		else
		{
			try {
				myActivity = Class.forName(context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE).getString(MAIN_ACTIVITY_CLASS_NAME, "com.unity3d.player.UnityPlayerNativeActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}
		
		String mainActivity = myActivity.getName();

		Intent intent = new Intent(context, NotificationCreator.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("repeat", repeat);
		// A positive repeat marks the alarm as repeating: repeat 60 gives true and repeat 0 gives
		// false.
		intent.putExtra("isRepeating", (repeat>0));
		intent.putExtra("isCancel", false);
		intent.putExtra("message", message);
		intent.putExtra("mainActivity", mainActivity);
		intent.putExtra("isSound", isSound);
		// delay and repeat are seconds; NotificationCreator multiplies both by 1000 before setting
		// the alarm.
		intent.putExtra("delay", delay);
		intent.putExtra("soundName",soundName);
		intent.putExtra("isVibrate", isVibrate);
		intent.putExtra("isLaunchData",isLaunchData);
		intent.putExtra("launchData",launchData);
		// The id is recorded before the service starts. A duplicate id leaves the list unchanged.
		PushNewNotificationId(context,id);
		RebootReciever.register(context, id, title, message, repeat, isSound, soundName, delay, isVibrate, isLaunchData, launchData);
		context.startService(intent);
	}

	public static void CancelNotification(Context context, int id) {
		Class<?> myActivity=null;
		if (UnityPlayer.currentActivity != null)
			myActivity = UnityPlayer.currentActivity.getClass();
		else
		{
			try {
				myActivity = Class.forName(context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE).getString(MAIN_ACTIVITY_CLASS_NAME, "com.unity3d.player.UnityPlayerNativeActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}
		String mainActivity = myActivity.getName();

		Intent intent = new Intent(context, NotificationCreator.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("id", id);
		intent.putExtra("isCancel", true);
		intent.putExtra("isRepeating", false);
		intent.putExtra("mainActivity", mainActivity);
		// Drops the id from the stored list and from RebootReciever's saved copy before the
		// service cancels the alarm.
		RemoveNotificationId(context,id);
		context.startService(intent);
	}

	/**
	 * No id is sent, so NotificationCreator reads 0 and only its repeating-cancel branch runs.
	 * That branch targets request code 0.
	 */
	public static void CancelRepeatingNotification(Context context) {
		Class<?> myActivity=null;
		if (UnityPlayer.currentActivity != null)
			myActivity = UnityPlayer.currentActivity.getClass();
		else
		{
			try {
				myActivity = Class.forName(context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE).getString(MAIN_ACTIVITY_CLASS_NAME, "com.unity3d.player.UnityPlayerNativeActivity"));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}
		String mainActivity = myActivity.getName();

		Intent intent = new Intent(context, NotificationCreator.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("isCancel", true);
		intent.putExtra("isRepeating", true);
		intent.putExtra("mainActivity", mainActivity);
		context.startService(intent);
	}

	public static void CancelAllNotifications(Context context) {
		// Visible notifications are cleared first. Each stored id is then cancelled one at a time,
		// and each call rewrites the list; the final write empties it either way.
		HideAllNotifications(context);
		int[] ids = getStoredScheduledNotificationIds(context);
		for(int id: ids){
			CancelNotification(context, id);
		}
		SharedPreferences prefs = context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(NOTIFICATION_IDS, "");
		editor.commit();
	}
	
	public static void HideNotification(Context context, int Id)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(Id);
	}
	
	public static void HideAllNotifications(Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();	
	}
	
	public static String GetAllNotificationIds(Context context){
	    return getStoredScheduledNotificationIdsString(context);
	}
	
	/**
     * Pushes the notification ID associated with a scheduled/delivered
     * notification onto the saved list of notification IDs.
     * 
     * @param notificationId
     *            notification ID to push
     */
    static void PushNewNotificationId(Context context, int notificationId) {
        int[] ids = getStoredScheduledNotificationIds(context);
        // Duplicate check: if the id is already stored, it returns without writing.
        for(int id : ids){
            if(id == notificationId)
                return;
        }
        String idList = getStoredScheduledNotificationIdsString(context);
        // Appends to the existing text: "3,7" plus 9 becomes "3,7,9", and an empty list becomes
        // "9".
        if (idList != null && !idList.isEmpty())
        	idList += ","+notificationId;
        else
        	idList = "" + notificationId;
        SharedPreferences prefs = context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_IDS, idList);
        editor.commit();
    }
    
    static void RemoveNotificationId(Context context, int notificationId) {
        int[] ids = getStoredScheduledNotificationIds(context);
        String idList = "";
        // Rebuilds the list without the given id: removing 7 from "3,7,9" gives "3,9". An id not
        // in the list rewrites it unchanged.
        for(int id : ids){
            if(id != notificationId){
            	if (idList != null && !idList.isEmpty())
            		idList += ","+id;
            	else
            		idList = "" + id;
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(NOTIFICATION_IDS, idList);
        editor.commit();
        RebootReciever.RemoveSavedNotification(context, notificationId);
    }
    
    private static String getStoredScheduledNotificationIdsString(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Manager.class.getName(), Context.MODE_PRIVATE);
        return prefs.getString(NOTIFICATION_IDS, "");
    }

    static int[] getStoredScheduledNotificationIds(Context context) {
        String list = getStoredScheduledNotificationIdsString(context);
        // An empty string yields an empty array. Any entry that is not an integer makes
        // Integer.parseInt throw NumberFormatException.
        if (list != null && !list.isEmpty()){
            String[] strArray =list.split(",");
            int[] intArray = new int[strArray.length];

            for (int i = 0; i < strArray.length; i++) {
                intArray[i] = Integer.parseInt(strArray[i]);
            }
            return intArray;
        } else {
            return new int[0];
        }
    }
}
