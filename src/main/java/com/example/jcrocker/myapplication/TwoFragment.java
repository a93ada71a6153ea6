/*
 * Shows the tracked items stored in the DBHelper table as a list, and offers a dialog per item to
 * set a target price, open a buy link, view price history or remove the item. openAndQueryDatabase
 * fills the static asin and itemList lists, which are copied into arrays for a new myListAdapter;
 * each change (a "DB Change" local broadcast, a saved target, a removal) repeats that reload and
 * swaps in a fresh adapter instead of updating the old one. A list click reads one row into
 * instance fields such as titleString, currencyCode and targetPriceString, which the nested
 * target-price dialog reads later and updates after a save. Prices are kept as text counts of
 * minor units (cents) with "N/A" meaning no value, and currencyFormatter turns them into display
 * strings.
 */
package com.example.jcrocker.myapplication;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TwoFragment extends ListFragment {

    /**
     * Static handles to the empty-state views and loading panel, assigned in onCreateView; being
     * static they always point at the views of the most recently created view, and the receiver
     * and removal dialog toggle them after each reload.
     */
    public static ImageView bg;
    public static ImageView emptyImg;
    public static TextView emptyText;
    public static ProgressBar wishlistLoadingPanel;
    /**
     * Replaced by a new instance on every reload rather than refreshed, so code must read the
     * field again after a reload instead of keeping an older reference.
     */
    public static myListAdapter adapter;
    /**
     * Edit text of the target-price dialog that is open; the text watcher and the OK handler read
     * and rewrite it through this field.
     */
    EditText input;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Doubles each single quote so the value can sit inside a quoted SQL literal or table name,
     * e.g. it's becomes it''s; used wherever an asin is concatenated into SQL.
     */
    private String doubleQuote(String title) {

        String newTitle = title.replace("'", "''");
        return newTitle;
    }

    /**
     * Copies the list into an array of exactly its size, because myListAdapter takes arrays; later
     * changes to itemList don't reach an adapter already built.
     */
    private Item[] itemArrayListToArray(ArrayList<Item> arrayList) {

        return arrayList.toArray(new Item[arrayList.size()]);
    }

    /**
     * Same array conversion for the asin keys; called alongside itemArrayListToArray so both
     * arrays are taken from the lists in the same state.
     */
    private String[] stringArrayListToArray(ArrayList<String> arrayList) {

        return arrayList.toArray(new String[arrayList.size()]);
    }

    /**
     * Parses price as a whole number of minor units, divides by 100 (except JPY) and formats it
     * with the locale chosen for currencyCode, e.g. "USD", "1999" gives 19.99 and "$19.99". Any
     * non-numeric text such as "N/A" makes parseDouble throw NumberFormatException, so callers
     * test for "N/A" first; a null code throws on equals.
     */
    public String currencyFormatter(String currencyCode, String price) {

        String output;

        // An empty price is treated as zero so parseDouble gets a number, giving e.g. "$0.00" for
        // USD.
        if (price.equals("")) {
            price = "0";
        }
        if (currencyCode.equals("USD")) {
            Locale locale = new Locale("en", "US");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            // Converts minor units to whole units: 1999 becomes 19.99 before formatting.
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);
        } else if (currencyCode.equals("CAD")) {
            Locale locale = new Locale("en", "CA");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);
        } else if (currencyCode.equals("CNY")) {
            Locale locale = new Locale("zh", "CN");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);

        } else if (currencyCode.equals("EUR")) {
            Locale locale = new Locale("de", "DE");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);

        } else if (currencyCode.equals("INR")) {
            Locale locale = new Locale("hi", "IN");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);
            // Swaps a "Rs." prefix, if the locale data produces one, for the rupee sign and a
            // space so the shown symbol matches the other rupee handling in this class.
            output = output.replace("Rs.", "\u20B9 ");

        } else if (currencyCode.equals("JPY")) {
            // Yen values are taken as whole units with no division, so "1500" formats as about
            // ¥1,500; the ja_JP currency format shows no fraction digits.
            Locale locale = new Locale("ja", "JP");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            output = fmt.format(priceDouble);

        } else if (currencyCode.equals("MXN")) {
            Locale locale = new Locale("es", "MX");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            // Any "R" characters are removed before parsing, so a string that still carries the
            // letter from a formatted amount still parses.
            double priceDouble = Double.parseDouble(price.replace("R", ""));
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);
        } else if (currencyCode.equals("GBP")) {
            Locale locale = new Locale("en", "GB");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            // A leading pound sign is removed before parsing for the same reason.
            double priceDouble = Double.parseDouble(price.replace("£", ""));
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);
        }

        else {
            // Every code not matched above, known or not, is formatted with the pt-BR locale,
            // which uses a comma as decimal separator, so "1999" shows as an amount like R$ 19,99.
            Locale locale = new Locale("pt", "BR");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            priceDouble = priceDouble / 100;

            output = fmt.format(priceDouble);
        }

        return output;
    }

    /**
     * Details of the row last clicked, filled by onListItemClick and read by the nested
     * target-price dialog; targetPriceString is also rewritten when a new target is saved so the
     * header reflects it.
     */
    String brandString;
    String titleString;
    String imageString;
    String mediumImageString;
    String currencyCode;
    String targetPriceString, currentPriceString;
    String prime;

    /**
     * Reads every row of the history table whose name is passed in and returns them as an array in
     * reverse cursor order (the last row comes first). The name goes straight into the SQL text,
     * so callers pass it already prefixed and quote-escaped. When the table is missing the
     * SQLiteException is logged and an empty array is returned.
     */
    public HistoryEntry[] getDataPoints(String table) {

        ArrayList<HistoryEntry> historyEntriesList = new ArrayList<HistoryEntry>();

        try {
            DBHelper dbHelper = new DBHelper(getActivity());
            newDB = dbHelper.getWritableDatabase();

            // A table name can't be bound as a ? parameter, so it is concatenated into the query.
            Cursor c = newDB.rawQuery("SELECT * FROM " + table, null);

            // Checking if no records found
            if (c != null && (c.moveToLast())) {
                // Starts from moveToLast and steps back with moveToPrevious, so a table with rows
                // r1, r2, r3 yields entries r3, r2, r1.
                do {
                    historyEntriesList.add(new HistoryEntry(c.getString(c.getColumnIndex("date")),
                            c.getString(c.getColumnIndex("time")),
                            c.getString(c.getColumnIndex("price")),
                            c.getString(c.getColumnIndex("priceDifference"))));

                } while (c.moveToPrevious());
            }
            // The cursor is closed inside the try; when the query throws there is no cursor to
            // close.
            c.close();

        } catch (SQLiteException se) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");

        } finally {
            // The finally block always builds the result and closes the connection; because it
            // returns, whatever was collected is returned even after a caught failure, an empty
            // array when nothing was read.
            HistoryEntry[] historyEntries;
            historyEntries = historyEntriesList.toArray(new HistoryEntry[historyEntriesList.size()]);
            newDB.close();
            return historyEntries;
        }
    }

    /**
     * Shared formatters: time gives text like "03:07 PM" and date gives two-digit month, day and
     * year; currentTime and currentDate hold the last update stamp read from preferences.
     */
    public static SimpleDateFormat time = new SimpleDateFormat("hh:mm a");
    public static SimpleDateFormat date = new SimpleDateFormat("MM/dd/yy");
    public static String currentTime, currentDate;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Registration happens here and unregistration in onDestroy, so the receiver lives for the
     * whole fragment, including periods with no view; the receiver therefore checks getView before
     * touching views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("DB Change"));

        // Reads the stamp saved under "update"; either value is "N/A" until something stores it.
        SharedPreferences prefs = getActivity().getSharedPreferences("update",
                Context.MODE_PRIVATE);
        currentTime = prefs.getString("time", "N/A");
        currentDate = prefs.getString("date", "N/A");
    }

    /**
     * Rebuilds the static asin and itemList lists from tableName in reverse cursor order, so index
     * i of both lists always describes the same row. Callers then build a new adapter from these
     * lists; reading the lists before this returns would show the previous contents.
     */
    public void openAndQueryDatabase() {

        try {
            DBHelper dbHelper = new DBHelper(getActivity());
            newDB = dbHelper.getWritableDatabase();

            // SELECT * returns every column; the reads below look columns up by name, so column
            // order in the table doesn't matter.
            Cursor c = newDB.rawQuery("SELECT * FROM " + tableName, null);

            // Clearing comes after the query succeeds, so if opening or querying throws, the lists
            // keep their previous contents and the list still shows the old data.
            asin.clear();
            itemList.clear();

            // Checking if no records found
            if (c != null && (c.moveToLast())) {

                // The row last in cursor order is added first and becomes index 0, so for rows a,
                // b, c the list shows c, b, a.
                do {

                    // The same asin value is stored in both lists; asin holds just the keys passed
                    // to the adapter as its first array.
                    asin.add(c.getString(c.getColumnIndex("asin")));

                    itemList.add(new Item(c.getString(c.getColumnIndex("asin")),
                            c.getString(c.getColumnIndex("title")),
                            c.getString(c.getColumnIndex("currentPrice")),
                            c.getString(c.getColumnIndex("currencyCode")),
                            c.getString(c.getColumnIndex("previousPrice")),
                            c.getString(c.getColumnIndex("targetPrice")),
                            c.getString(c.getColumnIndex("bestPrice")),
                            c.getString(c.getColumnIndex("variation")),
                            c.getString(c.getColumnIndex("image")),
                            c.getString(c.getColumnIndex("priceDifference")),
                            c.getString(c.getColumnIndex("updateTime")),
                            c.getString(c.getColumnIndex("endpoint")),
                            c.getString(c.getColumnIndex("prime")),
                            c.getString(c.getColumnIndex("buylink")),
                            c.getString(c.getColumnIndex("brand")),
                            c.getString(c.getColumnIndex("mediumImage"))));

                } while (c.moveToPrevious());
            }
            // Only the cursor is closed here; the finally block below closes the database on both
            // the success and the failure path.
            c.close();

        } catch (SQLiteException se) {
            Log.e(getClass().getSimpleName(), "Could not create or Open the database");

        } finally {
            // newDB is checked because the field is null until a database has been opened once.
            if (newDB != null) {
                newDB.close();
            }
        }
    }

    /**
     * Static and parallel: these lists are shared by every instance of this fragment and are
     * overwritten by each openAndQueryDatabase call.
     */
    static ArrayList<String> asin = new ArrayList<String>();
    static ArrayList<Item> itemList = new ArrayList<Item>();

    /**
     * The same table name is used for reads, updates and deletes throughout the class.
     */
    private String tableName = DBHelper.tableName;
    private SQLiteDatabase newDB;

    /**
     * Loads the items and sets the adapter before inflating; ListFragment keeps the adapter and
     * applies it to its list once the view exists. The layout must contain a ListView with id
     * android.R.id.list for that to work.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        openAndQueryDatabase();
        adapter = new myListAdapter(getActivity(),
                stringArrayListToArray(asin),
                itemArrayListToArray(itemList));

        setListAdapter(adapter);
        final View v = inflater.inflate(R.layout.fragment_two, container, false);

        // These assignments overwrite the static fields, so after a rotation or re-creation they
        // point at the new view's widgets.
        bg = (ImageView) v.findViewById(R.id.background);
        emptyImg = (ImageView) v.findViewById(R.id.tag);
        emptyText = (TextView) v.findViewById(R.id.emptyMessage);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);

        wishlistLoadingPanel = (ProgressBar) v.findViewById(R.id.wishlistLoadingPanel);

        // Swipe-to-refresh asks for a price update at most once every ten minutes and only when
        // the list has items; the spinner is always cleared after five seconds.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Refresh items

                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getContext());

                // A default of 0 makes the first swipe always exceed the ten-minute gap, since
                // currentTimeMillis is far larger than 600000.
                Long lastSwipeTime = prefs.getLong("priceSwipeUpdate", 0L);
                Long currentTime = System.currentTimeMillis();
                Long timeDiff = currentTime - lastSwipeTime;

                // With an empty list there is nothing to update, so only the five-second spinner
                // timeout runs.
                if (getListView().getAdapter().getCount() > 0) {

                    // 10 minutes
                    if (timeDiff > 600000) {

                        // The stamp is saved before sending, so a swipe 300000 ms after the last
                        // one gives timeDiff 300000, which is not above 600000, and no broadcast
                        // is sent.
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("priceSwipeUpdate", currentTime);
                        editor.apply();

                        // A system-wide broadcast with this action; whatever handles it is outside
                        // this class, and a later "DB Change" local broadcast also stops the
                        // spinner in the receiver below.
                        Intent intent = new Intent("com.example.alarm.notifier");
                        getActivity().sendBroadcast(intent);
                    }
                }

                // The delayed reset ends the spinner even when no broadcast was sent, e.g. when
                // throttled or when the list is empty.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        swipeRefresh.setRefreshing(false);
                    }
                }, 5000); // 5000 milliseconds delay
            }
        });

        // Empty-state views are shown and raised over the list when there are no items, and hidden
        // otherwise; the receiver repeats this same check after each reload.
        if (adapter.getCount() == 0) {

            bg.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyImg.setVisibility(View.VISIBLE);

            // bringToFront puts each view on top within its parent, so the message and image draw
            // above the list.
            bg.bringToFront();
            emptyText.bringToFront();
            emptyImg.bringToFront();

        } else {

            bg.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyImg.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Reloads the list each time a "DB Change" local broadcast arrives. The first visible position
     * is restored only when the intent's "Mode" extra is "RefreshOnly"; any other mode, or none,
     * leaves the new adapter showing from the top.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Without a view (e.g. after onDestroyView) there is no list to refresh; onCreateView
            // reads the database again when the view comes back.
            if (getView() == null) {
                return;
            }

            // Captured before the adapter is replaced, because setting a new adapter resets the
            // scroll position.
            int position = getListView().getFirstVisiblePosition();

            openAndQueryDatabase();
            adapter = new myListAdapter(getActivity(),
                    stringArrayListToArray(asin),
                    itemArrayListToArray(itemList));

            // getListView is safe to use here because getView was checked above, and ListFragment
            // then has its list.
            setListAdapter(adapter);

            if (adapter.getCount() == 0) {

                bg.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyImg.setVisibility(View.VISIBLE);

                bg.bringToFront();
                emptyText.bringToFront();
                emptyImg.bringToFront();

            } else {

                bg.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
                emptyImg.setVisibility(View.GONE);
            }

            // Stops a spinner started by a swipe, whether or not the swipe caused this change.
            swipeRefresh.setRefreshing(false);

            // A missing extra becomes "N/A" so the equals check below never runs on null.
            String changeMode = intent.getStringExtra("Mode");

            if (changeMode == null) {
                changeMode = "N/A";
            }

            if (changeMode.equals("RefreshOnly")) {

                getListView().setSelection(position);
            }
        }
    };

    /**
     * Pairs with the registration in onCreate; without it the local broadcast manager would keep
     * calling a destroyed fragment's receiver.
     */
    @Override
    public void onDestroy() {

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    /**
     * Builds the item dialog: the value returned by getItemAtPosition is used as the asin key, the
     * matching row fills the header and the click-state fields, and an action list offers the four
     * actions. itemPosition is kept so the nested callbacks can find the same list entry later.
     */
    @Override
    public void onListItemClick(ListView l, View v, final int pos, long id) {

        super.onListItemClick(l, v, pos, id);

        final int itemPosition = pos;

        // The no-action-bar Holo theme lets the custom title view fill the top of the dialog.
        final AlertDialog.Builder itemPrompt = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.custom_title_no_border, null, false);

        TextView textTitle = (TextView) titleView.findViewById(R.id.title);
        final TextView brand = (TextView) titleView.findViewById(R.id.brand);
        final TextView currentPrice = (TextView) titleView.findViewById(R.id.currentprice);

        final Button setTargetPriceInfo1 = (Button) titleView.findViewById(R.id.setTargetPriceInfo);

        final TextView targetPrice = (TextView) titleView.findViewById(R.id.targetprice);
        final TextView targetPriceText1 = (TextView) titleView.findViewById(R.id.targetpricetext);

        final ImageView imageView = (ImageView) titleView.findViewById(R.id.icon);
        final ImageView primeView = (ImageView) titleView.findViewById(R.id.prime);

        // A local connection, separate from the newDB field, used only for this header query and
        // closed after it.
        SQLiteDatabase DB = new DBHelper(getContext()).getWritableDatabase();

        // The asin is bound as a ? parameter, so no quoting is needed here.
        Cursor cursor = DB.query(tableName, new String[]{"asin",
                        "currentPrice",
                        "brand",
                        "prime",
                        "targetPrice",
                        "mediumImage",
                        "previousPrice",
                        "variation",
                        "image",
                        "title",
                        "currencyCode"},
                "asin=?", new String[]{getListView()
                        .getItemAtPosition(pos).toString()}, null, null, null, null);

        // The header and the click-state fields are filled from the first matching row; when no
        // row matches, the header stays as inflated and the fields keep what an earlier click
        // left.
        if (cursor != null && cursor.moveToFirst()) {

            imageString = cursor.getString(cursor.getColumnIndex("image"));
            mediumImageString = cursor.getString(cursor.getColumnIndex("mediumImage"));

            // An empty image URL falls back to a bundled drawable; noPlaceholder leaves the view
            // blank until loading finishes.
            if (imageString.isEmpty()) {
                Picasso.with(getContext()).load(R.drawable.amazon).noPlaceholder().into(imageView);
            } else {
                Picasso.with(getContext()).load(imageString).noPlaceholder().into(imageView);
            }

            titleString = cursor.getString(cursor.getColumnIndex("title"));
            textTitle.setText(titleString);


            brandString = cursor.getString(cursor.getColumnIndex("brand"));

            // An empty brand hides the line; otherwise it shows as "by " followed by the brand.
            if (brandString.isEmpty()) {
                brand.setVisibility(View.GONE);
            } else {
                brand.setText("by " + brandString);
            }

            currencyCode = cursor.getString(cursor.getColumnIndex("currencyCode"));
            currentPriceString = cursor.getString(cursor.getColumnIndex("currentPrice"));
            targetPriceString = cursor.getString(cursor.getColumnIndex("targetPrice"));
            prime = cursor.getString(cursor.getColumnIndex("prime"));

            // "N/A" must be caught before currencyFormatter, because parseDouble would throw on
            // it.
            if (!currentPriceString.equals("N/A")) {

                currentPrice.setText(currencyFormatter(currencyCode, currentPriceString));

            } else if (currentPriceString.equals("N/A")) {

                currentPrice.setText("N/A");
            }

            // A target of "N/A" means none is set, so the value, its label and the info button are
            // all hidden; any other value shows all three with the formatted amount.
            if (targetPriceString.equals("N/A")) {

                targetPrice.setVisibility(View.GONE);
                targetPriceText1.setVisibility(View.GONE);
                setTargetPriceInfo1.setVisibility(View.GONE);
                targetPrice.setText("N/A");

            } else {

                targetPrice.setVisibility(View.VISIBLE);
                targetPriceText1.setVisibility(View.VISIBLE);
                setTargetPriceInfo1.setVisibility(View.VISIBLE);

                targetPrice.setText(currencyFormatter(currencyCode, targetPriceString));

            }

            // Only the exact text "1" shows the badge; any other value hides the view.
            if (prime.equals("1")) {
                primeView.setImageResource(R.drawable.prime3);
            } else {
                primeView.setVisibility(View.GONE);
            }
        }
        // The cursor and connection are released before any sub-dialog opens, since each action
        // opens its own connection.
        cursor.close();
        DB.close();

        // The info button in the header opens a small explanation dialog; a null listener on OK
        // simply lets the dialog close.
        setTargetPriceInfo1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                builder.setTitle(getString(R.string.target_price_info));
                builder.setMessage(getString(R.string.target_price_info_message));
                builder.setNeutralButton(getString(R.string.ok),
                        null);
                AlertDialog alertdialog = builder.create();

                alertdialog.show();

                // The window background is made transparent after show so only the layout's own
                // background is visible.
                alertdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        });

        itemPrompt.setCustomTitle(titleView);

        // The order of these entries fixes pos 0 to 3 in the item click handler below; reordering
        // them means changing those branches too.
        final String[] itemActions = new String[]{getString(R.string.set_target_price),
                getString(R.string.buy_now),
                getString(R.string.price_history),
                getString(R.string.remove_item)};

        // Null listeners give buttons that just close the dialog, as AlertDialog does after a
        // button click.
        itemPrompt.setNegativeButton(getString(R.string.cancel),
                null);

        itemPrompt.setPositiveButton(getString(R.string.done),
                null);

        // The listener passed here does nothing; the real handling is set on the dialog's ListView
        // in onShow. AlertDialog's own item handling closes the dialog after a pick, and replacing
        // it keeps this dialog open so its header can be updated after a new target is saved.
        itemPrompt.setItems(itemActions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The window exists once create returns, so its background can be set before show.
        final AlertDialog alertDialog = itemPrompt.create();

        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The dialog's ListView is only usable once the dialog is shown, so the item listener is
        // installed in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                // pos here is the action index in itemActions, not the list position of the
                // tracked item; the item is found through itemPosition.
                alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> l, View v, final int pos, long id) {

                        // Target-price branch: a second dialog with an edit field reformats each
                        // digit typed as an amount in the item's currency, and OK stores the value
                        // if it passes the checks.
                        if (pos == 0) {
                            /**************** Set Target Price ****************/


                            final AlertDialog.Builder setTargetPricePrompt = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                            LayoutInflater inflater = getActivity().getLayoutInflater();

                            // Two layouts: one for the dialog's title and one for the body, which
                            // holds the item summary, the edit text and an info button.
                            View titleView2 = inflater.inflate(R.layout.custom_title_no_divider, null, false);
                            View titleView1 = inflater.inflate(R.layout.edittext, null, false);

                            final EditText editTextView = (EditText) titleView1.findViewById(R.id.editText);

                            final TextView textTitle = (TextView) titleView2.findViewById(R.id.dialogTitleText);

                            final Button setTargetPriceInfo = (Button) titleView1.findViewById(R.id.setTargetPriceInfo);

                            final ImageView imageView = (ImageView) titleView2.findViewById(R.id.dialogTitleImage);
                            textTitle.setText(getString(R.string.set_target_price));
                            imageView.setImageResource(R.drawable.money_48);

                            setTargetPricePrompt.setCustomTitle(titleView2);

                            final TextView targetTextTitle = (TextView) titleView1.findViewById(R.id.title);
                            final TextView brand = (TextView) titleView1.findViewById(R.id.brand);
                            final ImageView icon = (ImageView) titleView1.findViewById(R.id.icon);
                            final TextView currentPrice = (TextView) titleView1.findViewById(R.id.currentprice);
                            final ImageView primeView = (ImageView) titleView1.findViewById(R.id.prime);

                            // Filled from the click-state fields, so it shows the item whose row
                            // was read when the list item was clicked.
                            targetTextTitle.setText(titleString);
                            brand.setText(brandString);

                            setTargetPriceInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
                                    builder.setTitle(getString(R.string.target_price_info));
                                    builder.setMessage(getString(R.string.target_price_info_message));
                                    builder.setNeutralButton(getString(R.string.ok),
                                            null);
                                    AlertDialog alertdialog = builder.create();

                                    alertdialog.show();

                                    alertdialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                                }
                            });

                            // Same "N/A" guard as the header, since currencyFormatter can't parse
                            // that text.
                            if (!currentPriceString.equals("N/A")) {
                                currentPrice.setText(currencyFormatter(currencyCode, currentPriceString));
                            } else if (currentPriceString.equals("N/A")) {
                                currentPrice.setText("N/A");
                            }

                            if (imageString.isEmpty()) {
                                Picasso.with(getContext()).load(R.drawable.amazon).noPlaceholder().into(icon);
                            } else {

                                Picasso.with(getContext()).load(imageString).noPlaceholder().into(icon);
                            }

                            if (prime.equals("1")) {
                                primeView.setImageResource(R.drawable.prime3);
                            } else {
                                primeView.setVisibility(View.GONE);
                            }

                            // Stored in the field so the watcher and the OK handler, which run
                            // later, act on this dialog's edit text.
                            input = editTextView;

                            // Turns the header's formatted target back into digits and formats it
                            // again to prefill the field, e.g. "$19.99" drops ".", "$" and spaces
                            // to "1999" and shows "$19.99" again; for EUR "19,99 €" also becomes
                            // "1999".
                            if (!targetPriceString.equals("N/A")) {

                                input.setText(currencyFormatter(currencyCode, targetPrice.getText().toString()
                                        .replace(".", "")
                                        .replace(",", "")
                                        .replace("\u00A3", "")
                                        .replace("$", "")
                                        .replace("R", "")
                                        .replace("￥", "").replace("\u00A5", "")
                                        .replace("\u20AC", "")
                                        .replace("\u20B9", "")
                                        .replaceAll("[\\s\u00A0]+", "")));
                            } else {
                                input.setText("N/A");
                            }

                            // A number input type keeps the keyboard to digits; the watcher then
                            // treats the digit string as minor units.
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);
                            input.setSelection(input.getText().length());
                            input.setFocusable(true);
                            input.requestFocus();

                            // Each change rewrites the whole field as a formatted amount, so
                            // digits shift left into the cents: typing 5 after "$19.99" gives
                            // "$19.995", digits "19995", and the field becomes "$199.95"; deleting
                            // from "$19.99" gives "$19.9", digits "199", and "$1.99".
                            TextWatcher filterTextWatcher = new TextWatcher() {

                                // setText inside afterTextChanged fires this watcher again; the
                                // flag makes those nested calls return at once so the rewrite runs
                                // once per edit.
                                private boolean isInAfterTextChanged;

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }

                                @Override
                                public synchronized void afterTextChanged(Editable s) {

                                    if (!isInAfterTextChanged) {

                                        isInAfterTextChanged = true;

                                        // "N/A" is swapped for "0" so the formatting below has a
                                        // number to work on.
                                        if (input.getText().toString().equals("N/A")) {
                                            input.setText("0");
                                        }

                                        // Removes separators, symbols, spaces and the letters N, /
                                        // and A, so a key typed after "N/A" survives alone: "N/A5"
                                        // becomes "5" and shows as "$0.05" for USD.
                                        input.setText(currencyFormatter(currencyCode, input.getEditableText().toString()
                                                .replace(".", "")
                                                .replace(",", "")
                                                .replace("\u00A3", "")
                                                .replace("$", "")
                                                .replace("R", "")
                                                .replace("￥", "").replace("\u00A5", "")
                                                .replace("\u20AC", "")
                                                .replace("\u20B9", "")
                                                .replace("N", "")
                                                .replace("/", "")
                                                .replace("A", "")
                                                .replaceAll("[\\s\u00A0]+", "")));

                                        // The digits are read again from the newly formatted text;
                                        // "N/A" and its pieces map to "0" so parseDouble never
                                        // sees letters.
                                        String priceDigits = input.getEditableText().toString()
                                                .replace(".", "")
                                                .replace(",", "")
                                                .replace("\u00A3", "")
                                                .replace("$", "")
                                                .replace("R", "")
                                                .replace("￥", "").replace("\u00A5", "")
                                                .replace("\u20AC", "")
                                                .replace("\u20B9", "")
                                                .replace("N/A", "0")
                                                .replace("N/", "0")
                                                .replace("N", "0")
                                                .replaceAll("[\\s\u00A0]+", "");


                                        // For the euro, the de-DE format puts the symbol after the
                                        // amount with a separating space, so the cursor is placed
                                        // two characters from the end, just before that space and
                                        // symbol.
                                        if (input.getText().toString().contains("\u20AC")) {

                                            // A zero amount becomes "N/A", which the OK handler
                                            // treats as clearing the target.
                                            if (Double.parseDouble(priceDigits) == 0.0) {

                                                input.setText("N/A");
                                                input.setSelection(input.getText().length());


                                            } else {

                                                input.setSelection(input.getText().length() - 2);
                                            }
                                            // The flag is cleared in each branch so the next user
                                            // edit is handled.
                                            isInAfterTextChanged = false;

                                        } else {
                                            if (Double.parseDouble(priceDigits) == 0.0) {
                                                input.setText("N/A");

                                            }

                                            // For other currencies the symbol comes first, so the
                                            // cursor goes to the end, after the last digit.
                                            input.setSelection(input.getText().length());
                                            isInAfterTextChanged = false;
                                        }
                                    }
                                }
                            };

                            // Attached after the prefill so setting the initial text doesn't run
                            // the watcher.
                            input.addTextChangedListener(filterTextWatcher);

                            setTargetPricePrompt.setView(titleView1);

                            // This empty listener only makes the button appear; its click handling
                            // is replaced in onShow so a rejected value leaves the dialog open.
                            setTargetPricePrompt.setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    });
                            setTargetPricePrompt.setNegativeButton(getString(R.string.cancel),
                                    null);

                            final AlertDialog alertDialog2 = setTargetPricePrompt.create();

                            alertDialog2.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialog) {

                                    // Replacing the button's own click listener skips
                                    // AlertDialog's automatic dismiss, so each accepting branch
                                    // below calls dismiss itself and the too-high branch leaves
                                    // the dialog open.
                                    Button p = alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE);

                                    p.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {

                                            // Digits in minor units, e.g. "$15.00" becomes "1500",
                                            // compared below against currentPriceString in the
                                            // same units.
                                            String priceDigits = input.getEditableText().toString()
                                                    .replace(".", "")
                                                    .replace(",", "")
                                                    .replace("\u00A3", "")
                                                    .replace("$", "")
                                                    .replace("R", "")
                                                    .replace("￥", "").replace("\u00A5", "")
                                                    .replace("\u20AC", "")
                                                    .replace("\u20B9", "")
                                                    .replace("N/A", "0")
                                                    .replace("N/", "0")
                                                    .replace("N", "0")
                                                    .replaceAll("[\\s\u00A0]+", "");

                                            // Zero clears the target: "N/A" is stored and shown,
                                            // and the toasts say no target is set.
                                            if (Double.parseDouble(priceDigits) == 0.0) {

                                                priceDigits = "N/A";

                                                DBHelper dbHelper = new DBHelper(getActivity());
                                                newDB = dbHelper.getWritableDatabase();

                                                ContentValues data = new ContentValues();
                                                data.put("targetPrice", priceDigits);
                                                // The asin is quote-escaped with doubleQuote and
                                                // concatenated into the where clause, matching the
                                                // row by exact value.
                                                newDB.update(tableName, data,
                                                        "asin='"
                                                                + doubleQuote(getListView().getItemAtPosition(itemPosition).toString()) + "'", null);
                                                newDB.close();

                                                // The list is rebuilt from the database so the row
                                                // shows the new target. The selection is then
                                                // restored to itemPosition because a new adapter
                                                // resets the scroll position.
                                                openAndQueryDatabase();
                                                // Rebuilt from the database so the row shows its new
                                                // target, then scrolled back to itemPosition.
                                                adapter = new myListAdapter(getActivity(),
                                                        stringArrayListToArray(asin),
                                                        itemArrayListToArray(itemList));

                                                setListAdapter(adapter);

                                                getListView().setSelection(itemPosition);

                                                alertDialog2.dismiss();
                                                // priceDigits is "N/A" at this point, so the header
                                                // text and the stored field both become "N/A".
                                                targetPrice.setText(priceDigits);
                                                targetPriceString = priceDigits;

                                                Toast.makeText(getActivity(),
                                                        getString(R.string.no_target_price_set),
                                                        Toast.LENGTH_SHORT).show();

                                                Toast.makeText(getActivity(),
                                                        getString(R.string.no_target_price_set_message),
                                                        Toast.LENGTH_LONG).show();


                                            } else if (currentPriceString.equals("N/A")) {


                                                // With no known current price there is nothing to
                                                // compare against, so any non-zero target is
                                                // accepted and stored.
                                                DBHelper dbHelper = new DBHelper(getActivity());
                                                newDB = dbHelper.getWritableDatabase();

                                                ContentValues data = new ContentValues();
                                                data.put("targetPrice", priceDigits);
                                                newDB.update(tableName, data,
                                                        "asin='"
                                                                + doubleQuote(getListView().getItemAtPosition(itemPosition).toString()) + "'", null);
                                                newDB.close();

                                                openAndQueryDatabase();
                                                adapter = new myListAdapter(getActivity(),
                                                        stringArrayListToArray(asin),
                                                        itemArrayListToArray(itemList));

                                                setListAdapter(adapter);

                                                getListView().setSelection(itemPosition);

                                                // The string resource's "XXX" placeholder is
                                                // replaced with the formatted target, e.g. "1500" as
                                                // USD gives "$15.00".
                                                Toast targetPriceSetToast = Toast.makeText(getActivity(),
                                                        getString(R.string.target_price_set_to).replace("XXX",
                                                                currencyFormatter(currencyCode, priceDigits)),
                                                        Toast.LENGTH_SHORT);
                                                targetPriceSetToast.setGravity(Gravity.CENTER, 0, 0);
                                                targetPriceSetToast.show();

                                                Toast targetPriceSetLongToast = Toast.makeText(getActivity(),
                                                        getString(R.string.target_price_set_to_toast).replace("XXX",
                                                                currencyFormatter(currencyCode, priceDigits)),
                                                        Toast.LENGTH_LONG);
                                                targetPriceSetLongToast.setGravity(Gravity.CENTER, 0, 0);
                                                targetPriceSetLongToast.show();


                                                alertDialog2.dismiss();

                                                targetPrice.setText(currencyFormatter(currencyCode, priceDigits));
                                                targetPriceString = priceDigits;

                                            } else if ((Double.parseDouble(priceDigits) < Double.parseDouble(currentPriceString))
                                                    || (Double.parseDouble(priceDigits) == 901109.0)) {

                                                // Accepted when the target is below the current
                                                // price, both in minor units, or equals 901109.0:
                                                // with current "1999", target "1500" passes, while
                                                // "2500" falls to the rejection below.
                                                DBHelper dbHelper = new DBHelper(getActivity());
                                                newDB = dbHelper.getWritableDatabase();

                                                ContentValues data = new ContentValues();
                                                data.put("targetPrice", priceDigits);
                                                newDB.update(tableName, data,
                                                        "asin='"
                                                                + doubleQuote(getListView().getItemAtPosition(itemPosition).toString()) + "'", null);
                                                newDB.close();

                                                openAndQueryDatabase();
                                                adapter = new myListAdapter(getActivity(),
                                                        stringArrayListToArray(asin),
                                                        itemArrayListToArray(itemList));

                                                setListAdapter(adapter);

                                                getListView().setSelection(itemPosition);

                                                Toast targetPriceSetToast = Toast.makeText(getActivity(),
                                                        getString(R.string.target_price_set_to).replace("XXX",
                                                                currencyFormatter(currencyCode, priceDigits)),
                                                        Toast.LENGTH_SHORT);
                                                targetPriceSetToast.setGravity(Gravity.CENTER, 0, 0);
                                                targetPriceSetToast.show();

                                                Toast targetPriceSetLongToast = Toast.makeText(getActivity(),
                                                        getString(R.string.target_price_set_to_toast).replace("XXX",
                                                                currencyFormatter(currencyCode, priceDigits)),
                                                        Toast.LENGTH_LONG);
                                                targetPriceSetLongToast.setGravity(Gravity.CENTER, 0, 0);
                                                targetPriceSetLongToast.show();


                                                alertDialog2.dismiss();

                                                // The header shows the formatted target, and
                                                // targetPriceString keeps the raw digits for the
                                                // visibility check below.
                                                targetPrice.setText(currencyFormatter(currencyCode, priceDigits));
                                                targetPriceString = priceDigits;

                                            } else {
                                                // Rejected as too high: nothing is stored and the
                                                // dialog stays open so the value can be changed.
                                                Toast toast2 = Toast.makeText(getActivity(),
                                                        getString(R.string.target_price_too_high),
                                                        Toast.LENGTH_LONG);
                                                toast2.setGravity(Gravity.CENTER, 0, 0);
                                                toast2.show();
                                            }

                                            // Runs after every branch, syncing the outer dialog's
                                            // header with targetPriceString; after a rejection the
                                            // header stays as it was.
                                            if (targetPriceString.equals("N/A")) {

                                                targetPrice.setVisibility(View.GONE);
                                                targetPriceText1.setVisibility(View.GONE);
                                                setTargetPriceInfo1.setVisibility(View.GONE);
                                                targetPrice.setText("N/A");

                                            } else {

                                                targetPrice.setVisibility(View.VISIBLE);
                                                targetPriceText1.setVisibility(View.VISIBLE);
                                                setTargetPriceInfo1.setVisibility(View.VISIBLE);

                                                targetPrice.setText(currencyFormatter(currencyCode, targetPriceString));
                                            }

                                        }
                                    });

                                    // The cancel button gets its own listener too, since the
                                    // positive one was replaced, and it just closes the dialog.
                                    Button n = alertDialog2.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    n.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {

                                            alertDialog2.dismiss();
                                        }
                                    });
                                }
                            });
                            // Asking for a visible soft input state opens the keyboard with the
                            // dialog, since the edit field already has focus.
                            alertDialog2.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                            alertDialog2.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                            alertDialog2.show();
                            // The buttons exist only after show, so their backgrounds are set
                            // here.
                            alertDialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(android.graphics.Color.parseColor("#FFFFFFFF"));
                            alertDialog2.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(android.graphics.Color.parseColor("#FFFFFFFF"));

                        } else if (pos == 1) {

                            /**************** Buy Item ****************/
                            String asin = getListView().getItemAtPosition(itemPosition).toString();

                            // Buy branch: a stored buy link is opened directly; otherwise a
                            // background task looks one up.
                            DBHelper dbHelper = new DBHelper(getActivity());
                            newDB = dbHelper.getWritableDatabase();

                            // The asin passed as a bound argument is also run through doubleQuote,
                            // so for a value containing a quote the bound value has the quote
                            // doubled.
                            Cursor cursor = newDB.query(tableName, new String[]{"asin",
                                            "buylink",
                                            "endpoint"},
                                    "asin=?", new String[]{ doubleQuote(asin) }, null, null, null, null);

                            if (cursor != null && cursor.moveToFirst()) {

                                String endpoint = cursor.getString(cursor.getColumnIndex("endpoint"));
                                String buyLink = cursor.getString(cursor.getColumnIndex("buylink"));

                                // An empty stored link means none was saved, so fetchDataTask
                                // fetches one off the main thread.
                                if (!buyLink.isEmpty()) {

                                    // The stored link is appended to the prefix from
                                    // ItemLookup.replaceBuyLinkRedirect and opened in a browser.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(ItemLookup.replaceBuyLinkRedirect() + buyLink));
                                    startActivity(browserIntent);

                                } else {

                                    // Argument order matters: doInBackground reads index 0 as the
                                    // asin and index 1 as the endpoint.
                                    fetchDataTask task = new fetchDataTask();
                                    task.execute(new String[] {asin, endpoint});
                                }
                            }
                            cursor.close();
                            newDB.close();

                        } else if (pos == 2) {
                            /**************** Price History ****************/

                            final AlertDialog.Builder priceHistoryBuilder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                            // Price history branch: reads the item's own history table and shows
                            // it in a list, or an empty message and chart image when it has no
                            // rows.
                            LayoutInflater inflater = getActivity().getLayoutInflater();

                            View titleView2 = inflater.inflate(R.layout.custom_title_no_divider, null, false);
                            View titleView3 = inflater.inflate(R.layout.historyheader, null, false);

                            TextView textTitle = (TextView) titleView2.findViewById(R.id.dialogTitleText);
                            TextView emptyMessage = (TextView) titleView3.findViewById(R.id.emptyMessage);
                            ImageView chart = (ImageView) titleView3.findViewById(R.id.chart);
                            ImageView imageView = (ImageView) titleView2.findViewById(R.id.dialogTitleImage);
                            ListView listView = (ListView) titleView3.findViewById(R.id.list);
                            LinearLayout header = (LinearLayout) titleView3.findViewById(R.id.header);


                            textTitle.setText(getString(R.string.price_change_history));
                            imageView.setImageResource(R.drawable.money_48);

                            priceHistoryBuilder.setCustomTitle(titleView2);

                            priceHistoryBuilder.setPositiveButton(getString(R.string.done),
                                    null);

                            String asin = getListView().getItemAtPosition(itemPosition).toString();
                            String newAsin = asin;

                            // A table name may not start with a digit unless quoted, so such
                            // history tables carry an "A" prefix: "0123456789" gives table
                            // "A0123456789". Removal below drops tables by the same rule.
                            if (Character.isDigit(asin.charAt(0))) {
                                newAsin = "A" + asin;
                            }

                            HistoryEntry[] historyDataPoints = getDataPoints(doubleQuote(newAsin));
                            // Parallel to the entries: each name is the time string of the entry
                            // at the same index.
                            String[] historyDataPointNames = new String[historyDataPoints.length];
                            for (int i = 0; i < historyDataPoints.length; i++) {
                                historyDataPointNames[i] = historyDataPoints[i].getTime();
                            }

                            HistoryAdapter myHistoryAdapter = new HistoryAdapter(getActivity(),
                                    historyDataPoints, historyDataPointNames);

                            // An empty history, including a missing table, hides the list and
                            // header and shows the message and chart image.
                            if (myHistoryAdapter.getCount() > 0) {

                                listView.setAdapter(myHistoryAdapter);

                            } else {

                                listView.setVisibility(View.GONE);
                                header.setVisibility(View.GONE);
                                emptyMessage.setVisibility(View.VISIBLE);
                                chart.setVisibility(View.VISIBLE);
                            }

                            priceHistoryBuilder.setView(titleView3);

                            // No custom button listeners are needed here, so the Done button
                            // closes the dialog in the usual way.
                            AlertDialog graphDialog = priceHistoryBuilder.create();
                            graphDialog.show();

                            graphDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                        } else if (pos == 3) {

                            /**************** Remove Item ****************/


                            final AlertDialog.Builder removePrompt = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

                            // Remove branch: a yes/no confirmation; only yes deletes anything.
                            removePrompt.setTitle(getString(R.string.remove_item));
                            removePrompt.setMessage(getString(R.string.remove_item_confirmation));
                            removePrompt.setNegativeButton(getString(R.string.no),
                                    null);
                            removePrompt.setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Opens the shared newDB field for the delete and
                                            // table drop, and closes it before
                                            // openAndQueryDatabase opens it again.
                                            DBHelper dbHelper = new DBHelper(getActivity());
                                            newDB = dbHelper.getWritableDatabase();

                                            // The item row is deleted and its history table
                                            // dropped before the list is reloaded. Both use
                                            // getItemAtPosition(itemPosition), which still refers
                                            // to this item only while the old adapter is in place.
                                            newDB.delete(tableName, "asin='"
                                                    + doubleQuote(getListView()
                                                    .getItemAtPosition(itemPosition).toString())
                                                    + "'", null);

                                            // Same "A" prefix rule as the history reader, so the
                                            // table dropped is the one created for this item.
                                            if (Character.isDigit(getListView()
                                                    .getItemAtPosition(itemPosition).toString().charAt(0))) {

                                                newDB.execSQL("DROP TABLE IF EXISTS " +
                                                        "A" + doubleQuote(""+getListView()
                                                        .getItemAtPosition(itemPosition).toString()));

                                            } else {

                                                // IF EXISTS makes the drop a no-op when the item
                                                // never had a history table.
                                                newDB.execSQL("DROP TABLE IF EXISTS " +
                                                        doubleQuote(""+getListView()
                                                                .getItemAtPosition(itemPosition).toString()));
                                            }

                                            // The list is reloaded only after the delete and drop,
                                            // since getItemAtPosition must still return this
                                            // item's asin for both.
                                            newDB.close();
                                            openAndQueryDatabase();
                                            adapter = new myListAdapter(getActivity(),
                                                    stringArrayListToArray(asin),
                                                    itemArrayListToArray(itemList));

                                            setListAdapter(adapter);
                                            // Scrolls back near where the removed item was, since
                                            // the new adapter starts from the top.
                                            getListView().setSelection(itemPosition);

                                            // The outer item dialog is closed as well, since it
                                            // describes an item that no longer exists.
                                            alertDialog.dismiss();

                                            // Same empty-state check as the view setup; when items
                                            // remain only the background is hidden here.
                                            if (adapter.getCount() == 0) {

                                                bg.setVisibility(View.VISIBLE);
                                                emptyText.setVisibility(View.VISIBLE);
                                                emptyImg.setVisibility(View.VISIBLE);

                                                bg.bringToFront();
                                                emptyText.bringToFront();
                                                emptyImg.bringToFront();

                                            } else {

                                                bg.setVisibility(View.GONE);
                                                bg.bringToFront();
                                            }
                                        }
                                    });

                            AlertDialog removeDialog = removePrompt.create();
                            removeDialog.show();

                            removeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                        }
                    }
                });
            }
        });

        // The buttons and the dialog's ListView exist only after show, so their colours are set
        // below it.
        alertDialog.show();

        alertDialog.getListView().setBackgroundColor(android.graphics.Color.WHITE);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundColor(android.graphics.Color.parseColor("#FFFFFFFF"));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(android.graphics.Color.parseColor("#FFFFFFFF"));
    }

    /**
     * Looks up a buy link off the main thread and opens it when done; doInBackground takes the
     * asin at index 0 and the endpoint at index 1.
     */
    private class fetchDataTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {

            String endpoint = urls[1];
            String asin = urls[0];

            // ItemLookup.fetchBuyLink runs on the background thread; an empty result falls back to
            // a product page URL built from the asin.
            String buylink = ItemLookup.fetchBuyLink(asin, endpoint);
            if (buylink.isEmpty()) {
                buylink = "http://amazon.com/dp/" + asin;
            }

            return buylink;
        }

        // The browser is started on the main thread, and only while the fragment is still attached.
        @Override
        protected void onPostExecute(String buylink) {
            // isAdded guards startActivity, which needs the fragment to be attached to an
            // activity.
            if (isAdded()) {
                // The fetched link gets the newBuyLinkRedirect prefix, whereas stored links use
                // replaceBuyLinkRedirect.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ItemLookup.newBuyLinkRedirect() + buylink));
                startActivity(browserIntent);
            }
        }
    }

    /**
     * Applies the colour to the first occurrence of spanText only: for text "Price: $5" and
     * spanText "$5", start is 7 and end 9. spanText must occur in text, since indexOf returns -1
     * otherwise and setSpan rejects a negative start. SPAN_INCLUSIVE_INCLUSIVE means text later
     * inserted at either edge takes the style too.
     */
    void setTextWithColorSpan(TextView textView, String text, String spanText, ForegroundColorSpan style) {

        final SpannableStringBuilder sb = new SpannableStringBuilder(text);
        final int start = text.indexOf(spanText);
        final int end = start + spanText.length();
        sb.setSpan(style, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(sb);
    }

    /**
     * Same as setTextWithColorSpan but with a StyleSpan such as bold, with the same rule that
     * spanText must occur in text.
     */
    void setTextWithSpan(TextView textView, String text, String spanText, StyleSpan style) {

        final SpannableStringBuilder sb = new SpannableStringBuilder(text);
        final int start = text.indexOf(spanText);
        final int end = start + spanText.length();
        sb.setSpan(style, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textView.setText(sb);
    }
}
