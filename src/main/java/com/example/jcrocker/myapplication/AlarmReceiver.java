package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receives the alarm broadcast and only starts SimpleWakefulService.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static Context context;

    Activity activity;
    SharedPreferences prefs;
    String tableName = DBHelper.tableName;
    int mNotificationId =1;
    boolean soundFlag = false;

    public AlarmReceiver() {
    }

    /**
     * The context is stored in the static field, so only the context from the most recent
     * broadcast is kept.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        // Hold a reference to the context
        this.context = context;
        // Start the service, keeping the device awake while it is launching.
        Intent i = new Intent(context, SimpleWakefulService.class);
        context.startService(i);
    }


}
