/*
 * Runs a periodic price check in the background and turns the results into database updates and
 * notifications. onHandleIntent holds a partial wake lock, schedules or cancels the next alarm,
 * and applies the Wi-Fi and connectivity settings. It then sends each country's stored item ids in
 * batches of up to ten to ItemLookup.fetchCurrentPriceX and passes each returned XML document to
 * updateCurrentPrices. That method compares new prices with stored ones, writes the main table and
 * a capped per-item history table, and starts one of the two AsyncTask notifiers. Every part reads
 * the shared context field, which onHandleIntent assigns first.
 */
package com.example.jcrocker.myapplication;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * An IntentService, so onHandleIntent runs on a single worker thread and intents are handled one
 * at a time.
 */
public class SimpleWakefulService extends IntentService {
    /**
     * Assigned at the start of each onHandleIntent run; the network checks, updateCurrentPrices
     * and both notifier tasks read it, so it must be set before any of them is used.
     */
    Context context;
    Activity activity;
    /**
     * Only assigned at the end of updateCurrentPrices; the other methods use their own local
     * preference variables.
     */
    SharedPreferences prefs;

    /**
     * The name given to IntentService names its worker thread.
     */
    public SimpleWakefulService() {
        super("SimpleWakefulService");
    }
    String tableName = DBHelper.tableName;
    int mNotificationId = 1;
    boolean soundFlag=false;
    /**
     * Scales images relative to a density of 3, so a 3.0-density screen gives 1.0 and a
     * 2.0-density screen gives about 0.667.
     */
    public static float getImageFactor(Resources r) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        return metrics.density/3f;
    }
    /**
     * Prices arrive as whole minor units, so every branch but JPY divides by 100 before formatting
     * with a locale that shows that currency: USD "1999" gives $19.99, while JPY "1999" stays
     * 1,999. Any code not listed falls through to the pt-BR locale.
     */
    public String currencyFormatter(String currencyCode, String price){
        String formatted="";
       if (currencyCode.equals("USD")){
           // Only the USD branch turns "N/A" into zero; every other branch passes the string
           // straight to Double.parseDouble.
           if (price.equals("N/A")){
               price="0";
           }
           Locale locale = new Locale("en", "US");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           formatted=fmt.format(priceDouble);
       }
        else if(currencyCode.equals("CAD")){
           Locale locale = new Locale("en", "CA");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           formatted=fmt.format(priceDouble);

       }
       else if(currencyCode.equals("CNY")) {
           Locale locale = new Locale("zh", "CN");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble = (Double.parseDouble(price)) / 100;
           formatted = fmt.format(priceDouble);
       }
       else if(currencyCode.equals("EUR")){
           Locale locale = new Locale("de", "DE");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           formatted=fmt.format(priceDouble);

       }
       else if(currencyCode.equals("INR")){
           Locale locale = new Locale("hi", "IN");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           // The formatted string has "Rs." swapped for the rupee sign followed by a space.
           formatted=fmt.format(priceDouble).replace("Rs.","₹ ");

       }
       else if(currencyCode.equals("JPY")){
           Locale locale = new Locale("ja", "JP");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price));
           formatted=fmt.format(priceDouble);

       }
       else if(currencyCode.equals("MXN")){
           Locale locale = new Locale("es", "MX");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           formatted=fmt.format(priceDouble);

       }
       else if(currencyCode.equals("GBP")){
           Locale locale = new Locale("en", "GB");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           formatted=fmt.format(priceDouble);
       }
       else{
           Locale locale = new Locale("pt", "BR");
           NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
           double priceDouble=(Double.parseDouble(price))/100;
           formatted=fmt.format(priceDouble);

       }

        return formatted;

    }
    /**
     * Returns null when the connection or read throws an IOException; BitmapFactory.decodeStream
     * can also return null for data it cannot decode. Both notifier tasks check for null before
     * scaling.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap bitmap;

        try {
            // An empty URL is replaced by a fixed default image address, so an item without an
            // image still gets a request.
            if (strURL.isEmpty()){
                strURL="http://images.example/s.jpg";
            }
            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            connection.disconnect();
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Uses the context field rather than the service itself, so that field must already be
     * assigned.
     */
    public boolean isNetworkAvailable() {


        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    public boolean isWifiConnected(){
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Checks only the active network, so Wi-Fi that is connected but not active counts as not
        // on Wi-Fi.
        return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // A partial wake lock keeps the CPU running with the screen off for the whole run,
        // including the sleeps between batches.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");
        wakeLock.acquire();
        // Released in the finally block at the end, also when the update throws.
        try {
        // Takes the context stored in AlarmReceiver.context rather than the service's own context;
        // the preferences, alarm and network calls below all go through it.
        context=AlarmReceiver.context;
        SharedPreferences prefs =PreferenceManager.getDefaultSharedPreferences(context);
        // The setting defaults to true, so unless it has been turned off the next alarm is always
        // scheduled.
        boolean priceUpdate=prefs.getBoolean("priceUpdate",true);
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        Intent intentAlarm = new Intent("com.example.alarm.notifier");
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every run, which
        // lets cancel() below match an alarm set on an earlier run.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The branches choose the alarm call by API level: set below KitKat, setExact from KitKat
        // up to before M, and setExactAndAllowWhileIdle from M on, so the alarm still fires in
        // Doze. The delay of 11,000,000 ms is about 3.06 hours of elapsed time since boot.
        if (SDK_INT < Build.VERSION_CODES.KITKAT && priceUpdate) {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 11000000, pendingIntent);
        }
        else if (Build.VERSION_CODES.KITKAT <= SDK_INT && SDK_INT < Build.VERSION_CODES.M && priceUpdate) {
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 11000000, pendingIntent);
        }
        else if(SDK_INT>=Build.VERSION_CODES.M && priceUpdate) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 11000000, pendingIntent);
        }
        else{
            alarmManager.cancel(pendingIntent);
        }
        // Stores when this alarm was handled, in epoch milliseconds, under "gotAlarm".
        Date date= new Date(System.currentTimeMillis());
        SharedPreferences.Editor editor=prefs.edit();
        editor.putLong("gotAlarm",date.getTime());
        editor.apply();
        // After these branches wifiFlag stays true only when Wi-Fi-only updating is on and Wi-Fi
        // is not the active network; a true value blocks the update loop below.
        boolean wifiFlag=prefs.getBoolean("wifi",false);
      if (wifiFlag==true && isWifiConnected()==false){
          //Do nothing - update on wifi only is enable and we are not connected to wifi
          wifiFlag=true;
      }
        else if (wifiFlag==true && isWifiConnected()==true){
          wifiFlag=false;
          //do update because we are connected to wifi and have have wifi only enabled
      }
        soundFlag=false;
        DBHelper dbHelper=new DBHelper(getApplication());
       // Each string holds one country's ids, each preceded by a comma, and index i pairs it with
       // urls[i], so the array's order must match the urls list and it can hold at most twelve
       // entries.
       String[]asins= dbHelper.getAsinsFromDb();//one entry per country code, matched against urls by index
        int numberOfAsins=dbHelper.getRowCount(tableName);

        // The order here must match the order in which getAsinsFromDb returns each country's id
        // string.
        String [] urls={"amazon.com","amazon.com.br","amazon.ca","amazon.cn","amazon.de","amazon.es","amazon.fr","amazon.in","amazon.it","amazon.co.jp","amazon.com.mx","amazon.co.uk"};
        int batchCounter=0;//counts the batches sent to the API
        // Needs at least one stored row, an active network and no Wi-Fi block; otherwise no
        // request is made, but the alarm above is still set.
        if (numberOfAsins>0 && isNetworkAvailable() && wifiFlag==false){
        for (int i=0;i< asins.length;i++){//for each set of Item Ids for each country code

              // Each match includes its leading comma, so ",B00ABCDEFG" is collected whole, and
              // joining the matches gives a comma-separated id list for the request.
              Pattern asinPattern = Pattern.compile("[,][a-zA-Z0-9]{10}");
            Matcher asinMatcher= asinPattern.matcher(asins[i]);
            ArrayList<String> itemArrayList=new ArrayList<>();
            while (asinMatcher.find()){itemArrayList.add(asinMatcher.group(0));}
            String [] itemArray=itemArrayList.toArray(new String[itemArrayList.size()]);
            int counter=0;
            String items="";
            // The request host is formed from the country domain at the same index as the id
            // string.
            String endpoint="webservices."+urls[i];
            for(int j=0;j<itemArray.length;j++){
                items=items+itemArray[j];
                counter+=1;
                // Sends a batch once ten ids are collected or the last id is reached; for example,
                // 23 ids go out as batches of 10, 10 and 3.
                if (counter>=10 ||j>=itemArray.length-1){//if the count for this batch is greater than or equal to 10 or we're at the end of this country code set
                    // A batch is tried up to three times, until one call returns a document; if
                    // all three return null the batch is skipped.
                    Document currentPriceXml=ItemLookup.fetchCurrentPriceX(items,endpoint);
                    if (currentPriceXml!=null){
                        updateCurrentPrices(currentPriceXml);
                    }
                    else{
                        currentPriceXml=ItemLookup.fetchCurrentPriceX(items,endpoint);
                        if (currentPriceXml!=null){
                        updateCurrentPrices(currentPriceXml);
                        }
                        else {
                            currentPriceXml=ItemLookup.fetchCurrentPriceX(items,endpoint);
                            if (currentPriceXml!=null){
                            updateCurrentPrices(currentPriceXml);
                            }
                        }
                    }

                batchCounter+=1;
                    counter=0;
                    items="";
                try {
                  // Waits three seconds after every batch, whether or not it succeeded, which
                  // spaces out requests to the lookup service.
                  Thread.sleep(3000);
                } catch (Exception e) {
                            e.printStackTrace();
                }
                }

            }


        }
        }
        else if (isNetworkAvailable()==false){
        }

        } finally {
            // Releasing in finally keeps the lock from being held after an exception.
            wakeLock.release();
        }
    }
    /**
     * Each item is handled in turn: read the stored price and target, record a history point if
     * the price changed, update the main table, and possibly start a notifier. When the loop ends,
     * a local broadcast tells listeners to refresh and the last-update date and time are saved.
     */
    public void  updateCurrentPrices(Document newPrices) {//Takes in the newPrices XML Document from a fetch, and updates the stored prices in the database
        String buyLink="", imgLink="";
        // The loop runs over the count given in NumberOfItems, not over the length of the Item
        // node list.
        int itemNodeNumber=Integer.parseInt(newPrices.getElementsByTagName("NumberOfItems").item(0).getTextContent());
        NodeList nodelist=newPrices.getElementsByTagName("Item");
        DBHelper dbHelper=new DBHelper(context);//needed for history table access
        SQLiteDatabase DB=dbHelper.getWritableDatabase();
        boolean priceDrop=false,lowerPrice=false;
        for (int i=0;i<itemNodeNumber ;i++ ){// Only Loops when it's got actual items from the API call.
            // Child positions used below: 0 id, 2 current price, 3 currency code, 5 image link, 6
            // prime flag, 7 buy link.
            NodeList itemNodeList=nodelist.item(i).getChildNodes();//ASIN is item 0, current price item 2, currency code item 3, prime item 6
            String asin=itemNodeList.item(0).getTextContent();//Gets the asin
            Cursor cursor=DB.query(tableName,
                    new String[]{"asin","currentPrice","prime","targetPrice","priceDifference","buylink"},"asin=?",
                    new String[]{asin}, null, null, null, null);
            // Both stay "N/A" when no stored row matches the id, which skips the history and
            // target checks below.
            String previousPrice="N/A";//initialize
            String targetPrice="N/A";
            double priceDifferenceAmount=0;
            String priceDifferenceAmountMessage="";
            if (cursor!=null) {
                if (cursor.moveToFirst()){
                    previousPrice = cursor.getString(cursor.getColumnIndex("currentPrice"));
                   targetPrice=cursor.getString(cursor.getColumnIndex("targetPrice"));
                }
                cursor.close();

            }
            String currentPrice=itemNodeList.item(2).getTextContent();
            String currencyCode=itemNodeList.item(3).getTextContent();
            String prime=itemNodeList.item(6).getTextContent();
            if(currentPrice.equals("N/A")||previousPrice.equals("N/A")){//do nothing if no current or previous prices available
            }
            else{//Only tries to update if there's a current price and a previous price
                // The difference is in minor units, for example 1799 - 1999 = -200, which is
                // formatted as a $2.00 drop.
                priceDifferenceAmount=((Double.parseDouble(currentPrice)-Double.parseDouble(previousPrice)));
                // History is written only when the price moved, so an unchanged price leaves the
                // history table as it was.
                if(priceDifferenceAmount!=0){
                    SimpleDateFormat priceHistoryDate = new SimpleDateFormat("MM/dd/yy");
                    SimpleDateFormat priceHistoryTime = new SimpleDateFormat("hh:mm a");
                    String historyPointDate=priceHistoryDate.format(new Date()) ;
                    String historyPointTime=priceHistoryTime.format(new Date()) ;

                    if(priceDifferenceAmount>0){
                        priceDifferenceAmountMessage="+"+currencyFormatter(currencyCode,Double.toString(priceDifferenceAmount));
                    }
                    else if(priceDifferenceAmount<0){
                        // For negative amounts, an opening parenthesis in the formatted text
                        // becomes a minus sign and the closing one is removed, so a "($2.00)" form
                        // becomes "-$2.00".
                        priceDifferenceAmountMessage=currencyFormatter(currencyCode,Double.toString(priceDifferenceAmount)).replace("(","-");
                        priceDifferenceAmountMessage=priceDifferenceAmountMessage.replace(")","");
                    }
                    String newAsin=asin;
                    // History tables are named after the item id, and an unquoted SQL name cannot
                    // begin with a digit, so such ids get an "A" prefix.
                    if (Character.isDigit(asin.charAt(0))) {
                        newAsin="A"+asin;
                    }
                    if(!asin.matches("[a-zA-Z0-9]{10}")){
                        //history tables exist only for item ids of the form the lookups are made with
                    }
                    else if(dbHelper.getRowCount(newAsin)<50){

                        // Values are price, date, time and change message; the table name is built
                        // into the SQL text because it cannot be a bound parameter.
                        DB.execSQL("INSERT INTO "+newAsin+" Values (?,?,?,?);",
                                new Object[]{currencyFormatter(currencyCode,currentPrice),historyPointDate,historyPointTime,priceDifferenceAmountMessage});
                    }
                    else if(dbHelper.getRowCount(newAsin)>=50) {//if the number of rows is greater than or equal to 50
                        // Keeps only the 49 rows with the highest ROWID, so the insert that
                        // follows leaves exactly 50. For example, 50 rows become 49 and then 50
                        // again, dropping the oldest point.
                        DB.execSQL("DELETE FROM "+newAsin+" WHERE ROWID IN (SELECT ROWID FROM "+newAsin+" ORDER BY ROWID DESC LIMIT -1 OFFSET 49)");
                        DB.execSQL("INSERT INTO "+newAsin+" Values (?,?,?,?);",
                                new Object[]{currencyFormatter(currencyCode,currentPrice),historyPointDate,historyPointTime,priceDifferenceAmountMessage});
                    }
                }

            }
            String priceDifference=Double.toString(priceDifferenceAmount);//converts priceDifference to String for inserting into DB
            // With no usable target or current price, no target-price notification is raised.
            if (targetPrice.equals("N/A") || targetPrice.isEmpty() || currentPrice.equals("N/A")){

            }
            else if(Double.parseDouble(currentPrice)<=Double.parseDouble(targetPrice)){//if new price less than or equal to target price
                //send notifications from here

                priceDrop= true;
                lowerPrice= true;
                currencyCode=itemNodeList.item(3).getTextContent();
                imgLink=itemNodeList.item(5).getTextContent();
                buyLink=itemNodeList.item(7).getTextContent();
            }
             // Without a target, any fall from the previous price is still reported through the
             // lower-price notification.
             if(targetPrice.equals("N/A")&& currentPrice.equals("N/A")==false && previousPrice.equals("N/A")==false) {
                 if(Double.parseDouble(currentPrice)<Double.parseDouble(previousPrice)) {
                     lowerPrice = true;
                    currencyCode=itemNodeList.item(3).getTextContent();
                    imgLink=itemNodeList.item(5).getTextContent();
                    buyLink=itemNodeList.item(7).getTextContent();
                }
            }
            if(asin.equals("N/A")){

            }
            else{

                ContentValues con=new ContentValues();
                con.put("currentPrice",currentPrice);
                // previousPrice changes only when the price moved, so it keeps the last different
                // price rather than the last fetched one.
                if(priceDifferenceAmount!=0) {//only puts in a new previous price if the current price has changed
                    con.put("previousPrice", previousPrice);
                }

                con.put("priceDifference",priceDifference);
                con.put("prime",prime);
                DB.update(tableName,con,"asin=?",new String[]{asin});
            }
            // The notifications preference defaults to true when it has never been set.
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
            boolean notification=prefs.getBoolean("notifications",true);
            if(priceDrop==true && notification==true){
                SharedPreferences.Editor editor=prefs.edit();
                int notificationCount=prefs.getInt("notificationCount",0);
                notificationCount++;
                editor.putInt("notificationCount",notificationCount);
                editor.apply();


                // Argument order matters: image link, buy link, currency, price, id, change
                // message, which is the order both tasks read.
                new notifyPriceDropThread().execute(imgLink,buyLink,currencyCode,currentPrice,asin,priceDifferenceAmountMessage);
            }
            else if (lowerPrice==true &&  notification==true){

                SharedPreferences.Editor editor=prefs.edit();
                int notificationCount=prefs.getInt("notificationCount",0);
                notificationCount++;
                editor.putInt("notificationCount",notificationCount);
                editor.apply();
                new notifyLowerPriceThread().execute(imgLink,buyLink,currencyCode,currentPrice,asin,priceDifferenceAmountMessage);
            }
            // Both flags are reset per item so one item's result cannot cause a notification for
            // the next.
            priceDrop=false;
            lowerPrice=false;
            int notificationCount=prefs.getInt("notificationCount",0);
            // Once the stored count passes one million it is set back to 10.
            if (notificationCount>1000000){//Just in case someone gets more than 1million notifications.
                SharedPreferences.Editor editor=prefs.edit();
                editor.putInt("notificationCount",10);
                editor.apply();

            }
        }
        // Sent through LocalBroadcastManager, so only receivers registered for "DB Change" in this
        // app's process get it.
        Intent intent = new Intent("DB Change");
        intent.putExtra("Mode","RefreshOnly");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        DB.close();
        // Assigns the class field; the prefs used inside the loop was a local variable of each
        // iteration.
        prefs=context.getSharedPreferences("update", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        // The saved date and time come from the static fields of TwoFragment, not from this
        // method.
        editor.putString("date",TwoFragment.currentDate);
        editor.putString("time",TwoFragment.currentTime);
        editor.apply();
    }

    /**
     * Downloads the item image off the main thread, then in onPostExecute builds and posts a
     * high-priority notification that the target price was reached.
     */
    public class notifyPriceDropThread extends AsyncTask<String,Void,String> {
        String imageURL;
        String asin="";
        Bitmap  bmURL=null;
        String buyLinkPriceDrop="";
        String currencyCodePriceDrop="";
        String currentPricePriceDrop="";
        String priceDifferenceAmountMessage="";

        @Override
        protected String doInBackground(String...strURL )
        {
            imageURL=strURL[0];
            // getBitmapFromURL does network work, so it runs here in doInBackground and not in
            // onPostExecute.
            bmURL = getBitmapFromURL(imageURL);
            buyLinkPriceDrop=strURL[1];
            currencyCodePriceDrop=strURL[2];
            currentPricePriceDrop=strURL[3];
            priceDifferenceAmountMessage=strURL[5];
            asin = strURL[4];
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
            boolean sound=prefs.getBoolean("sound",true);
            boolean vibration=prefs.getBoolean("vibration",true);
            boolean led=prefs.getBoolean("led",true);
            // Scales the downloaded image by density/3 before it is used as the large icon.
            float multiplier= getImageFactor(context.getResources());
            if (bmURL!=null){
                bmURL=Bitmap.createScaledBitmap(bmURL,(int)(bmURL.getWidth()*multiplier),(int)(bmURL.getHeight()*multiplier),false);}
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setTicker(getString(R.string.target_price_detected).replace("XXX",currencyFormatter(currencyCodePriceDrop,currentPricePriceDrop)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setLargeIcon(bmURL)
                    .setSmallIcon(R.drawable.money_24)
                    .setAutoCancel(false)
                    .setContentTitle(getString(R.string.target_price_detected_title))
                    .setContentText(getString(R.string.price_has_dropped_to).replace("XXX",currencyFormatter(currencyCodePriceDrop,currentPricePriceDrop)));

            if (sound==true){
                mBuilder.setSound(soundUri);
            }
            if (vibration==true){
                // The pattern waits 1000 ms, then vibrates for 1000 ms.
                mBuilder.setVibrate(new long[] { 1000, 1000 });
            }
            if (led==true){
                // The LED is green, on for 300 ms and off for 100 ms.
                mBuilder.setLights(Color.GREEN, 300, 100);
            }

            mNotificationId++;
            // Request code 2 keeps these intents apart from the lower-price ones, which use 1;
            // tapping opens the redirect prefix from ItemLookup followed by the item's buy link.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context,
                    2,
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ItemLookup.replaceBuyLinkRedirect()+buyLinkPriceDrop)),PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from the current time modulo Integer.MAX_VALUE, so a new notification
            // normally gets a new id and does not replace an earlier one.
            int NOTIFICATION_ID=(int)(System.currentTimeMillis()%(Integer.MAX_VALUE));
            mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
            if (mNotificationId >9000){
                mNotificationId=1;
            }
        }
    }

    /**
     * Works the same way as the price-drop task, but its text fills in both the change message and
     * the formatted current price.
     */
    public class notifyLowerPriceThread extends AsyncTask<String,Void,String> {
        String imageURL;
        String asin="";
        Bitmap  bmURL=null;
        String buyLinkPriceDrop="";
        String currencyCodePriceDrop="";
        String currentPricePriceDrop="";
        String priceDifferenceAmountMessage="";

        @Override
        protected String doInBackground(String...strURL )
        {
            imageURL=strURL[0];
            bmURL = getBitmapFromURL(imageURL);
            buyLinkPriceDrop=strURL[1];
            currencyCodePriceDrop=strURL[2];
            currentPricePriceDrop=strURL[3];
            asin = strURL[4];
            priceDifferenceAmountMessage=strURL[5];
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
            boolean sound=prefs.getBoolean("sound",true);
            boolean vibration=prefs.getBoolean("vibration",true);
            boolean led=prefs.getBoolean("led",true);
            float multiplier=getImageFactor(context.getResources());
            if (bmURL!=null){
                bmURL=Bitmap.createScaledBitmap(bmURL,(int)(bmURL.getWidth()*multiplier),(int)(bmURL.getHeight()*multiplier),false);}
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // In the resource strings, "XXX" is replaced with the change message and "YYY" with
            // the formatted current price.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setTicker(getString(R.string.lower_price_detected).replace("XXX",priceDifferenceAmountMessage).replace("YYY",currencyFormatter(currencyCodePriceDrop,currentPricePriceDrop)))
                    .setLargeIcon(bmURL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.money_24)
                    .setAutoCancel(false)
                    .setContentTitle(getString(R.string.lower_price_detected_title))
                    .setContentText(getString(R.string.price_has_been_lowered).replace("XXX",priceDifferenceAmountMessage).replace("YYY",currencyFormatter(currencyCodePriceDrop,currentPricePriceDrop)));
            if (sound==true){
                mBuilder.setSound(soundUri);}
            if (vibration==true){
                mBuilder.setVibrate(new long[] { 1000, 1000 });
            }
            if (led==true){
                // Same green light pattern as the target-price notification.
                mBuilder.setLights(Color.GREEN, 300, 100);
            }

            mNotificationId++;

            // Request code 1 keeps this intent apart from the price-drop one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    context,
                    1,
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(ItemLookup.replaceBuyLinkRedirect()+buyLinkPriceDrop)),PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int NOTIFICATION_ID=(int)(System.currentTimeMillis()%(Integer.MAX_VALUE));
            mNotifyMgr.notify(NOTIFICATION_ID, mBuilder.build());
            if (mNotificationId >9000){
                mNotificationId=1;
            }

        }
    }



    /**
     * A one-off task: fetches the lookup document in the background, then applies it on the main
     * thread. It depends on the service's context field being set already.
     */
    public class fetchCurrentPrices extends AsyncTask<String,Void,String>{
        Document currentPriceXml=null;
        @Override
        protected String doInBackground(String...urls){
            // urls[0] is the comma-joined id list and urls[1] is the endpoint host, the same pair
            // onHandleIntent passes.
            currentPriceXml=ItemLookup.fetchCurrentPriceX(urls[0], urls[1]);
            return "";
        }
        @Override
        protected void onPostExecute(String result){
            // A failed fetch returns null, and then nothing is updated or retried.
            if (currentPriceXml != null){
                updateCurrentPrices(currentPriceXml);
            }

        }

    }
}
