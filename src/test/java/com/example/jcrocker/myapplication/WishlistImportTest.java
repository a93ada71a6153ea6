/*
 * Robolectric tests of the wishlist import flow, driven end to end: the test chooses the menu
 * item, types an ID into the prompt and confirms it, then runs the WishlistService that was
 * started on the test thread. They then check the import's counters, the database, the tracklist
 * adapter and any dialog it showed. Items are seeded through PriceUpdateTest before start(), so
 * the activity loads them when it is created. svc is set up with edit() before each import.
 */
package com.example.jcrocker.myapplication;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WishlistImportTest {
    /**
     * Each test gets a new TestService in setUp, and tearDown stops it.
     */
    private TestService svc;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        svc = new TestService();
    }

    @After
    public void tearDown() {
        svc.stop();
    }

    private void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Runs the tasks the activity posted to the main looper while starting, so the UI is
        // settled before a test acts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Menu, ID prompt, OK; then runs the WishlistService it started and shows what it posted. */
    static WishlistService importWishlist(MainActivity activity, String id) {
        shadowOf(activity).clickMenuItem(R.string.import_wishlist);
        // This relies on the menu click having just opened the ID prompt, and on the prompt's view
        // being an EditText.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText(id);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Skips other started services until it reaches the intent for WishlistService, so the
        // click must have started one.
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (!new ComponentName(activity, WishlistService.class).equals(intent.getComponent()));
        // Robolectric does not run started services by itself. The service is built with this
        // intent and onHandleIntent is called directly, so the import finishes before the asserts.
        // The idle afterwards runs what it posted to the UI.
        WishlistService service = Robolectric.buildService(WishlistService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private static String dialogMessage() {
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void importFromTheMenuSavesNewItemsAndShowsTheTracklist() throws Exception {
        PriceUpdateTest.addItem("B0EXHDPH01", "8999", "N/A", "webservices.amazon.com");
        start();
        // 11 new ASINs (the tracked one is left out): a batch of 10 and one of 1 that repeats B0EXMUG001
        svc.edit("<asin>B0EXRMVD01</asin>", "<asin>B0EXMUG001</asin>");
        int[] batches = PriceUpdateTest.countDbChanges();

        WishlistService service = importWishlist(activity, "EXWISH12US01");
        // The 11 new ASINs give two batches: one of 10 and one of 1.
        assertEquals(2, batches[0]);
        assertEquals(1, MainActivity.tabLayout.getSelectedTabPosition());
        // The 8 passed items plus the one tracked before the import make 9 rows in the tracklist.
        assertEquals(9, TwoFragment.adapter.getCount());
        assertEquals(8, service.passCount);
        assertEquals(2, service.failCount);
        assertEquals(1, service.duplicateCount);
        DBHelper db = new DBHelper(activity);
        assertTrue(db.isTableExists("A0EXBOOK001"));
        assertTrue(db.isTableExists("B0EXMUG001"));
        // Failed ASINs are not saved.
        assertFalse(db.isAsinInDB("B0EXSHRT03"));
        assertFalse(db.isAsinInDB("B0EXGONE01"));
        assertEquals("USD", PriceUpdateTest.query("SELECT currencyCode FROM Resource WHERE asin='B0EXLAMP01'"));
        assertEquals("3499", PriceUpdateTest.query("SELECT previousPrice FROM Resource WHERE asin='B0EXLAMP01'"));
    }

    @Test
    public void emptyOrUnknownWishlistShowsTheNoItemsDialog() {
        start();
        String noItems = activity.getString(R.string.no_wishlist_items);
        importWishlist(activity, "EXWISHEMPTY1");
        assertEquals(noItems, dialogMessage());
        // Clears the first dialog, so the next dialogMessage() can only read the one shown by the
        // second import.
        ShadowAlertDialog.reset();
        importWishlist(activity, "EXNOSUCHLIST");
        assertEquals(noItems, dialogMessage());
        assertEquals(0, TwoFragment.adapter.getCount());
    }

    @Test
    public void pastTheFreeLimitTheProDialogsPurchaseLeavesTheAppUnpaid() {
        // With these two items tracked, the import stops at 10 listed items and shows max_items
        // with its XXX set to 10. B0EXHDPH01 is left out.
        PriceUpdateTest.addItem("B0EXCLOK01", "2599", "N/A", "webservices.amazon.com");
        PriceUpdateTest.addItem("B0EXPEN001", "650", "N/A", "webservices.amazon.com");
        start();

        importWishlist(activity, "EXWISH12US01");
        assertEquals(10, TwoFragment.adapter.getCount());
        assertFalse(new DBHelper(activity).isAsinInDB("B0EXHDPH01"));
        assertEquals(activity.getString(R.string.max_items).replace("XXX", "10"), dialogMessage());

        // Confirming the pro dialog starts the purchase. The asserts below check that the paid
        // state stays false in three places: the billing object, the static flag and the default
        // preferences.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.bp.isSubscribed(MainActivity.PAID_VERSION));
        assertFalse(MainActivity.paidVersion);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("paidVersion", false));
    }
}
