/*
 * Cancels the scheduled rate-app reminder alarm whenever any broadcast arrives. It also offers
 * rateApp, which opens this app's store listing through MainActivity's static context.
 */
package com.example.jcrocker.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public class RateAppReceiver extends BroadcastReceiver {

	int mNotificationId = 9999;

	private Intent rateIntentForUrl (String url) {
		Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (String.format ("%s?id=%s", url, MainActivity.context.getPackageName())));
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		// Lollipop and later add FLAG_ACTIVITY_NEW_DOCUMENT; older releases get
		// FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}
		intent.addFlags (flags);
		return (intent);
	}

	@Override
	public void onReceive (Context context, Intent intent) {
		Intent startIntent = new Intent ("com.example.rateapp.reminder");
		// Rebuilds the reminder broadcast with request code 1 for AlarmManager.cancel to match
		// against; cancelling the PendingIntent as well stops it from being sent later.
		PendingIntent reminderIntent = PendingIntent.getBroadcast (context, 1, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager manager = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
		manager.cancel (reminderIntent);
		reminderIntent.cancel();
	}

	public void rateApp() {
		// Try the Play Store app first, fall back to the web page
		try {
			Intent rateIntent = rateIntentForUrl ("market://details");
			MainActivity.context.startActivity (rateIntent);
		} catch (ActivityNotFoundException e) {
			Intent rateIntent = rateIntentForUrl ("http://play.google.com/store/apps/details");
			MainActivity.context.startActivity (rateIntent);
		}
	}
}
