/*
 * Imports a wishlist into the local item table on a background worker thread. It fetches the
 * wishlist's product codes, looks them up in batches of up to ten, and inserts each new, priced,
 * accessible item along with a per-item history table. A main-thread Handler created in onCreate
 * carries every UI step (loading panel, result dialogs, tab switch) back from the worker thread.
 * For the unpaid version, the row count is checked against a preference-backed limit before each
 * insert, and reaching it stops further inserts and batches and shows a purchase dialog. After
 * each batch that returned a document, a "DB Change" local broadcast is sent.
 */
package com.example.jcrocker.myapplication;

import android.app.AlertDialog;
import android.app.IntentService;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WishlistService extends IntentService {
    /**
     * Reassigned from db.getWritableDatabase() before each insert.
     */
    private SQLiteDatabase newDB;
    String pass;
    /**
     * Per-import tallies reset at the start of onHandleIntent; numberOfWishlistItems holds the
     * Item count of the most recent lookup that returned a document, not a running total.
     */
    int passCount, failCount,duplicateCount,numberOfWishlistItems;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it run on the UI
     * thread while onHandleIntent runs on the worker thread.
     */
    Handler handler;


    public WishlistService() {
        super("WishlistService");

    }

    /**
     * Always posts, even when already on the main thread, and depends on onCreate having set
     * handler first.
     */
    private void runOnUiThread(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * Reads the free-version item cap from default shared preferences under "itemLimit",
     * defaulting to 10 when unset.
     */
    public int getItemLimit(){
        SharedPreferences itemSetting = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int value = itemSetting.getInt("itemLimit", 10);
        return value;
    }


    @Override
    public void onCreate() {
        // Built here because a Handler binds to the looper of the thread that creates it, and only
        // here is that the main thread.
        handler = new Handler();
        // do initializations required

        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DBHelper db = new DBHelper(getApplication());
        String tableName = DBHelper.tableName;
        // Reset per intent because the same service instance handles queued intents one after
        // another.
        pass="";
        passCount=0;
        failCount=0;
        duplicateCount=0;
        numberOfWishlistItems=0;
        // Set once the free-version row limit is reached; it stays true for the rest of this
        // intent and blocks both further inserts and further batch lookups.
        boolean needsProVersion=false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TwoFragment.wishlistLoadingPanel.setVisibility(View.VISIBLE);
                TwoFragment.wishlistLoadingPanel.bringToFront();
            }
        });

        String wishlistId = intent.getStringExtra("wishlistId");
        String endpoint = intent.getStringExtra("endpoint");
        String wishlistEndpoint =intent.getStringExtra("wishlistEndpoint");

        String wishlistAsins= ItemLookup.fetchWishlistAsins(wishlistId,wishlistEndpoint);
        // Matches a comma followed by exactly ten uppercase letters or digits; each match keeps
        // its leading comma, so concatenated matches form a comma-led list such as
        // ",B000000001,B000000002".
        Pattern asinPattern = Pattern.compile("[,][A-Z0-9]{10}");
        Matcher asinMatcher = asinPattern.matcher(wishlistAsins);
        ArrayList<String> itemArrayList = new ArrayList<String>();
        while (asinMatcher.find()) {
            itemArrayList.add(asinMatcher.group(0));
        }
        String[] itemArray = itemArrayList.toArray(new String[itemArrayList.size()]);
        int counter = 0;
        String items = "";

        // With no codes found the loop below does nothing, so this is the only result dialog shown
        // before the loading panel is hidden.
        if (itemArray.length == 0){
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builderNotSupported = new AlertDialog.Builder(MainActivity.context, android.R.style.Theme_Holo_Light_Dialog);
                    LayoutInflater inflaterNotSupported = LayoutInflater.from(getApplication());
                    View dialogViewNotSupported = inflaterNotSupported.inflate(R.layout.custom_title_no_divider, null, false);
                    TextView textTitleCheck = (TextView) dialogViewNotSupported
                            .findViewById(R.id.dialogTitleText);
                    ImageView imageTitleCheck = (ImageView) dialogViewNotSupported
                            .findViewById(R.id.dialogTitleImage);
                    imageTitleCheck.setImageResource(R.drawable.checkmark_48);
                    textTitleCheck.setText(getString(R.string.wishlist_import_results));
                    builderNotSupported.setCustomTitle(dialogViewNotSupported);

                    builderNotSupported.setMessage(getString(R.string.no_wishlist_items));

                    builderNotSupported.setNeutralButton("Close", null);

                    AlertDialog passDialog = builderNotSupported.create();
                    passDialog.show();
                    passDialog.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));

                }
            });
        }

        // Codes accumulate in items and a lookup fires when ten have gathered or the last code is
        // reached; 23 codes give lookups at j = 9, 19 and 22 with 10, 10 and 3 codes. counter and
        // items are reset only after a lookup, so once needsProVersion is true no later batch is
        // sent.
        for (int j = 0; j < itemArray.length; j++) {

            items = items + itemArray[j];

            counter++;

            // look up the collected ASINs in batches of up to 10
            if ((counter >= 10 || j >= (itemArray.length - 1)) && !needsProVersion) {

                Document lookupResult = ItemLookup.fetchWishlistAsinData(items, endpoint);

                if (lookupResult != null) {
                    NodeList nodeWishList = lookupResult.getElementsByTagName("Item");

                    // Overwritten per batch; a document with no Item elements sets this to 0,
                    // which triggers the empty-result dialog below for that batch.
                    numberOfWishlistItems = nodeWishList.getLength();



                    for (int i = 0; i < nodeWishList.getLength(); i++) {
                        Node itemNode = nodeWishList.item(i);
                        NodeList attributeNodeList = itemNode.getChildNodes();

                        // Fields are read by fixed child position, so each Item element must carry
                        // at least eleven children in exactly this order: code, title, price,
                        // currency, variation, image, prime flag, buy link, error code, brand,
                        // medium image.
                        Node asin = attributeNodeList.item(0);
                        Node title = attributeNodeList.item(1);
                        Node price = attributeNodeList.item(2);
                        Node currencyCode = attributeNodeList.item(3);
                        Node variation = attributeNodeList.item(4);
                        Node imglink = attributeNodeList.item(5);
                        Node primeEligible = attributeNodeList.item(6);
                        Node buyLink = attributeNodeList.item(7);
                        Node errorCode = attributeNodeList.item(8);
                        Node brand = attributeNodeList.item(9);
                        Node medImage = attributeNodeList.item(10);
                        String asinStr = asin.getTextContent();
                        String titleStr = title.getTextContent();
                        String priceStr = price.getTextContent();
                        String currencyCodeStr = currencyCode.getTextContent();
                        String variationStr = variation.getTextContent();
                        String imglinkStr = imglink.getTextContent();
                        String primeEligibleStr = primeEligible.getTextContent();
                        String buyLinkStr = buyLink.getTextContent();
                        String errorCodeStr = errorCode.getTextContent();
                        String brandStr = brand.getTextContent();
                        String medImageStr = medImage.getTextContent();


                        boolean cont=false;
                        cont= db.isAsinInDB(asinStr);

                        // Checked before every item. Example with limit 10 and 8 stored rows: two
                        // items are inserted, the third sees 10 >= 10, and it and the rest of the
                        // batch are counted as failures.
                        if(db.isTableExists(DBHelper.tableName) && MainActivity.paidVersion==false){
                            if(db.getRowCount(DBHelper.tableName) >= getItemLimit()){
                                needsProVersion=true;
                            }
                        }

                        // Inserts only when the code is not already stored, the price is not
                        // "N/A", the item lacks the not-accessible error code, and the limit has
                        // not been reached; duplicates are tallied apart from every other
                        // rejection.
                        if (cont == false && !priceStr.equals("N/A") && !errorCodeStr.equals("AWS.ECommerceService.ItemNotAccessible") && (needsProVersion==false)) {
                            newDB = db.getWritableDatabase();
                            // The 19 bound values must follow the table's column order; the price
                            // fills both the third and fifth slots, and unfilled slots get "N/A",
                            // which the list adapter treats as no value.
                            newDB.execSQL("INSERT INTO " + tableName +
                                    " Values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);",
                                    new Object[]{asinStr, titleStr, priceStr, currencyCodeStr, priceStr, "N/A", "N/A", variationStr, imglinkStr, "N/A", "N/A", endpoint, primeEligibleStr, buyLinkStr, brandStr, medImageStr, "N/A", "N/A", "N/A"});

                            // A code starting with a digit gets an "A" prefix for
                            // createHistoryDatabase only, e.g. "0123456789" becomes "A0123456789";
                            // the row above was already inserted with the bare code.
                            if(Character.isDigit(asinStr.charAt(0))){
                                asinStr = "A"+asinStr;
                                db.createHistoryDatabase(asinStr);
                            }else {
                                db.createHistoryDatabase(asinStr);
                            }
                            passCount++;
                        } else {
                            if (cont==true) {
                               duplicateCount++;
                            } else {
                                failCount++;
                            }
                        }

                    }

                    // Sent once per batch that returned a document, after all of that batch's
                    // inserts.
                    Intent DBintent = new Intent("DB Change");
                    LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(DBintent);

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // Switches the pager and tab bar to index 1 only when the tab layout
                            // has a tab there.
                            if (MainActivity.tabLayout.getTabAt(1) != null) {
                                MainActivity.viewPager.setCurrentItem(1);
                                MainActivity.tabLayout.getTabAt(1).select();

                            }
                        }
                    });

                }

                // Reached only in the batch during which the flag got set, since later batches
                // skip the whole lookup branch, so the purchase dialog is posted once per import.
                if(needsProVersion){
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if (MainActivity.tabLayout.getTabAt(1) != null) {

                                        AlertDialog.Builder builderMaxItems = new AlertDialog.Builder(MainActivity.context, android.R.style.Theme_Holo_Light_Dialog);
                                        LayoutInflater inflaterMaxItems = LayoutInflater.from(getApplication());
                                        View dialogViewMaxItems = inflaterMaxItems.inflate(R.layout.custom_title_no_divider, null, false);
                                        TextView textTitleMax = (TextView) dialogViewMaxItems
                                                .findViewById(R.id.dialogTitleText);
                                        ImageView imageTitleMax = (ImageView) dialogViewMaxItems
                                                .findViewById(R.id.dialogTitleImage);
                                        imageTitleMax.setImageResource(R.drawable.brightness_48);
                                        textTitleMax.setText(getString(R.string.pro_version));
                                        builderMaxItems.setCustomTitle(dialogViewMaxItems);
                                        builderMaxItems.setNeutralButton(getString(R.string.close), null);

                                        // The "XXX" placeholder in the message is replaced with
                                        // the current limit, e.g. "10".
                                        builderMaxItems.setMessage(getString(R.string.max_items).replace("XXX","" + getItemLimit()));

                                        builderMaxItems.setPositiveButton(getString(R.string.purchase), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {


                                                    MainActivity.bp.subscribe(MainActivity.activity, "android_price_tracker_paid_version");

                                            }
                                        });

                                        AlertDialog alertDialog = builderMaxItems.create();
                                        alertDialog.show();
                                        alertDialog.getWindow().setBackgroundDrawable(
                                                new ColorDrawable(Color.TRANSPARENT));

                                  }
                               }
                            });
                 }else{
                   // Checked only when the limit was not hit, so a limit-triggered batch shows the
                   // purchase dialog instead of the empty-result dialog.
                   if (numberOfWishlistItems==0){

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            AlertDialog.Builder builderNotSupported = new AlertDialog.Builder(MainActivity.context, android.R.style.Theme_Holo_Light_Dialog);
                            LayoutInflater inflaterNotSupported = LayoutInflater.from(getApplication());
                            View dialogViewNotSupported = inflaterNotSupported.inflate(R.layout.custom_title_no_divider, null, false);
                            TextView textTitleCheck = (TextView) dialogViewNotSupported
                                    .findViewById(R.id.dialogTitleText);
                            ImageView imageTitleCheck = (ImageView) dialogViewNotSupported
                                    .findViewById(R.id.dialogTitleImage);
                            imageTitleCheck.setImageResource(R.drawable.checkmark_48);
                            textTitleCheck.setText(getString(R.string.wishlist_import_results));
                            builderNotSupported.setCustomTitle(dialogViewNotSupported);

                            builderNotSupported.setMessage(getString(R.string.no_wishlist_items));

                            builderNotSupported.setNeutralButton(getString(R.string.close), null);

                            AlertDialog passDialog = builderNotSupported.create();
                            passDialog.show();
                            passDialog.getWindow().setBackgroundDrawable(
                                    new ColorDrawable(Color.TRANSPARENT));

                        }
                    });
                  }
                }
                // Starts the next batch empty; these resets sit inside the lookup branch, so they
                // run only after a lookup was attempted.
                counter = 0;
                items = "";
            }
        }

        // Closed only after all batches, because the loop reuses this helper for every lookup and
        // insert.
        db.close();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Posted last to the same handler, so it runs after every dialog and tab runnable
                // this intent queued.
                TwoFragment.wishlistLoadingPanel.setVisibility(View.GONE);
            }
        });

    }

}
