/*
 * Shows the advanced preferences screen under a toolbar and reacts to two switches. priceUpdate
 * schedules or cancels a broadcast alarm and shows a toast; wifi only shows a toast. The activity
 * stores itself in the static mApp during onCreate. The nested fragment uses that reference as the
 * Context for toasts and the alarm, so it relies on the activity having been created first.
 */
package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

public class MyAdvancedPreferencesActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read by MyPreferenceFragment; it holds the most recently created
     * instance.
     */
    static Activity mApp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = this;

        setContentView(R.layout.pref);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1); // Attaching the layout to the toolbar object
        toolbar.setTitle("Release by Sample Builder");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // replace swaps out whatever fragment is already in the frame, so only this fragment is
        // shown there.
        getFragmentManager().beginTransaction().replace(R.id.framelayout,
                new MyPreferenceFragment()).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retval = true;
        // The hardware menu key opens the options menu directly; every other key keeps the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.openOptionsMenu();
        } else {
            retval = super.onKeyDown(keyCode, event);
        }
        return retval;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow acts the same as Back.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences
            .OnSharedPreferenceChangeListener{
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.advanced_preferences);
            // The listener is registered here and again in onResume and removed in onPause, so
            // changes are reported only while the screen is in the foreground.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
            setHasOptionsMenu(false);
        }

        @Override
        public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = super.onCreateView(inflater, container, savedInstanceState);
            if (v != null) {
                // Clears the list's default padding so the preference rows reach the edges of the
                // frame.
                ListView lv = (ListView)v.findViewById(android.R.id.list);
                lv.setPadding(0, 0, 0, 0);
            }
            return v;
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // PriceUpdate
            if(key.equals("priceUpdate")) {
                // The default true applies only when the key has been removed rather than written.
                boolean priceUpdate = sharedPreferences.getBoolean("priceUpdate", true);
                if(priceUpdate) {
                    Toast.makeText(MyAdvancedPreferencesActivity.mApp, getString(R.string.automatic_price_tracking_enabled), Toast.LENGTH_LONG).show();
                } else { // priceUpdate disabled
                    Toast.makeText(MyAdvancedPreferencesActivity.mApp, getString(R.string.automatic_price_tracking_enabled_disclaimer), Toast.LENGTH_LONG).show();
                }

                // schedule or cancel the price update alarm
                int SDK_INT = Build.VERSION.SDK_INT;
                // The same action, request code 0 and context rebuild a matching PendingIntent
                // each time. FLAG_UPDATE_CURRENT therefore reuses it, and cancel removes an alarm
                // set earlier.
                Intent alarmIntent = new Intent("com.example.alarm.notifier");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(MyAdvancedPreferencesActivity.mApp, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmMgr = (AlarmManager)MyAdvancedPreferencesActivity.mApp.getSystemService(ALARM_SERVICE);

                // Schedules one wakeup 11,000,000 ms (just over three hours) after now on the
                // elapsed clock. The call depends on the API level: set below KitKat, setExact
                // from KitKat up to M, and setExactAndAllowWhileIdle from M onward so the alarm
                // also fires in Doze. When priceUpdate is false, all three tests fail and the
                // alarm is cancelled.
                if (SDK_INT < Build.VERSION_CODES.KITKAT && priceUpdate)
                {
                    alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 11000000L, pendingIntent);
                }
                else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M && priceUpdate)
                {
                    alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 11000000L, pendingIntent);
                }
                else if (SDK_INT >= Build.VERSION_CODES.M && priceUpdate)
                {
                    alarmMgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 11000000L, pendingIntent);
                } else {
                    alarmMgr.cancel(pendingIntent);
                }
            } else if(key.equals("wifi")) {
                // For this key only a toast appears; no alarm or other state is changed.
                boolean wifi = sharedPreferences.getBoolean("wifi", false);
                if(wifi) {
                    Toast.makeText(MyAdvancedPreferencesActivity.mApp, getString(R.string.wifi_price_tracking_enabled), Toast.LENGTH_LONG).show();
                } else { // wifi setting disabled
                    Toast.makeText(MyAdvancedPreferencesActivity.mApp, getString(R.string.wifi_price_tracking_disabled), Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
