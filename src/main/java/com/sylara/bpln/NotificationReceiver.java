/*
 * A BroadcastReceiver fired by NotificationCreator's alarms that builds and posts a notification
 * from the intent extras. Tapping the notification opens the activity class named in mainActivity.
 * When isLaunchData is set, it carries launchData under BPLN_LAUNCHER, the extra LaunchReceiver
 * forwards to Unity. After posting, the id is removed from Manager's stored list. If the class
 * name cannot be loaded, nothing is posted.
 */
package com.sylara.bpln;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
	NotificationManager nm;
	private String unityClass;
	private static final String NOTIFICATION_PROFILE = "notification_profile";


	@Override
	public void onReceive(Context context, Intent intent) {
		nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		unityClass = intent.getStringExtra("mainActivity");
		String message = intent.getStringExtra("message");
		String title = intent.getStringExtra("title");
		boolean useSound = intent.getBooleanExtra("isSound", false);
		String soundName = intent.getStringExtra("soundName");
		boolean useVibration = intent.getBooleanExtra("isVibrate", false);
		// The id defaults to 1 here, unlike the 0 default in NotificationCreator.
		int id = intent.getIntExtra("id", 1);
		boolean isLaunchData = intent.getExtras().getBoolean("isLaunchData",false);
		String launchData = intent.getExtras().getString("launchData");
		
		Class<?> myActivity;
		try {
			myActivity = Class.forName(unityClass);
			Intent notificationIntent = new Intent(context, myActivity);
            if(isLaunchData)
                notificationIntent.putExtra("BPLN_LAUNCHER",launchData);
			// Request code id keeps each notification's tap intent separate, and
			// FLAG_UPDATE_CURRENT refreshes its launch extra.
			PendingIntent contentIntent = PendingIntent.getActivity(context,
					id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Resources res = context.getResources();
			int icon = 0; 
			Bundle extras = intent.getExtras();
			
			// Small icon lookup order: "<profile>_android5plus" on Lollipop and later, then
			// "<profile>", then app_icon. getIdentifier returns 0 when a drawable is absent, which
			// moves the lookup to the next name.
			String Profile = null;
			if( extras.containsKey(NOTIFICATION_PROFILE)) {
				Profile = extras.getString(NOTIFICATION_PROFILE);	
			}
			if (Profile != null && !Profile.isEmpty())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					icon = res.getIdentifier(Profile+"_android5plus" ,"drawable", context.getPackageName());
				}
				
				if(icon == 0)
					icon = res.getIdentifier(Profile ,"drawable", context.getPackageName());
			}
			
			if (icon == 0)
				icon = res.getIdentifier("app_icon" ,"drawable", context.getPackageName());

			// A large icon is looked up only when a profile is given, as "<profile>_large"; 0
			// means none is set.
			int iconLarge = 0; 

			if (Profile != null && !Profile.isEmpty())
				iconLarge = res.getIdentifier(Profile+"_large" ,"drawable", context.getPackageName());
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setAutoCancel(true);
			builder.setContentTitle(title);
			builder.setContentText(message);
			builder.setContentIntent(contentIntent);
			builder.setSmallIcon(icon);
			if(iconLarge != 0)
				builder.setLargeIcon(BitmapFactory.decodeResource(res, iconLarge));
// ................................... sound .................................
			if(useSound && soundName != null) {
				int idRaw = context.getResources().getIdentifier(soundName , "raw", context.getPackageName());
				builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + idRaw));
			} else if ( useSound ){
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), AudioManager.STREAM_NOTIFICATION);
			}
// .................................. vibrate ................................
			if (useVibration){
				// The pattern waits 1000 ms and then vibrates for 1000 ms.
				builder.setVibrate(new long[]{1000, 1000});
			}
// .................................... light .................................
			builder.setLights(Color.GREEN,3000, 3000);
			
			// Posting with an id already shown replaces that notification instead of adding
			// another.
			nm.notify(id, builder.build());
			RemoveNotificationId(context,id);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Passes the application context to Manager's preference-based id list.
	 */
	static void RemoveNotificationId(Context context, int notificationId) {
		Manager.RemoveNotificationId(context.getApplicationContext(), notificationId);
	}

}
