/*
 * On boot or after the app is replaced, schedules one wake-up alarm about three hours ahead that
 * broadcasts "com.example.alarm.notifier", picking the alarm call by SDK level. When the
 * "priceUpdate" preference is off, it cancels that alarm instead.
 */
package com.example.jcrocker.myapplication;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Automatically set our alarm schedule when the device restarts.
 */
public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Set the alarm here.
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")|| intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")){
            // 11,000,000 ms is about 183 minutes.
            long repeatMillis = 11000000L;
            // Defaults to true, so an unset preference schedules the alarm.
            boolean priceUpdate= PreferenceManager.getDefaultSharedPreferences(context).getBoolean("priceUpdate",true);
            // Broadcast that triggers the price update when the alarm fires
            Intent alarmintent = new Intent("com.example.alarm.notifier");
            // Request code 0 with this same action identifies one PendingIntent, so a later cancel
            // or reschedule with these values acts on the same alarm.
            PendingIntent pintent = PendingIntent.getBroadcast(context, 0, alarmintent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


            int currentapiVersion = Build.VERSION.SDK_INT;
            // Before KitKat, set is exact. From KitKat, set may be batched, so setExact is used.
            // From Marshmallow, setExactAndAllowWhileIdle also fires in Doze.
            // ELAPSED_REALTIME_WAKEUP counts time since boot and wakes the device.
            if(currentapiVersion<Build.VERSION_CODES.KITKAT && priceUpdate){
                alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + repeatMillis, pintent);
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && currentapiVersion<Build.VERSION_CODES.M && priceUpdate){
                alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + repeatMillis, pintent);
            }else if(currentapiVersion>= Build.VERSION_CODES.M && priceUpdate){

                alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + repeatMillis, pintent);

            }else{
                // Stop timer
                alarms.cancel(pintent);
            }

                 }
    }

}
