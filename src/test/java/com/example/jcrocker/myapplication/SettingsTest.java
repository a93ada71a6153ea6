/*
 * Drives the settings screens opened from the main activity's menu, tapping preferences as a user
 * would. It checks the effect on the tracklist, view pager, toolbar buttons, notification
 * preferences, item limit and price update alarm. Before each test, openSettings builds the main
 * activity, taps the settings entry and builds the preferences activity from the intent
 * Robolectric recorded. Helpers find a preference's row by key, click it and confirm the latest
 * alert dialog. Each action idles the main looper so listeners and posted work finish before the
 * assertions run.
 */
package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.example.jcrocker.myapplication.TrackItemTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screens, opened from MainActivity's options menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest {

    private MainActivity main;
    /**
     * Kept as a controller so a test can drive the settings activity's lifecycle, such as pause
     * and resume, not only read it.
     */
    private ActivityController<? extends Activity> screen;
    private Activity settings;

    @Before
    public void openSettings() {
        main = Robolectric.setupActivity(MainActivity.class);
        idle();
        shadowOf(main).clickMenuItem(R.string.settings);
        screen = started(main, MyPreferencesActivity.class);
        settings = screen.get();
    }

    /**
     * Robolectric records started intents rather than launching them. This checks the next one
     * targets the expected class, then builds and sets up a real activity from that same intent so
     * whatever the caller put in it arrives.
     */
    private static ActivityController<? extends Activity> started(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** The preference with this key in the screen's list. */
    private static int index(ListView list, String key) {
        // Searches the adapter's items for a Preference whose key matches; a missing key throws an
        // AssertionError naming it, so the test fails at once rather than clicking row -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) return i;
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the preference with this key in the screen's list, as a user would. */
    private static void click(Activity screen, String key) {
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        int i = index(list, key);
        // A null view still reaches the list's item click listener, which is how the preference
        // screen dispatches a preference click.
        list.performItemClick(null, i, i);
        idle();
    }

    private Preference pref(String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        return (Preference) list.getAdapter().getItem(index(list, key));
    }

    /**
     * Presses the positive button of the most recently shown alert dialog, idles, and returns that
     * dialog so a caller can inspect it afterwards.
     */
    private static AlertDialog yes() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void settingsChangeTheApp() {
        // Inserts one item straight into the Resource table, 19 values in column order, so the
        // tracklist has a row to check.
        new DBHelper(main).getWritableDatabase().execSQL("INSERT INTO Resource Values ('B0EXMUG001','Mug',"
                + "'1299','USD','1499','N/A','N/A','','','N/A','N/A','webservices.amazon.com','1','','','',"
                + "'N/A','N/A','N/A')");
        // Turning previousprice off hides the previous price in a freshly built tracklist row.
        click(settings, "previousprice");
        View row = TwoFragment.adapter.getView(0, null, null);
        assertEquals(View.GONE, row.findViewById(R.id.previousprice).getVisibility());

        // clearTracklist first asks for confirmation; only after yes is the list emptied, the
        // empty text shown and the finished toast given.
        click(settings, "clearTracklist");
        yes();
        assertEquals(0, TwoFragment.adapter.getCount());
        assertEquals(View.VISIBLE, TwoFragment.emptyText.getVisibility());
        assertEquals(main.getString(R.string.clear_tracklist_finished), ShadowToast.getTextOfLatestToast());

        click(settings, "swipe");
        // The view pager's private masterEnabled field is read by reflection; false means swiping
        // between tabs is off.
        assertFalse((Boolean) ReflectionHelpers.getField(MainActivity.viewPager, "masterEnabled"));

        // The toolbar preference toggles, so a second click brings the buttons back.
        click(settings, "toolbar");
        assertEquals(View.GONE, OneFragment.button.getVisibility());
        assertEquals(View.GONE, ThreeFragment.button3.getVisibility());
        click(settings, "toolbar");
        assertEquals(View.VISIBLE, OneFragment.button.getVisibility());

        // Switching notifications off disables the dependent sound and led preferences; switching
        // it on again enables vibration.
        click(settings, "notifications");
        assertFalse(pref("sound").isEnabled());
        assertFalse(pref("led").isEnabled());
        click(settings, "notifications");
        assertTrue(pref("vibration").isEnabled());
    }

    @Test
    public void passwordPromptOnTheTwentyFirstToggleInOneVisit() {
        // Pausing and resuming starts a new visit; the 10 toggles made in the first visit don't
        // count towards the second visit's 20, as no prompt has appeared yet.
        screen.pause().resume();
        for (int i = 0; i < 10; i++) {
            click(settings, "notifications");
        }
        screen.pause().resume();
        for (int i = 0; i < 20; i++) {
            click(settings, "notifications");
        }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // The 21st toggle in one visit opens the password prompt.
        click(settings, "notifications");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        ((EditText) shadowOf(prompt).getView()).setText("wrong");
        // A wrong password leaves the item limit at 10.
        yes();
        assertEquals(10, new DBHelper(main).getItemLimit());

        // The prompt comes back on the next toggle; the accepted password raises the limit to 20
        // and a toast reports the change.
        click(settings, "notifications");
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("giveMe20ItemsPlease");
        yes();
        assertEquals(20, new DBHelper(main).getItemLimit());
        assertEquals("Item limit increased from 10 to 20", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void advancedSettingsSetOrCancelThePriceUpdateAlarm() {
        // Advanced options sit behind a confirmation dialog; yes makes the settings screen start
        // the advanced activity.
        click(settings, "advancedOptions");
        yes();
        Activity advanced = started(settings, MyAdvancedPreferencesActivity.class).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) advanced.getSystemService(Context.ALARM_SERVICE));

        // The first click's toast is the disclaimer; the second gives the enabled message and
        // schedules the notifier alarm; a third leaves no alarm scheduled.
        click(advanced, "priceUpdate");
        assertEquals(advanced.getString(R.string.automatic_price_tracking_enabled_disclaimer),
                ShadowToast.getTextOfLatestToast());
        click(advanced, "priceUpdate");
        assertEquals(advanced.getString(R.string.automatic_price_tracking_enabled), ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.alarm.notifier",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        click(advanced, "priceUpdate");
        assertEquals(0, alarms.getScheduledAlarms().size());

        // The wifi preference gives its own enabled toast.
        click(advanced, "wifi");
        assertEquals(advanced.getString(R.string.wifi_price_tracking_enabled), ShadowToast.getTextOfLatestToast());
    }
}
