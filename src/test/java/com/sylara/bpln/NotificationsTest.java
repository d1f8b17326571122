/*
 * Tests Manager's notification scheduling end to end under Robolectric. push calls
 * Manager.PushNotification, and runServices then plays Android's part by feeding each recorded
 * service intent to NotificationCreator.onHandleIntent, which is where alarms get set or removed.
 * fire triggers the alarm whose PendingIntent request code equals a notification id and returns
 * what NotificationManager then holds under that id. The tests check the alarm's type, time and
 * interval, and the posted notification and its tap intent. They also check the id list from
 * GetAllNotificationIds, the copies kept in RebootReciever's shared preferences, and the messages
 * the UnityPlayer stub logs under "Unity".
 */
package com.sylara.bpln;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

	Application app;
	UnityPlayerActivity game;
	ShadowAlarmManager alarms;

	@Before
	public void startGame() {
		app = RuntimeEnvironment.getApplication();
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Its shadow lists, peeks at and fires the alarms that NotificationCreator sets.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** Android's part: each intent that startService recorded reaches NotificationCreator. */
	void runServices() {
		Intent intent;
		// Drains the queue until it is empty, so a service that starts another one is handled in
		// the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(NotificationCreator.class, intent).create().get().onHandleIntent(intent);
	}

	void push(int id, long delay, long repeat, boolean isSound, String soundName, String launchData) {
		// A null launchData also passes false for the flag before it, so the tap intent then
		// carries no launch data.
		Manager.PushNotification(game, id, "Title " + id, "Text " + id, delay, repeat, isSound, soundName, true, launchData != null, launchData);
		runServices();
	}

	/** Fires the alarm of the notification with this id and returns what was posted. */
	Notification fire(int id) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (shadowOf(alarm.operation).getRequestCode() == id)
				alarms.fireAlarm(alarm);
		// Runs the broadcast the alarm sent, which posts the notification.
		shadowOf(Looper.getMainLooper()).idle();
		// Null when nothing was posted under this id.
		return shadowOf(notifications()).getNotification(id);
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	String lastMessageToGame() {
		ShadowLog.LogItem last = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			last = item;
		// Null when no message has reached the game.
		return last == null ? null : last.msg;
	}

	@Test
	public void oneTimeNotificationIsPostedWhenItsAlarmFires() {
		long now = System.currentTimeMillis();
		push(3, 60, 0, false, null, "level=4");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The delay is in seconds: 60 gives now + 60000 ms, with 1000 ms allowed for the time the
		// call takes.
		assertEquals(now + 60000, alarm.triggerAtTime, 1000);
		// A repeat of 0 gives interval 0, a one-time alarm.
		assertEquals(0, alarm.interval);

		Notification notification = fire(3);
		assertEquals("Title 3", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text 3", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), notification.icon);
		assertNotEquals(0, notification.icon);
		assertArrayEquals(new long[]{1000, 1000}, notification.vibrate);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("level=4", tap.getStringExtra("BPLN_LAUNCHER"));
		// Once a one-time notification has fired, its id leaves the list, which is then the empty
		// string.
		assertEquals("", Manager.GetAllNotificationIds(game));
	}

	@Test
	public void repeatingNotificationSetsARepeatingAlarm() {
		long now = System.currentTimeMillis();
		push(7, 10, 3600, false, null, null);
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(now + 10000, alarm.triggerAtTime, 1000);
		// A repeat of 3600 seconds becomes 3600000 ms.
		assertEquals(3600000, alarm.interval);
		assertNotNull(fire(7));
		// Hiding removes only the shown notification, not the alarm, so firing again posts it
		// again.
		Manager.HideNotification(game, 7);
		assertNotNull(fire(7));
	}

	@Test
	public void scheduledIdsAreListedOnceEach() {
		push(3, 60, 0, false, null, null);
		push(7, 60, 0, false, null, null);
		push(12, 60, 0, false, null, null);
		// Pushing id 7 a second time leaves one 7 in the list.
		push(7, 90, 0, false, null, null);
		assertEquals("3,7,12", Manager.GetAllNotificationIds(game));
	}

	@Test
	public void cancellingOneRemovesItsAlarmIdAndRebootCopy() {
		push(3, 60, 0, false, null, null);
		push(7, 60, 0, false, null, null);
		push(12, 60, 0, false, null, null);
		Manager.CancelNotification(game, 7);
		// Cancelling also goes through NotificationCreator, so the alarm is only removed once the
		// services run.
		runServices();
		assertEquals("3,12", Manager.GetAllNotificationIds(game));
		assertEquals(2, alarms.getScheduledAlarms().size());
		// No alarm with request code 7 is left, so nothing is posted.
		assertNull(fire(7));
		// Each scheduled notification is kept under this prefix plus its id, so that a reboot can
		// restore it.
		assertFalse(app.getSharedPreferences(RebootReciever.class.getName(), 0).contains("STORED_NOTIFICATION_PREFIX_7"));
	}

	@Test
	public void cancellingTheRepeatingNotificationRemovesItsAlarm() {
		push(0, 10, 3600, false, null, null);
		// The repeating notification is pushed under id 0, and CancelRepeatingNotification, which
		// takes no id, must leave no alarm.
		Manager.CancelRepeatingNotification(game);
		runServices();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void cancellingAllRemovesEveryAlarmIdAndShownNotification() {
		push(3, 60, 0, false, null, null);
		// Fired so that one notification is already shown when everything is cancelled.
		fire(3);
		push(7, 60, 0, false, null, null);
		push(12, 60, 3600, false, null, null);
		Manager.CancelAllNotifications(game);
		runServices();
		assertNull(alarms.peekNextScheduledAlarm());
		assertEquals("", Manager.GetAllNotificationIds(game));
		// Shown notifications are cleared as well as the alarms and the id list.
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void hidingRemovesShownNotifications() {
		push(3, 60, 0, false, null, null);
		push(7, 60, 0, false, null, null);
		fire(3);
		fire(7);
		Manager.HideNotification(game, 3);
		assertNull(shadowOf(notifications()).getNotification(3));
		assertNotNull(shadowOf(notifications()).getNotification(7));
		Manager.HideAllNotifications(game);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void rebootRestoresStoredNotificationsForTheTimeLeft() throws InterruptedException {
		// Taken before the push, so it is the time the alarm was first due.
		long fireTime = System.currentTimeMillis() + 60000;
		push(3, 60, 0, false, null, "level=4");
		// A reboot drops every alarm and PendingIntent, and no activity runs.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
			// Cancelling the PendingIntent itself too means the restore cannot reuse the old one.
			alarm.operation.cancel();
		}
		// With no current activity, Manager has to fall back to UnityPlayerNativeActivity for the
		// tap target.
		UnityPlayer.currentActivity = null;
		// Lets time pass, so a restore that restarted the full delay would be due about 1500 ms
		// late.
		Thread.sleep(1500);

		// Sending the broadcast only queues it; idling the looper delivers it, and runServices
		// carries out what the receiver started.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		// Stored again, so that a second reboot restores it too.
		assertTrue(app.getSharedPreferences(RebootReciever.class.getName(), 0).contains("STORED_NOTIFICATION_PREFIX_3"));
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The window runs from 1100 ms before the first due time to 100 ms after it: time left
		// passes, a restarted 60 s delay (about fireTime + 1500) fails.
		assertEquals(fireTime - 500, alarm.triggerAtTime, 600);
		// Names the fallback activity that is used while no activity runs.
		assertEquals("com.unity3d.player.UnityPlayerNativeActivity", shadowOf(alarm.operation).getSavedIntent().getStringExtra("mainActivity"));
		assertEquals("level=4", shadowOf(fire(3).contentIntent).getSavedIntent().getStringExtra("BPLN_LAUNCHER"));
	}

	@Test
	public void launchDataOfTheTappedNotificationReachesTheGame() {
		// Each new notification for an id carries its own launch data, not an earlier one's.
		push(3, 60, 0, false, null, "level=1");
		fire(3);
		push(3, 60, 0, false, null, "level=2");
		push(3, 60, 0, false, null, "level=4");
		Intent tap = shadowOf(fire(3).contentIntent).getSavedIntent();
		// Starts the game from the tap intent, as tapping the notification would, so that
		// getLauncherData can read the intent's extra.
		Robolectric.buildActivity(UnityPlayerActivity.class, tap).setup();
		// Sends the launch data to the game, which the stub logs.
		LaunchReceiver.getLauncherData();
		assertEquals("BPLNEventListener.OnLaunchApplication(level=4)", lastMessageToGame());
	}

	@Test
	public void withoutLaunchDataTheTapIntentHasNoExtrasAndNothingIsSent() {
		push(3, 60, 0, false, null, null);
		Intent tap = shadowOf(fire(3).contentIntent).getSavedIntent();
		// Without launch data the intent has no extras bundle at all, not an empty one.
		assertNull(tap.getExtras());
		Robolectric.buildActivity(UnityPlayerActivity.class, tap).setup();
		LaunchReceiver.getLauncherData();
		// Nothing was sent, so no message was logged.
		assertNull(lastMessageToGame());
	}

	@Test
	public void soundIsARawResourceByNameTheDefaultOrNone() {
		push(3, 60, 0, true, "chime", null);
		push(7, 60, 0, true, null, null);
		push(12, 60, 0, false, null, null);
		// A named sound becomes a raw-resource URI under the app's package.
		assertTrue(fire(3).sound.toString().startsWith("android.resource://com.sylara.bpln/"));
		// Sound on with no name uses the system default notification sound.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, fire(7).sound);
		// Sound off leaves no sound at all.
		assertNull(fire(12).sound);
	}
}
