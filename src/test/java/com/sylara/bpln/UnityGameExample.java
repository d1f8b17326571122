/*
 * Drives the notification, dialog and location plugins in one run, the way a game would call them,
 * and prints what happens. Setting ShadowLog.stream to standard output makes every message the
 * UnityPlayer stub logs appear beside the println lines. runServices both delivers queued service
 * intents and prints the alarms that remain, so each call shows the schedule at that point. The
 * steps build on one another: the alarms fired, cancelled and restored are the ones pushed
 * earlier. The run also simulates a reboot with no activity before it finishes with the dialogs
 * and the local location server.
 */
package com.sylara.bpln;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ipapi.IpApiServer;
import com.sun.net.httpserver.HttpServer;
import com.sylara.androidplugins.GetUserLocationInfo;
import com.sylara.androidplugins.Messages;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

/**
 * The start: does a game's part, as its C# scripts would, under Robolectric, and prints what
 * happened. It asserts nothing. Run it with: mvn -B test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	Application app = RuntimeEnvironment.getApplication();
	AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
	ShadowAlarmManager alarms = shadowOf(alarmManager);

	/** Android's part: each intent that startService recorded reaches NotificationCreator. */
	void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			Robolectric.buildService(NotificationCreator.class, intent).create().get().onHandleIntent(intent);
		// Prints every remaining alarm with its request code, due time and interval, once the
		// intents have been handled.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			System.out.println("alarm: request code " + shadowOf(alarm.operation).getRequestCode() + " at " + new Date(alarm.triggerAtTime) + ", every " + alarm.interval + " ms");
	}

	@Test
	public void playAsAGame() throws Exception {
		// Set before the activity starts, so that every message logged from then on is printed.
		ShadowLog.stream = System.out;
		UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		System.out.println("UnityPlayer.currentActivity: " + UnityPlayer.currentActivity);

		// Id 3 is due after 5 seconds and carries launch data; id 7 is due after 60 seconds and
		// repeats every 3600 seconds.
		Manager.PushNotification(game, 3, "Daily reward", "Your chest is ready", 5, 0, true, null, true, true, "chest=gold");
		Manager.PushNotification(game, 7, "Energy", "Energy is full", 60, 3600, false, null, false, false, null);
		// Printed before runServices, while the scheduling intents are still waiting to be
		// handled.
		System.out.println("GetAllNotificationIds: " + Manager.GetAllNotificationIds(game));
		runServices();

		// The notification read afterwards is id 3, the one due after 5 seconds rather than 60.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification posted = shadowOf(notifications).getNotification(3);
		System.out.println("posted: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT));
		System.out.println("GetAllNotificationIds: " + Manager.GetAllNotificationIds(game));

		// Opens the game from the tap intent, so that getLauncherData sends id 3's launch data to
		// the game.
		Robolectric.buildActivity(UnityPlayerActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
		LaunchReceiver.getLauncherData();

		Manager.PushNotification(game, 12, "Friends", "A friend sent a gift", 300, 0, false, null, false, false, null);
		Manager.CancelNotification(game, 7);
		// Carries out both the scheduling of id 12 and the cancelling of id 7.
		runServices();
		Manager.HideAllNotifications(game);
		System.out.println("GetAllNotificationIds: " + Manager.GetAllNotificationIds(game) + ", shown: " + shadowOf(notifications).size());

		System.out.println("reboot");
		// A simulated reboot: alarms are dropped and no activity runs, so the boot broadcast has
		// to restore the stored notifications.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms())
			alarmManager.cancel(alarm.operation);
		UnityPlayer.currentActivity = null;
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		// Called with the application, since no activity is running after the reboot.
		Manager.CancelAllNotifications(app);
		runServices();
		System.out.println("GetAllNotificationIds after CancelAllNotifications: '" + Manager.GetAllNotificationIds(app) + "'");

		// The dialogs are built on this activity.
		Messages.instance().setContext(game);
		Messages.instance().showMessageBoxDialog("Quit?", "Leave the game?", "Yes", "No", "quit");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after each click makes its message print before the next dialog opens.
		shadowOf(Looper.getMainLooper()).idle();
		Messages.instance().showMessageBox("Progress saved.", "Game", "OK", "saved");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Messages.instance().showListMessageBox("Level", new String[]{"Easy", "Normal", "Hard"});
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		HttpServer server = IpApiServer.start();
		// Routes the plugin's HTTP request to the local server in place of ip-api.com.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		System.out.println("GetUserLocationInfo: " + new GetUserLocationInfo().execute().get());
		// Stopped so that its port and thread do not outlast the run.
		server.stop(0);
	}
}
