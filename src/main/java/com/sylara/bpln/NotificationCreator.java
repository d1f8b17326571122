/*
 * An IntentService that turns Manager's requests into AlarmManager alarms. onHandleIntent reads
 * isCancel, isRepeating and id, then either cancels or schedules a one-shot or repeating alarm.
 * Each alarm's PendingIntent broadcasts to NotificationReceiver with the display extras. The
 * notification id is used as the request code. Scheduling the same id again therefore updates the
 * existing PendingIntent's extras, and cancelling by id finds that same PendingIntent.
 */
package com.sylara.bpln;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class NotificationCreator extends IntentService {
	/**
	 * AlarmManager cached across intents and fetched lazily.
	 */
	AlarmManager manager = null;

	public NotificationCreator() {
		super("NotificationCreator");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (manager==null)		{
			manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		}

		// Assumes the intent carries extras. Missing booleans read as false and a missing id reads
		// as 0.
		boolean isCancel = intent.getExtras().getBoolean("isCancel");
		boolean isRepeat = intent.getExtras().getBoolean("isRepeating");
		int id = intent.getExtras().getInt("id",0);

		if (isCancel) {
			if (isRepeat) {
				cancelNotificationRepeating();
			}
			// Only positive ids are cancelled individually. A cancel request carrying both flags
			// runs both branches.
			if (id >0) {
				cancelNotification(id);
			}
		} else {
			String title = intent.getExtras().getString("title");
			String message = intent.getExtras().getString("message");

			String mainActivity = intent.getExtras().getString("mainActivity");
			long delay = intent.getExtras().getLong("delay");
			boolean isSound = intent.getExtras().getBoolean("isSound",false);
			String sound = intent.getExtras().getString("soundName");
			boolean isVibrate = intent.getExtras().getBoolean("isVibrate",false);
			boolean isLaunchData = intent.getExtras().getBoolean("isLaunchData",false);
			String launchData = intent.getExtras().getString("launchData");
			
			// The interval is read only for repeating requests and stays 0 otherwise.
			long repeat = 0;
			if (isRepeat)
				repeat = intent.getExtras().getLong("repeat");
          
			if (isRepeat) {
				pushRepeatNotification(id, title, message, delay, repeat,mainActivity, isSound, sound, isVibrate, isLaunchData, launchData);
			} else {
				pushNotification(id, title, message, delay, mainActivity , isSound, sound, isVibrate, isLaunchData, launchData);
			}
		}
	}
	
	public void pushNotification(int id, String title, String message,
			long delay, String mainActivity, boolean isSound, String sound, boolean isVibrate, boolean isLaunchData, String launchData) {

		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("mainActivity", mainActivity);
		intent.putExtra("isSound", isSound);
		intent.putExtra("soundName",sound);
		intent.putExtra("isVibrate",isVibrate);
		intent.putExtra("isLaunchData",isLaunchData);
		intent.putExtra("launchData",launchData);
		
		// PendingIntent matching ignores extras, so the request code id distinguishes
		// notifications. FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with
		// the same id.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// delay is in seconds: delay 30 fires 30000 ms from now. RTC_WAKEUP wakes the device when
		// it fires.
		manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * delay), pendingIntent);
	}

	public void pushRepeatNotification(int id, String title, String message,long delay, long repeatDelay, String mainActivity, boolean isSound, String sound, boolean isVibrate, boolean isLaunchData, String launchData) {

		Intent intent = new Intent(this, NotificationReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("mainActivity", mainActivity);
		intent.putExtra("isSound", isSound);
		intent.putExtra("soundName",sound);
		intent.putExtra("isVibrate",isVibrate);
		intent.putExtra("isLaunchData",isLaunchData);
		intent.putExtra("launchData",launchData);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
				id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The interval is converted from seconds as well: 3600 repeats every 3600000 ms.
		manager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * delay), repeatDelay*1000, pendingIntent);
	}

	public void cancelNotification(int id) {
		try {
			Intent intent = new Intent(this, NotificationReceiver.class);
			// A bare intent to the same receiver, with the same request code, matches the
			// scheduled PendingIntent. sender.cancel then invalidates the PendingIntent itself.
			PendingIntent sender = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (sender != null) {
				if (manager==null)	manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				if (manager != null) {
					manager.cancel(sender);
					sender.cancel();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void cancelNotificationRepeating() {
		try {
			Intent intent = new Intent(this, NotificationReceiver.class);
			// Request code 0 with no flags, so this matches only a PendingIntent created with id
			// 0.
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

			if (sender != null) {
				if (manager==null)	manager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				if (manager != null) {
					manager.cancel(sender);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
