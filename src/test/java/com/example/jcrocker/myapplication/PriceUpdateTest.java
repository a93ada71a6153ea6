package com.example.jcrocker.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PriceUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TestService svc;

    @Before
    public void setUp() throws Exception {
        svc = new TestService();
        // the notification tasks fetch their image and post on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        svc.stop();
    }

    /** Adds a tracklist row as OneFragment does (the Resource table's 19 columns) with its history table. */
    static void addItem(String asin, String price, String target, String endpoint) {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.getWritableDatabase().execSQL("INSERT INTO Resource Values (?,?,?,?,?,?,'N/A','',?,'N/A','N/A',?,'1',?,'Brand','','N/A','N/A','N/A');",
                new Object[]{asin, "Item " + asin, price, endpoint.endsWith("uk") ? "GBP" : "USD", price, target,
                        "http://images.example/" + asin + ".jpg", endpoint, "http://www.amazon.com/dp/" + asin});
        db.createHistoryDatabase(Character.isDigit(asin.charAt(0)) ? "A" + asin : asin);
    }

    static String query(String sql, String... args) {
        Cursor c = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, args);
        return c.moveToFirst() ? c.getString(0) : null;
    }

    static String price(String asin) {
        return query("SELECT currentPrice FROM Resource WHERE asin=?", asin);
    }

    static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        (value instanceof Integer ? e.putInt(key, (Integer) value) : e.putBoolean(key, (Boolean) value)).commit();
    }

    /** Counts the "DB Change" broadcasts from here on: one per batch looked up. */
    static int[] countDbChanges() {
        final int[] count = {0};
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count[0]++;
            }
        }, new IntentFilter("DB Change"));
        return count;
    }

    /** Delivers pending broadcasts (AlarmReceiver), then runs the service they started as the system would. */
    private void runStartedUpdate() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no price update started", intent);
        } while (!new ComponentName(app, SimpleWakefulService.class).equals(intent.getComponent()));
        Robolectric.buildService(SimpleWakefulService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update() {
        app.sendBroadcast(new Intent("com.example.alarm.notifier"));
        runStartedUpdate();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static SwipeRefreshLayout.OnRefreshListener swipe(MainActivity activity) {
        return ReflectionHelpers.getField(activity.findViewById(R.id.swiperefresh), "mListener");
    }

    private int notifierBroadcasts() {
        int n = 0;
        for (Intent i : shadowOf(app).getBroadcastIntents()) n += "com.example.alarm.notifier".equals(i.getAction()) ? 1 : 0;
        return n;
    }

    @Test
    public void swipeRefreshFetchesNewPricesNotifiesAndShowsThem() throws Exception {
        addItem("B0EXLAMP01", "3499", "N/A", "webservices.amazon.com");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        svc.edit("<price>3499</price>", "<price>2999</price>");

        swipe(activity).onRefresh();
        runStartedUpdate();

        assertEquals("2999", price("B0EXLAMP01"));
        assertEquals("3499", query("SELECT previousPrice FROM Resource"));
        assertEquals("-500.0", query("SELECT priceDifference FROM Resource"));
        assertEquals("$29.99", query("SELECT price FROM B0EXLAMP01"));
        assertEquals("-$5.00", query("SELECT priceDifference FROM B0EXLAMP01"));
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Lower price detected", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.getLargeIcon());
        assertArrayEquals(new long[]{1000, 1000}, n.vibrate);
        assertEquals("$29.99", ((TextView) TwoFragment.adapter.getView(0, null, null).findViewById(R.id.currentprice)).getText().toString());
        assertEquals(11000000, alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime(), 1000);
    }

    @Test
    public void swipeSendsTheUpdateOnlyForANonEmptyListAndOnceInTenMinutes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        swipe(activity).onRefresh();
        assertEquals(0, notifierBroadcasts());

        addItem("B0EXLAMP01", "3499", "N/A", "webservices.amazon.com");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("DB Change"));
        shadowOf(Looper.getMainLooper()).idle();
        swipe(activity).onRefresh();
        swipe(activity).onRefresh();
        assertEquals(1, notifierBroadcasts());

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("priceSwipeUpdate", System.currentTimeMillis() - 600001).commit();
        swipe(activity).onRefresh();
        assertEquals(2, notifierBroadcasts());
    }

    @Test
    public void wifiOnlySkipsOffWifiAndTheNextAlarmIsSetOrCancelled() throws Exception {
        addItem("B0EXLAMP01", "3499", "N/A", "webservices.amazon.com");
        svc.edit("<price>3499</price>", "<price>2999</price>");
        pref("wifi", true);

        update();
        assertEquals("3499", price("B0EXLAMP01"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true));
        pref("priceUpdate", false);
        alarms().fireAlarm(alarm);
        runStartedUpdate();
        assertEquals("2999", price("B0EXLAMP01"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void historyKeepsTheNewestFiftyRowsOfChangesOnly() throws Exception {
        addItem("B0EXLAMP01", "3499", "N/A", "webservices.amazon.com");
        addItem("0EXBOOK001", "2000", "N/A", "webservices.amazon.com");
        addItem("B0EXMUG001", "1299", "N/A", "webservices.amazon.com");
        for (int i = 0; i < 50; i++) {
            new DBHelper(app).getWritableDatabase().execSQL("INSERT INTO B0EXMUG001 Values (?,'','','')", new Object[]{"old" + i});
        }
        svc.edit("<price>1299</price>", "<price>999</price>");

        update();
        assertEquals("50", query("SELECT count(*) FROM B0EXMUG001"));
        assertNull(query("SELECT price FROM B0EXMUG001 WHERE price='old0'"));
        assertEquals("old1", query("SELECT price FROM B0EXMUG001"));
        assertEquals("$9.99", query("SELECT price FROM B0EXMUG001 ORDER BY ROWID DESC"));
        assertEquals("+$2.50", query("SELECT priceDifference FROM A0EXBOOK001"));
        assertEquals("0", query("SELECT count(*) FROM B0EXLAMP01"));
        assertEquals("3499", query("SELECT previousPrice FROM Resource WHERE asin='B0EXLAMP01'"));
    }

    @Test
    public void targetOrLowerPriceNotificationFollowsTheSettings() throws Exception {
        addItem("B0EXMUG001", "1299", "1000", "webservices.amazon.com");
        addItem("B0EXCLOK01", "2599", "1000", "webservices.amazon.com");
        addItem("B0EXLAMP01", "3499", "N/A", "webservices.amazon.com");
        addItem("B0EXBAG001", "5999", "N/A", "webservices.amazon.com");
        svc.edit("<price>1299</price>", "<price>999</price>");
        svc.edit("<price>2599</price>", "<price>2099</price>");
        svc.edit("<price>3499</price>", "<price>2999</price>");
        svc.edit("<price>5999</price>", "<price>6999</price>");
        pref("sound", false);
        pref("vibration", false);

        update();
        List<Notification> posted = notifications();
        assertEquals(2, posted.size());
        java.util.TreeSet<String> texts = new java.util.TreeSet<>();
        for (Notification n : posted) {
            texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
            assertNull(n.sound);
            assertNull(n.vibrate);
            assertEquals(0xFF00FF00, n.ledARGB);
        }
        assertEquals("[Lower price detected: Price changed by -$5.00 and is now $29.99, "
                + "Target price reached: The price has dropped to $9.99]", texts.toString());

        pref("notifications", false);
        update();
        assertEquals(2, notifications().size());
    }

    @Test
    public void pricesAreFetchedPerStoreInBatchesOfTenWithinTheItemLimit() throws Exception {
        pref("itemLimit", 12);
        addItem("B0EXPEN001", "N/A", "N/A", "webservices.amazon.com");
        addItem("B0EXUKTEA1", "N/A", "N/A", "webservices.amazon.co.uk");
        for (String asin : new String[]{"B0EXSHRT01", "B0EXSHRT02", "B0EXMUG001", "B0EXLAMP01", "B0EXBAG001", "B0EXNOBRD1",
                "B0EXNOIMG1", "0EXBOOK001", "B0EXGONE01", "B0EXHDPH01", "B0EXCLOK01"}) {
            addItem(asin, "N/A", "N/A", "webservices.amazon.com");
        }
        int[] batches = countDbChanges();

        update();
        assertEquals(3, batches[0]);
        assertEquals("2599", price("B0EXCLOK01"));
        assertEquals("1499", price("B0EXSHRT01"));
        assertEquals("450", price("B0EXUKTEA1"));
        assertEquals("N/A", price("B0EXPEN001"));
    }
}
