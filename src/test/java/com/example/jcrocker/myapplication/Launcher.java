package com.example.jcrocker.myapplication;

import static com.example.jcrocker.myapplication.TrackItemTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as the phone would, on a phone-sized screen, and prints what the
 * screen shows. With -Dwishlist=ID it first imports that wishlist through the menu.
 * Run: mvn -B -q test -Dtest=Launcher [-Dwishlist=ID -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT]
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        String wishlist = System.getProperty("wishlist");
        if (wishlist != null) {
            WishlistImportTest.importWishlist(activity, wishlist);
        }
        for (int i = 0; i < MainActivity.tabLayout.getTabCount(); i++) {
            System.out.println("Tab: " + MainActivity.tabLayout.getTabAt(i).getText()
                    + (MainActivity.tabLayout.getTabAt(i).isSelected() ? " (shown)" : ""));
        }
        System.out.println("Browsing: " + shadowOf(OneFragment.webview).getLastLoadedUrl());
        if (TwoFragment.emptyText.getVisibility() == View.VISIBLE) {
            System.out.println("Tracklist: " + TwoFragment.emptyText.getText());
        }
        for (int i = 0; i < TwoFragment.adapter.getCount(); i++) {
            View row = TwoFragment.adapter.getView(i, null, null);
            System.out.println("Tracklist row: " + text(row, R.id.title) + " | " + text(row, R.id.currentprice)
                    + " | " + text(row, R.id.endpoint));
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        System.out.println("Next price update: " + (alarm == null ? "none" : (alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 60000 + " min"));
        if (ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        }
    }
}
