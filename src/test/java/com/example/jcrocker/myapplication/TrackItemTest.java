/*
 * Runs the item tracking flow end to end against a local HTTP server from TestService, which the
 * app reaches because TestService sets the JVM's http proxy properties. Each test builds the main
 * activity and loads a product URL into the first tab's web view. It then taps fab1 and calls the
 * page's JavaScript interface directly, since Robolectric runs no page scripts. The background
 * lookup is awaited by polling while idling the main looper. The tests check the picker dialog,
 * rows and history tables saved through DBHelper, each error toast, the free item limit and
 * per-currency price formatting; idle and text are also used by the settings and tracklist tests.
 */
package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Track an item from a product page through fab1, the lookup, the picker and its error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TrackItemTest {

    /**
     * A new server per test, stopped in stop, so a test may replace its handler or stop it early
     * without touching the next test.
     */
    TestService svc;
    ActivityController<MainActivity> app;
    MainActivity activity;
    DBHelper db;

    @Before
    public void start() throws Exception {
        svc = new TestService();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        idle();
        db = new DBHelper(activity);
    }

    @After
    public void stop() {
        // Destroying the activity also detaches the fragments, whose static views the next test's
        // activity sets again.
        app.pause().stop().destroy(); // unregisters the tracklist's receiver
        svc.stop();
    }

    /**
     * Runs every task already queued on the paused main looper, without advancing its clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Work on real background threads can't be idled, so this polls the condition every 20 ms,
     * idling the main looper each time so posted results get handled. It fails after 30 s of
     * wall-clock time.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Opens a product page as the web view would and taps fab1; returns the page script it loads. */
    static String tapFab(String asin) {
        // Robolectric's web view loads nothing, so the page-finished callback is called by hand to
        // let the fragment react to a product URL and enable fab1.
        WebView w = OneFragment.webview;
        String url = "https://www.amazon.com/dp/" + asin;
        w.loadUrl(url);
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        assertTrue(OneFragment.fab1.isEnabled());
        OneFragment.fab1.performClick();
        idle();
        // The last loaded URL is whatever fab1 made the web view load: a javascript: URL when a
        // lookup starts, otherwise still the product page.
        return shadowOf(w).getLastLoadedUrl();
    }

    /** Taps fab1 on the product page, runs the page script's call to HTMLOUT, waits for the answer. */
    static AlertDialog track(String asin) throws InterruptedException {
        String script = tapFab(asin);
        // The script must pass the ASIN to getAsinStringFromURL, and while waiting button4 is
        // dimmed to 0.2.
        assertTrue(script.startsWith("javascript:") && script.contains("getAsinStringFromURL('" + asin + "')"));
        assertEquals(0.2f, OneFragment.button4.getAlpha(), 0);
        ((OneFragment.MyJavaScriptInterface) shadowOf(OneFragment.webview).getJavascriptInterface("HTMLOUT"))
                .getAsinStringFromURL(asin);
        // Calling HTMLOUT directly does what the page script would; doneFlag is set once the
        // lookup answers, after which fab1 is opaque again and button4 clickable.
        waitFor(() -> OneFragment.doneFlag);
        assertEquals(1.0f, OneFragment.fab1.getAlpha(), 0);
        assertTrue(OneFragment.button4.isClickable());
        // On success this is the picker; on error paths callers check a toast instead.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(AlertDialog picker, int position) {
        // Clicks a picker row by position and idles so the pick is handled.
        picker.getListView().performItemClick(null, position, position);
        idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void trackAnItemFromItsProductPage() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("notificationCount", 1).apply();
        AlertDialog picker = track("B0EXSHRT02");
        ArrayAdapterWithIcon adapter = (ArrayAdapterWithIcon) picker.getListView().getAdapter();
        assertEquals(3, adapter.getCount());
        View row = adapter.getView(0, null, picker.getListView());
        assertEquals("Example Trail T-Shirt", text(row, R.id.title));
        assertEquals("$15.99", text(row, R.id.price));
        assertEquals("by Northfield Outfitters", text(row, R.id.brand));
        // The prime icon is compared by the resource id its drawable was created from.
        assertEquals(R.drawable.prime3, shadowOf(((ImageView) row.findViewById(R.id.prime)).getDrawable()).getCreatedFromResId());
        // The item image loads in the background, so its arrival is awaited rather than idled.
        waitFor(() -> ((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);

        // Picking saves the item row, creates its history table, switches the pager to the
        // tracklist tab at index 1 and adds one row there.
        pick(picker, 0);
        assertEquals("Now tracking Example Trail T-Shirt", ShadowToast.getTextOfLatestToast());
        assertTrue(db.isAsinInDB("B0EXSHRT02"));
        assertTrue(db.isTableExists("B0EXSHRT02"));
        assertEquals(1, MainActivity.viewPager.getCurrentItem());
        assertEquals(1, TwoFragment.adapter.getCount());
        // Advancing the clock one second lets delayed work run; the latest dialog must then be the
        // rate dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Rate this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void lookupErrorsShowTheirMessageAndRestoreTheButtons() throws Exception {
        // An unknown ASIN ends in the accessibility error toast.
        track("B0EXGONE01");
        assertEquals(activity.getString(R.string.accessibility_error), ShadowToast.getTextOfLatestToast());
        // For this ASIN the toast puts the variation names, joined by a comma and space, in place
        // of XXX.
        track("B0EXSHRT00");
        assertEquals(activity.getString(R.string.variation_value).replace("XXX", "Blue / Small, Blue / Medium, Red / Large"),
                ShadowToast.getTextOfLatestToast());
        svc.server.removeContext("/"); // an answer whose Item has fewer fields than the picker reads
        // The replacement handler answers every path with the same minimal XML and an exact
        // Content-Length.
        svc.server.createContext("/", x -> {
            byte[] b = ("<ItemLookupResponse><ErrorCode/><isParent>0</isParent><NumberOfItems>1</NumberOfItems>"
                    + "<Items><Item><ASIN>B0EXMUG001</ASIN></Item></Items></ItemLookupResponse>").getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        track("B0EXMUG001");
        // Even when reading the short item fails, the loading panel is hidden again.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingPanel).getVisibility());
        svc.stop();
        // With the server stopped the lookup can't connect and the internet toast appears; none of
        // these lookups saved an item.
        track("B0EXMUG001");
        assertEquals(activity.getString(R.string.please_check_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.getRowCount(DBHelper.tableName));
    }

    @Test
    public void cancellingASlowLookupLeavesBackWorking() {
        // Two history entries give Back a page to return to after the cancel.
        shadowOf(OneFragment.webview).pushEntryToHistory("https://www.amazon.com/");
        shadowOf(OneFragment.webview).pushEntryToHistory("https://www.amazon.com/dp/B0EXMUG001");
        tapFab("B0EXMUG001"); // the page never hands the ASIN on, so the lookup hangs
        // Twenty seconds on the paused clock make the cancel button appear for the hanging lookup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        View cancel = activity.findViewById(R.id.cancelButton);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        assertEquals(activity.getString(R.string.item_fetch_cancelled), ShadowToast.getTextOfLatestToast());
        // button1 acts as Back and must still reach the previous page once the lookup is
        // cancelled.
        OneFragment.button1.performClick();
        assertEquals("https://www.amazon.com/", OneFragment.webview.getOriginalUrl());
    }

    @Test
    public void pickerFiltersOnVariationAndRefusesDuplicatesAndItemsWithoutPrice() throws Exception {
        AlertDialog picker = track("B0EXSHRT02");
        ArrayAdapterWithIcon adapter = (ArrayAdapterWithIcon) picker.getListView().getAdapter();
        // Filtering runs off the main thread and publishes results through the main looper, hence
        // waitFor; matching ignores case, so BLUE keeps the two blue variations.
        adapter.getFilter().filter("BLUE");
        waitFor(() -> adapter.getCount() == 2);
        assertEquals("Blue / Medium", adapter.shownItems[0].getVariation());
        assertEquals("Blue / Small", adapter.shownItems[1].getVariation());
        // Filtering on None brings all three rows back.
        adapter.getFilter().filter("None");
        waitFor(() -> adapter.getCount() == 3);
        // Row 2 is built in row 0's recycled view, so price and prime visibility must be reset per
        // row; recycling it again for row 0 makes prime visible again.
        View reused = adapter.getView(2, adapter.getView(0, null, picker.getListView()), picker.getListView());
        assertEquals("N/A", text(reused, R.id.price));
        assertEquals(View.GONE, reused.findViewById(R.id.prime).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(0, reused, picker.getListView()).findViewById(R.id.prime).getVisibility());
        // Row 2 has no price, so the pick is refused with a toast naming the title and nothing is
        // saved.
        pick(picker, 2);
        assertEquals(activity.getString(R.string.price_unavailability).replace("XXX", "Example Trail T-Shirt"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(db.isAsinInDB("B0EXSHRT03"));

        // Tracking the same ASIN twice: the second pick is refused as a duplicate and the table
        // keeps one row.
        pick(track("B0EXMUG001"), 0);
        pick(track("B0EXMUG001"), 0);
        assertEquals(activity.getString(R.string.duplicate_item_detected).replace("XXX", "Stoneware Coffee Mug, 12 oz"),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getRowCount(DBHelper.tableName));
    }

    @Test
    public void freeItemLimitOffersTheProVersionWhichStaysUnpaid() throws Exception {
        // Rows are inserted directly; on pass 9, with nine saved, a lookup still opens the picker.
        for (int i = 0; i < 10; i++) {
            if (i == 9) {
                assertTrue(track("B0EXMUG001").getListView().getAdapter() instanceof ArrayAdapterWithIcon);
            }
            db.getWritableDatabase().execSQL("INSERT INTO " + DBHelper.tableName + " (asin, endpoint) VALUES (?, ?)",
                    new Object[]{"B0EXFILL0" + i, "webservices.amazon.com"});
        }
        final String[] subscribed = {null};
        // Replaces the static billing processor with one that records the product id passed to
        // subscribe before delegating.
        MainActivity.bp = new BillingProcessor(activity, null, activity) {
            @Override
            public boolean subscribe(Activity a, String productId) {
                subscribed[0] = productId;
                return super.subscribe(a, productId);
            }
        };
        // With ten items saved fab1 loads no lookup script and offers the pro version instead,
        // with 10 in place of XXX.
        assertFalse(tapFab("B0EXMUG001").startsWith("javascript:"));
        AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.max_items).replace("XXX", "10"), shadowOf(pro).getMessage().toString());
        // Accepting asks billing to subscribe to the paid product; no purchase completes here, so
        // paidVersion stays false.
        pro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android_price_tracker_paid_version", subscribed[0]);
        assertFalse(MainActivity.paidVersion);
    }

    @Test
    public void pickerFormatsPricesPerCurrency() {
        // An adapter with empty arrays is enough to reach currencyFormatter.
        ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(activity, new String[0], new Item[0]);
        // Prices are minor units in strings: 1999 becomes $19.99 and 450 becomes £4.50.
        assertEquals("$19.99", adapter.currencyFormatter("USD", "1999"));
        assertEquals("£4.50", adapter.currencyFormatter("GBP", "450"));
        assertEquals("39,99\u00a0€", adapter.currencyFormatter("EUR", "3999"));
        // Yen has no minor unit, so 2800 ends in 2,800; only the digits are checked, not the
        // symbol.
        assertTrue(adapter.currencyFormatter("JPY", "2800").endsWith("2,800"));
        assertTrue(adapter.currencyFormatter("INR", "10050").startsWith("\u20B9"));
        // An unknown currency code gives N/A.
        assertEquals("N/A", adapter.currencyFormatter("XYZ", "100"));
    }
}
