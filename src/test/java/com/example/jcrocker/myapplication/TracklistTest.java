/*
 * Tests the tracklist tab by writing items straight into DBHelper's Resource table and per-item
 * history tables. A local DB Change broadcast then makes the tab reload. Rows built from the
 * list's adapter are checked for formatted prices, endpoint name, brand and prime. Tapping a row
 * opens an item menu whose entries by position set a target price, buy, show history and remove.
 * Digits are typed one at a time so the price input reformats as it would for a user. One test
 * starts a TestService for link lookups, which stop shuts down.
 */
package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.example.jcrocker.myapplication.TrackItemTest.idle;
import static com.example.jcrocker.myapplication.TrackItemTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The tracklist tab and the menu of a tapped row, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TracklistTest {

    private MainActivity activity;
    private TwoFragment two;
    /**
     * Only the link-fetching test creates a server, so stop checks for null.
     */
    private TestService svc;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        idle();
        // The tab fragment is found by type among the activity's fragments.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof TwoFragment) two = (TwoFragment) f;
        }
    }

    @After
    public void stop() {
        if (svc != null) svc.stop();
    }

    /** Saves an item as OneFragment does (the Resource table's 19 columns) with its history table. */
    private void add(String asin, String price, String currency, String previous, String target,
                     String endpoint, String prime, String buyLink, String brand) {
        // A positional insert: values follow the Resource table's column order, with fixed
        // literals in the columns these tests don't vary.
        DBHelper helper = new DBHelper(activity);
        helper.getWritableDatabase().execSQL("INSERT INTO Resource Values (?,?,?,?,?,?,'N/A','','','N/A','N/A',"
                + "?,?,?,?,'','N/A','N/A','N/A');", new Object[]{asin, "Title " + asin, price, currency,
                previous, target, endpoint, prime, buyLink, brand});
        // History tables are named after the ASIN, with an A in front when it starts with a digit,
        // as an unquoted SQL table name can't begin with one; 0EXBOOK001 gets A0EXBOOK001.
        helper.createHistoryDatabase(Character.isDigit(asin.charAt(0)) ? "A" + asin : asin);
    }

    private void dbChange() {
        // The tab listens on the local broadcast manager for this action and rebuilds its list;
        // idling delivers the broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("DB Change"));
        idle();
    }

    private View row(int position) {
        // Builds a fresh row view each call, so it reflects current data and preferences without a
        // layout pass.
        ListView list = two.getListView();
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a tracklist row, then the item menu's entry at action; returns the dialog that opens. */
    private AlertDialog menu(int position, int action) {
        ListView list = two.getListView();
        // A real row view is passed so the click listener gets one; the menu position then picks
        // the action, as the tests use it: 0 target, 1 buy, 2 history, 3 remove.
        list.performItemClick(row(position), position, position);
        idle();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        menu.getListView().performItemClick(null, action, action);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void type(EditText input, String digits) {
        // Appends one character at a time so the input's text watcher reformats after each digit,
        // as typing does; a single setText would be one change.
        for (char c : digits.toCharArray()) input.append("" + c);
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String column(String column) {
        // Reads the first row's value, or null when the table is empty, which is how removal is
        // checked.
        Cursor c = new DBHelper(activity).getReadableDatabase().rawQuery("SELECT " + column + " FROM Resource", null);
        return c.moveToFirst() ? c.getString(0) : null;
    }

    @Test
    public void tracklistShowsSavedItemsNewestFirst() {
        // An empty list shows the empty text.
        assertEquals(View.VISIBLE, TwoFragment.emptyText.getVisibility());
        add("B0EXMUG001", "1299", "USD", "1499", "N/A", "webservices.amazon.com", "1", "", "Hearth Pottery");
        add("B0EXDEKNF1", "4599", "EUR", "4999", "3999", "webservices.amazon.de", "0", "", "");
        dbChange();

        assertEquals(View.GONE, TwoFragment.emptyText.getVisibility());
        assertEquals(2, two.getListView().getAdapter().getCount());
        // The item added last is row 0.
        View newest = row(0);
        assertEquals("Title B0EXDEKNF1", text(newest, R.id.title));
        // EUR uses a comma decimal and a no-break space before the sign: 4599 shows as 45,99 €.
        assertEquals("45,99\u00A0€", text(newest, R.id.currentprice));
        assertEquals("49,99\u00A0€", text(newest, R.id.previousprice));
        assertEquals("39,99\u00A0€", text(newest, R.id.targetprice));
        assertEquals("Amazon.de", text(newest, R.id.endpoint));
        // An empty brand and prime 0 hide those views.
        assertEquals(View.GONE, newest.findViewById(R.id.brand).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.prime).getVisibility());
        View older = row(1);
        assertEquals("by Hearth Pottery", text(older, R.id.brand));
        assertEquals("$12.99", text(older, R.id.currentprice));
        assertEquals("$14.99", text(older, R.id.previousprice));
        // A target of N/A hides the target price.
        assertEquals(View.GONE, older.findViewById(R.id.targetprice).getVisibility());
        assertEquals(View.VISIBLE, older.findViewById(R.id.prime).getVisibility());
        assertEquals("Amazon.com", text(older, R.id.endpoint));
        assertEquals(View.VISIBLE, older.findViewById(R.id.previousprice).getVisibility());

        // The preference is read when a row is built, so the next row hides the previous price
        // with no reload.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("previousprice", false).commit();
        assertEquals(View.GONE, row(1).findViewById(R.id.previousprice).getVisibility());

        // While detached the tab has no view when the change arrives; once reattached it must
        // still show the item added meanwhile.
        activity.getSupportFragmentManager().beginTransaction().detach(two).commitNow();
        add("B0EXPEN001", "999", "USD", "999", "N/A", "webservices.amazon.com", "0", "", "");
        dbChange(); // the tab has no view now
        activity.getSupportFragmentManager().beginTransaction().attach(two).commitNow();
        assertEquals("Title B0EXPEN001", text(row(0), R.id.title));
    }

    @Test
    public void itemMenuSetsTargetBuysShowsHistoryAndRemoves() {
        add("B0EXMUG001", "1299", "USD", "1299", "N/A", "webservices.amazon.com", "1",
                "http://www.amazon.com/dp/B0EXMUG001", "Hearth Pottery");
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        // History rows hold price, date, time and the change from the previous price.
        db.execSQL("INSERT INTO B0EXMUG001 Values ('$14.99','04/01/21','09:00 AM','N/A')");
        db.execSQL("INSERT INTO B0EXMUG001 Values ('$12.99','04/02/21','10:00 AM','-$2.00')");
        dbChange();

        // Entry 0 opens the target prompt; typed digits appear formatted, 999 as $9.99, and are
        // stored raw as 999.
        AlertDialog prompt = menu(0, 0);
        EditText input = (EditText) prompt.findViewById(R.id.editText);
        type(input, "999");
        assertEquals("$9.99", input.getText().toString());
        ok(prompt);
        assertFalse(prompt.isShowing());
        assertEquals("999", column("targetPrice"));
        assertEquals("$9.99", text(row(0), R.id.targetprice));

        // Entry 1 opens the stored buy link behind ItemLookup's redirect prefix.
        menu(0, 1);
        assertEquals(ItemLookup.replaceBuyLinkRedirect() + "http://www.amazon.com/dp/B0EXMUG001",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Entry 2 lists history newest first, so the row dated 04/02/21 leads.
        AlertDialog history = menu(0, 2);
        ListView historyList = (ListView) history.findViewById(R.id.list);
        assertEquals(2, historyList.getAdapter().getCount());
        View first = historyList.getAdapter().getView(0, null, historyList);
        assertEquals("04/02/21", text(first, R.id.date));
        assertEquals("$12.99", text(first, R.id.price));
        assertEquals("-$2.00", text(first, R.id.priceDifference));

        // Entry 3, once confirmed, deletes the row and drops the history table, leaving the empty
        // text.
        ok(menu(0, 3));
        assertEquals(0, two.getListView().getAdapter().getCount());
        assertEquals(null, column("asin"));
        assertFalse(new DBHelper(activity).isTableExists("B0EXMUG001"));
        assertEquals(View.VISIBLE, TwoFragment.emptyText.getVisibility());
    }

    @Test
    public void targetPriceMustBeBelowCurrentPriceAndZeroClearsIt() {
        add("B0EXDEKNF1", "4599", "EUR", "4599", "3999", "webservices.amazon.de", "0", "", "");
        // Rows are newest first, so this CNY item with no price is row 0 and the euro item row 1.
        add("B0EXCNTEA1", "N/A", "CNY", "N/A", "N/A", "webservices.amazon.cn", "0", "", "");
        dbChange();

        AlertDialog prompt = menu(1, 0);
        EditText input = (EditText) prompt.findViewById(R.id.editText);
        // The prompt opens with the stored target formatted.
        assertEquals("39,99\u00A0€", input.getText().toString());
        input.setText("");
        type(input, "4599");
        assertEquals("45,99\u00A0€", input.getText().toString());
        // A target equal to the current price is refused: the prompt stays open with a toast,
        // while one cent lower, 4598, is accepted.
        ok(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(activity.getString(R.string.target_price_too_high), ShadowToast.getTextOfLatestToast());
        input.setText("");
        type(input, "4598");
        ok(prompt);
        assertFalse(prompt.isShowing());
        assertEquals("45,98\u00A0€", text(row(1), R.id.targetprice));

        prompt = menu(1, 0);
        input = (EditText) prompt.findViewById(R.id.editText);
        // Clearing the input shows N/A; accepting that removes the target, hides it on the row and
        // says no target is set.
        input.setText("");
        assertEquals("N/A", input.getText().toString());
        ok(prompt);
        assertEquals(View.GONE, row(1).findViewById(R.id.targetprice).getVisibility());
        assertEquals(activity.getString(R.string.no_target_price_set_message), ShadowToast.getTextOfLatestToast());

        prompt = menu(0, 0);
        // The CNY item, whose price is N/A, accepts 500000 in minor units, shown as ¥5,000.00.
        type((EditText) prompt.findViewById(R.id.editText), "500000");
        ok(prompt);
        assertEquals("\u00A55,000.00", text(row(0), R.id.targetprice));
    }

    @Test
    public void buyNowWithoutStoredLinkFetchesOne() throws Exception {
        svc = new TestService();
        // AsyncTasks now run at once on the calling thread, so each link lookup finishes inside
        // the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Neither item stores a buy link, so Buy fetches one from the server.
        add("B0EXLAMP01", "3499", "USD", "3499", "N/A", "webservices.amazon.com", "1", "", "");
        add("B0EXNOTSLD", "3499", "USD", "3499", "N/A", "webservices.amazon.com", "1", "", "");
        dbChange();

        menu(1, 1);
        // The fetched link for B0EXLAMP01 carries ?th=1&psc=1, the other is a bare product URL,
        // both behind the new-link redirect prefix.
        assertEquals(ItemLookup.newBuyLinkRedirect() + "http://www.amazon.com/dp/B0EXLAMP01?th=1&psc=1",
                shadowOf(activity).getNextStartedActivity().getDataString());
        menu(0, 1);
        assertEquals(ItemLookup.newBuyLinkRedirect() + "http://amazon.com/dp/B0EXNOTSLD",
                shadowOf(activity).getNextStartedActivity().getDataString());

        List<Runnable> lookups = new ArrayList<>();
        // Tasks are now queued instead of run, so the lookup can complete after the fragment is
        // removed.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        menu(0, 1);
        activity.getSupportFragmentManager().beginTransaction().remove(two).commitNow();
        lookups.forEach(Runnable::run); // the link arrives after the tracklist has gone
        idle();
        // No activity starts once the tracklist is gone.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void priceHistoryIsNewestFirstOrEmpty() {
        // This ASIN starts with a digit, so its history table is A0EXBOOK001.
        add("0EXBOOK001", "999", "USD", "999", "N/A", "webservices.amazon.com", "0", "", "");
        add("B0EXPEN001", "999", "USD", "999", "N/A", "webservices.amazon.com", "0", "", "");
        SQLiteDatabase db = new DBHelper(activity).getWritableDatabase();
        // Three days are inserted oldest first.
        for (int day = 1; day <= 3; day++) {
            db.execSQL("INSERT INTO A0EXBOOK001 Values ('$9.99','04/0" + day + "/21','09:00 AM','N/A')");
        }
        dbChange();

        ListView list = (ListView) menu(1, 2).findViewById(R.id.list);
        for (int i = 0; i < 3; i++) {
            // Position i shows day 3 - i, newest first.
            assertEquals("04/0" + (3 - i) + "/21", text(list.getAdapter().getView(i, null, list), R.id.date));
        }
        // An item with no history shows the empty message and hides the list.
        AlertDialog empty = menu(0, 2);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.emptyMessage).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void pricesAreFormattedForTheirCurrency() {
        String[][] cases = {{"USD", "1999", "$19.99"}, {"CAD", "1999", "$19.99"}, {"GBP", "1999", "£19.99"},
                {"EUR", "1999", "19,99\u00A0€"}, {"JPY", "1999", "￥1,999"}, {"INR", "1999", "₹19.99"},
                {"MXN", "R1999", "$19.99"}, {"BRL", "1999", "R$\u00A019,99"}};
        // The list adapter and the fragment each format prices and must agree on every case.
        myListAdapter adapter = new myListAdapter(activity, new String[0], new Item[0]);
        for (String[] c : cases) {
            assertEquals(c[2], adapter.currencyFormatter(c[0], c[1]));
            assertEquals(c[2], two.currencyFormatter(c[0], c[1]));
        }
        // An empty price string formats as zero.
        assertEquals("$0.00", two.currencyFormatter("USD", ""));
    }
}
