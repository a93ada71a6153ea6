/*
 * Checks how the app answers system broadcasts and the main activity's start by looking at the
 * notifier alarm: it may be scheduled, left alone or cancelled, depending on the priceUpdate
 * preference. It also checks how the rate menu entry picks a viewer, and that the reminder
 * broadcast cancels only its own alarm. Each test drives the app with real intents, then drains
 * the main looper so receivers and posted work finish. Only then does it inspect the shadow alarm
 * manager.
 */
package com.example.jcrocker.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow records every alarm set through the app's AlarmManager, so tests read the
     * schedule without waiting for anything to fire.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Receivers run on the main looper, which Robolectric keeps paused, so idling it after sending
     * lets the receiver finish before the caller asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootAndPackageReplacedSetTheAlarmAgainOrCancelIt() {
        // Boot alone, with the preference at its default, is enough to schedule the alarm.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger time must lie 11000000 ms past the current elapsed-realtime clock, give or
        // take 1000 ms.
        assertEquals(11000000, alarm.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        assertEquals("com.example.alarm.notifier", shadowOf(alarm.operation).getSavedIntent().getAction());

        // With priceUpdate off, a package replace must cancel the alarm set at boot, not merely
        // skip scheduling a new one.
        PriceUpdateTest.pref("priceUpdate", false);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PriceUpdateTest.pref("priceUpdate", true);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        // Exactly one alarm after switching back on: rescheduling on replace leaves no duplicate.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void firstStartSetsTheAlarmUnlessOneIsPendingOrUpdatesAreOff() {
        PriceUpdateTest.pref("priceUpdate", false);
        // A start with updates off must schedule nothing.
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PriceUpdateTest.pref("priceUpdate", true);
        // Clears the notifier PendingIntent so the next start finds no pending alarm and has to
        // set one.
        PendingIntent.getBroadcast(app, 0, new Intent("com.example.alarm.notifier"), PendingIntent.FLAG_NO_CREATE).cancel();
        Robolectric.setupActivity(MainActivity.class);
        long first = alarms.peekNextScheduledAlarm().triggerAtTime;
        assertEquals(11000000, first - SystemClock.elapsedRealtime(), 1000);
        // Moves the clock on an hour, so an alarm set again now would get a later trigger time
        // than first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The unchanged trigger time shows the later start left the pending alarm alone instead of
        // setting it again.
        assertEquals(first, alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    /**
     * Registers an activity that answers ACTION_VIEW for one URI scheme, so the package manager
     * can resolve such intents; the component is named after the scheme so each call adds a
     * distinct viewer.
     */
    private void addViewer(String scheme) {
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void rateOpensTheStorePageOrElseTheWebPage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded, so the rate action must pick a link some viewer can open.
        shadowOf(app).checkActivities(true);
        addViewer("http");

        // Only an http viewer exists, so the web page link is chosen.
        shadowOf(activity).clickMenuItem(R.string.rate);
        assertEquals("http://play.google.com/store/apps/details?id=com.example.jcrocker.myapplication",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Once a market viewer exists, the same entry opens the store link instead.
        addViewer("market");
        shadowOf(activity).clickMenuItem(R.string.rate);
        assertEquals("market://details?id=com.example.jcrocker.myapplication",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void reminderBroadcastCancelsOnlyTheReminderAlarm() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Two alarms with different request codes and actions: the reminder one must go and the
        // notifier one must stay.
        manager.set(AlarmManager.RTC, 1000, PendingIntent.getBroadcast(app, 1, new Intent("com.example.rateapp.reminder"), PendingIntent.FLAG_UPDATE_CURRENT));
        manager.set(AlarmManager.RTC, 2000, PendingIntent.getBroadcast(app, 0, new Intent("com.example.alarm.notifier"), PendingIntent.FLAG_UPDATE_CURRENT));

        broadcast("com.example.rateapp.reminder");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("com.example.alarm.notifier", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }
}
