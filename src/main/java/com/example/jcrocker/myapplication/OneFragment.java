/*
 * Hosts a storefront web browser whose toolbar and floating button let the user pick an item page
 * and add that item to a local price-tracking database. onCreateView derives the start URL and the
 * lookup endpoint from a stored storefront index, then configures the WebView, its clients and
 * every button. The floating button is enabled only when the current URL holds a ten-character
 * ASIN-like path segment. Clicking it injects JavaScript that calls back into
 * MyJavaScriptInterface, which starts fetchDataTask. The task fetches item data in the background
 * and shows a chooser whose pick is inserted into the database. The static url, endpoint and
 * baseEndpoint fields are shared state, rewritten whenever the page's storefront or the chosen
 * location changes.
 */
package com.example.jcrocker.myapplication;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kobakei.ratethisapp.RateThisApp;

import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OneFragment extends Fragment{

    /**
     * Toolbar buttons: button goes forward, button1 goes back, button2 reloads, button3 loads url,
     * and button4 opens the storefront picker. They are static, and all of them are dimmed and
     * made unclickable together while an item fetch runs.
     */
    public static Button button, button1, button2, button3, button4;
    static ImageView background;
    Button cancelButton;
    WebSettings webSettings;
    //This is our URL
    public static String url = "https://www.amazon.com/hz/wishlist/ls/lol";
    /**
     * Host handed to ItemLookup.fetchItemData and stored with each Item; it is always
     * "webservices." followed by an entry of urls.
     */
    public static String endpoint = "webservices.amazon.com";
    /**
     * Same storefront domain as endpoint, without the "webservices." prefix.
     */
    public static String baseEndpoint = "amazon.com";
    static WebView webview;
    public static boolean smallWidthResolution = false;
    /**
     * False from the moment a fetch starts until it finishes or is cancelled; while false, the
     * back button does nothing and the 20-second hint may appear.
     */
    public static boolean doneFlag = true;
    /**
     * Parallel to flags: index i in both arrays is the same storefront, and that index is what the
     * "storefront1" preference stores as a string, so valid values run from 0 to 11.
     */
    String [] urls = {"amazon.com", "amazon.com.br","amazon.ca","amazon.cn",  "amazon.de", "amazon.es",
            "amazon.fr", "amazon.in", "amazon.it", "amazon.co.jp", "amazon.com.mx", "amazon.co.uk"};
    Integer[] flags = {R.drawable.us, R.drawable.brazil, R.drawable.canada, R.drawable.china, R.drawable.germany, R.drawable.spain, R.drawable.france, R.drawable.india, R.drawable.italy, R.drawable.japan, R.drawable.mexico, R.drawable.uk};
    private SQLiteDatabase newDB;
    private String tableName = DBHelper.tableName;
    /**
     * Written by fetchDataTask.doInBackground on a worker thread and read in onPostExecute; it
     * stays null when the lookup returns nothing.
     */
    Document itemData = null;

    /**
     * Millisecond time of the last onPageStarted, used so that progress updates within one second
     * of a page start cannot enable the floating button.
     */
    long onPageStartedTimestamp;
    static FloatingActionButton fab1;
    ProgressBar spinner;

    View v;

    /**
     * Holds the running fetch so cancelButton can cancel it; it is replaced each time the
     * JavaScript bridge starts a new task.
     */
    AsyncTask fetchTask = null;
    private Bundle webViewBundle;
    /**
     * Read from the "toolbar" preference; when false, all five toolbar buttons are hidden at the
     * end of onCreateView.
     */
    boolean toolbarFlag = true;

    /**
     * Returns the default display's width in raw pixels rather than density-independent units, so
     * the 500 threshold used below depends on screen density.
     */
    private int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Turns a price given in minor currency units into a localized currency string, choosing the
     * locale by currency code. Any non-numeric text left after the cleanup steps makes
     * Double.parseDouble throw.
     */
    public String currencyFormatter(String currencyCode, String price){
        // An empty price is treated as zero, so it formats as a zero amount instead of throwing.
        if(price.equals("")){
            price = "0";
        }
        String s;
        if(currencyCode.equals("USD")) {
            Locale locale = new Locale("en", "US");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);
            double priceDouble = Double.parseDouble(price);
            // Example: USD with "1999" parses to 1999.0, divides to 19.99, and formats as $19.99
            // in the en-US locale.
            priceDouble /= 100;
            s = fmt.format(priceDouble);
        }else if(currencyCode.equals("CAD")){
            Locale locale = new Locale("en", "CA");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            s = fmt.format(Double.parseDouble(price) / 100);
        }else if(currencyCode.equals("CNY")){ //Chinese Yuan
            Locale locale = new Locale("zh", "CN");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            s = fmt.format(Double.parseDouble(price) / 100);
        }else if(currencyCode.equals("EUR")){
            Locale locale = new Locale("de", "DE");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            s = fmt.format(Double.parseDouble(price) / 100);
        }else if(currencyCode.equals("INR")){//Indian Rupee
            Locale locale = new Locale("hi", "IN");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            s = fmt.format(Double.parseDouble(price) / 100);
            // Some locale data renders the rupee symbol as "Rs."; this swaps it for the rupee sign
            // followed by a space.
            s = s.replace("Rs.", "\u20B9 ");
        }else if(currencyCode.equals("JPY")){ //Japanese Yen
            Locale locale = new Locale("ja", "JP");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            // Yen is the only branch not divided by 100, so "1999" formats as a 1,999 yen amount.
            s = fmt.format(Double.parseDouble(price));
        }else if(currencyCode.equals("MXN")){//Mexican Peso
            Locale locale = new Locale("es", "MX");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            // Any "R" character is removed before parsing so that text like "R1999" can still be
            // read as a number.
            price = price.replace("R", "");
            s = fmt.format(Double.parseDouble(price) / 100);
        }else if(currencyCode.equals("GBP")){
            Locale locale = new Locale("en", "GB");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            // A leading pound sign is removed before parsing; the division by 100 still applies.
            price = price.replace("£", "");
            s = fmt.format(Double.parseDouble(price) /100);
        }else{//BRL Brazilian Real
            Locale locale = new Locale("pt", "BR");
            NumberFormat fmt = NumberFormat.getCurrencyInstance(locale);

            s = fmt.format(Double.parseDouble(price) / 100);
        }
        return s;
    }
    /**
     * Maximum number of tracked items for the unpaid version, read from the "itemLimit" preference
     * with 10 as the default.
     */
    public int getItemLimit(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int itemLimit = prefs.getInt("itemLimit", 10);
        return itemLimit;
    }

    /**
     * True only when an active network exists and reports itself connected; a null NetworkInfo,
     * meaning no active network, gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // On the very first start, the storefront index is guessed from the device locale's
        // country and saved, and the flag is then cleared so the guess is never repeated.
        boolean isFirstStart = prefs.getBoolean("firstStartXYZ", true);

        if(isFirstStart) {
            int position = 0;
            String localeCountry = Locale.getDefault().getCountry();
            System.out.println("localeCountry: " + localeCountry);

            // Both GB and IE map to index 11 of urls; any country not listed below keeps the
            // default 0.
            if (localeCountry.equals("GB") || localeCountry.equals("IE")) {//United Kingdom
                position = 11;
            } else if (localeCountry.equals("BR")) {//Brazil
                position = 1;
            } else if (localeCountry.equals("CA")) {//Canada
                position = 2;
            } else if (localeCountry.equals("CN")) {//China
                position = 3;
            } else if (localeCountry.equals("DE")) {//Germany
                position = 4;
            } else if (localeCountry.equals("ES")) {//Spain (Spanish)
                position = 5;
            } else if (localeCountry.equals("FR")) {//France
                position = 6;
            } else if (localeCountry.equals("IN")) {//India
                position = 7;
            } else if (localeCountry.equals("IT")) {//Italy
                position = 8;
            } else if (localeCountry.equals("JP")) {//Japan
                position = 9;
            } else if (localeCountry.equals("MX")) {//Mexico
                position = 10;
            }
            // The index is stored as a String because every reader below parses it with
            // Integer.parseInt.
            SharedPreferences.Editor e = prefs.edit();
            e.putString("storefront1", "" + position);
            e.putBoolean("firstStartXYZ", false);
            e.apply();
        }
        // All three shared fields come from the same stored index; for example "4" gives the https
        // start URL for urls[4], the endpoint "webservices." + urls[4], and urls[4] as the base.
        url = "https://www." + urls[Integer.parseInt(prefs.getString("storefront1", "0"))];
        toolbarFlag = prefs.getBoolean("toolbar", true);
        endpoint = "webservices." + urls[Integer.parseInt(prefs.getString("storefront1", "0"))];
        baseEndpoint = urls[Integer.parseInt(prefs.getString("storefront1", "0"))];

        v = inflater.inflate(R.layout.fragment_one, container, false);

        final ProgressBar Pbar;
        Pbar = (ProgressBar) v.findViewById(R.id.pB1);
        background = (ImageView) v.findViewById(R.id.background);
        spinner = (ProgressBar) v.findViewById(R.id.loadingPanel);

        webview = (WebView) v.findViewById(R.id.webview);
        cancelButton = (Button) v.findViewById(R.id.cancelButton);

        // Cache, history, form data and find matches are cleared before configuring, so each new
        // view starts with an empty back stack.
        webview.clearCache(true);
        webview.clearHistory();
        webview.clearFormData();
        webview.clearMatches();

        webSettings = webview.getSettings();
        // JavaScript must stay enabled, because the floating button extracts the item id by
        // running a javascript: URL that calls the HTMLOUT bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // LOAD_NO_CACHE forces every load to come from the network, which matches the cache
        // clearing above.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Hardware layers are used from KitKat onward and software layers below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else { //Older Android versions
            webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Exposes MyJavaScriptInterface to page scripts as window.HTMLOUT; the injected script in
        // the floating-button handler depends on this exact name.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        webview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again when a new load reports less than 100 and hides it on 100,
                // so the same bar is reused for every load.
                if(progress < 100 && Pbar.getVisibility() == ProgressBar.GONE){
                    Pbar.setVisibility(ProgressBar.VISIBLE);
                }
                Pbar.setProgress(progress);
                if(progress == 100) {
                    Pbar.setVisibility(ProgressBar.GONE);
                }

                long currentTimestamp = new Date().getTime();
                // A second way to enable the floating button during a load: it needs at least 35
                // percent progress, at least 1000 ms since onPageStarted, and a button that is
                // still disabled.
                if (progress >= 35 && currentTimestamp - onPageStartedTimestamp >= 1000 && fab1.isEnabled() == false) {
                    try {
                        // The pattern needs a slash followed by exactly ten uppercase letters or
                        // digits; for "/dp/B00ABCDE12" group 1 is "B00ABCDE12", while a lowercase
                        // id does not match.
                        Pattern asinPattern = Pattern.compile("/([A-Z0-9]{10})");
                        Matcher asinMatcher = asinPattern.matcher(webview.getUrl());

                        if (asinMatcher.find()) {
                            fab1.setEnabled(true);
                            fab1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF125688")));
                        }
                    } catch (Exception x) {
                        x.printStackTrace();
                    }
                }
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            // The handler and runner belong to this client instance, so each onPageStarted posts
            // the same runner and each onPageFinished removes all pending posts of it.
            Handler timeoutHandler = new Handler();
            Runnable runner = new Runnable(){
                public void run(){
                // Runs 10 seconds after a page start if the page has not finished by then, and
                // enables the button when the current URL already matches the item pattern.
                if (fab1.isEnabled() == false){
                try {
                    Pattern asinPattern = Pattern.compile("/([A-Z0-9]{10})");
                    Matcher asinMatcher = asinPattern.matcher(webview.getUrl());
                    if (asinMatcher.find()) {
                        fab1.setEnabled(true);
                        fab1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF125688")));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
                }
            };

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);

                // Cancels the delayed fallback, since the final URL is checked directly below.
                timeoutHandler.removeCallbacks(runner);
                Pattern asinPattern = Pattern.compile("/([A-Z0-9]{10})");
                Matcher asinMatcher = asinPattern.matcher(pageUrl);

                // The finished page alone decides the button state: a match enables it with the
                // colored tint, and anything else disables it and turns it white.
                if (asinMatcher.find()) {
                    fab1.setEnabled(true);
                    fab1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF125688")));
                } else {
                    fab1.setEnabled(false);
                    fab1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFFFF")));
                }
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap bmap) {
                super.onPageStarted(view, url, bmap);
                // Records the start time for the one-second guard in onProgressChanged and resets
                // the floating button until the new page proves it is an item page.
                onPageStartedTimestamp = new Date().getTime();
                fab1.setEnabled(false);
                fab1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFFFF")));

                // Kept so the deals tab is reloaded only when the storefront actually changes.
                String previousEndpoint = OneFragment.endpoint;

                if (pageUrl.contains("amazon.co.uk")) {
                    button4.setBackgroundResource(flags[11]);
                    url = "http://www." + urls[11];
                    endpoint = "webservices." + urls[11];
                    baseEndpoint = urls[11];
                }else if (pageUrl.contains("amazon.com.br")) {
                    button4.setBackgroundResource(flags[1]);
                    url = "http://www." + urls[1];
                    endpoint = "webservices." + urls[1];
                    baseEndpoint = urls[1];
                } else if (pageUrl.contains("amazon.ca")) {
                    button4.setBackgroundResource(flags[2]);
                    url = "http://www." + urls[2];
                    endpoint = "webservices." + urls[2];
                    baseEndpoint = urls[2];
                } else if (pageUrl.contains("amazon.cn")) {
                    button4.setBackgroundResource(flags[3]);
                    url = "http://www." + urls[3];
                    endpoint = "webservices." + urls[3];
                    baseEndpoint = urls[3];
                } else if (pageUrl.contains("amazon.de")) {
                    button4.setBackgroundResource(flags[4]);
                    url = "http://www." + urls[4];
                    endpoint = "webservices." + urls[4];
                    baseEndpoint = urls[4];
                } else if (pageUrl.contains("amazon.es")) {
                    button4.setBackgroundResource(flags[5]);
                    url = "http://www." + urls[5];
                    endpoint = "webservices." + urls[5];
                    baseEndpoint = urls[5];
                } else if (pageUrl.contains("amazon.fr")) {
                    button4.setBackgroundResource(flags[6]);
                    url = "http://www." + urls[6];
                    endpoint = "webservices." + urls[6];
                    baseEndpoint = urls[6];
                } else if (pageUrl.contains("amazon.in")) {
                    button4.setBackgroundResource(flags[7]);
                    url = "http://www." + urls[7];
                    endpoint = "webservices." + urls[7];
                    baseEndpoint = urls[7];
                } else if (pageUrl.contains("amazon.it")) {
                    button4.setBackgroundResource(flags[8]);
                    url = "http://www." + urls[8];
                    endpoint = "webservices." + urls[8];
                    baseEndpoint = urls[8];
                } else if (pageUrl.contains("amazon.co.jp")) {
                    button4.setBackgroundResource(flags[9]);
                    url = "http://www." + urls[9];
                    endpoint = "webservices." + urls[9];
                    baseEndpoint = urls[9];
                } else if (pageUrl.contains("amazon.com.mx")) {
                    button4.setBackgroundResource(flags[10]);
                    url = "http://www." + urls[10];
                    endpoint = "webservices." + urls[10];
                    baseEndpoint = urls[10];
                } else {//US
                    button4.setBackgroundResource(flags[0]);
                    url = "http://www." + urls[0];
                    endpoint = "webservices." + urls[0];
                    baseEndpoint = urls[0];
                    button4.setBackgroundResource(flags[0]);
                }

                // On a storefront change, ThreeFragment's WebView is pointed at the new
                // storefront's "/gp/goldbox/" path and its history is cleared so back cannot
                // return to the old storefront.
                if (!previousEndpoint.equals(endpoint)) {
                    ThreeFragment.webView.loadUrl(url + "/gp/goldbox/");
                    ThreeFragment.webView.clearHistory();
                }
                // Schedules the 10-second fallback that may enable the floating button before the
                // page finishes.
                timeoutHandler.postDelayed(runner, 10000);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // Certificate errors are split by whether the error URL or the current view URL
                // contains the storefront name, and by a stored "always allow" choice.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                boolean alwaysAllowAmazonCertificates = prefs.getBoolean("alwaysAllowAmazonCertificates", false);

                // When the storefront name matches and no standing choice exists, the user decides
                // through a dialog; the load waits until one of the handler methods is called.
                if((error.getUrl().contains("amazon") || view.getUrl().contains("amazon")) && !(alwaysAllowAmazonCertificates)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    String message = "SSL Certificate error.";
                    // Only the primary error picks the message; an unlisted code keeps the generic
                    // text.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "SSL UNTRUSTED Certificate error.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "SSL EXPIRED Certificate error.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "SSL IDMISMATCH Certificate error.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "SSL NOTYETVALID Certificate error.";
                            break;
                        case SslError.SSL_DATE_INVALID:
                            message = "SSL DATE_INVALID Certificate error.";
                            break;
                        case SslError.SSL_INVALID:
                            message = "SSL INVALID Certificate error.";
                            break;
                        default:
                            break;
                    }
                    message += " " + getString(R.string.want_to_continue);

                    builder.setTitle("SSL Certificate Error");
                    builder.setMessage(message);

                    builder.setPositiveButton(getString(R.string.continue_dialog), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });builder.setNeutralButton(getString(R.string.always_allow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            handler.proceed();
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor e = prefs.edit();
                            e.putBoolean("alwaysAllowAmazonCertificates", true);
                            e.apply();
                        }
                    });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }else if((error.getUrl().contains("amazon") || view.getUrl().contains("amazon")) && alwaysAllowAmazonCertificates){
                    handler.proceed();
                }else{
                    handler.cancel();
                }
            }
        });
        // Loads the URL derived from the stored storefront index.
        webview.loadUrl(url);

        button4 = (Button) v.findViewById(R.id.button4);

        // At 500 raw pixels or less, the storefront button is hidden and the flag is kept so the
        // toolbar setup at the end will not show it again.
        if(getScreenWidth(getActivity()) <= 500){
            button4.setVisibility(View.GONE);
            smallWidthResolution = true;
        }else{
            smallWidthResolution = false;
        }
        // Shows the flag of the stored storefront; this relies on urls and flags sharing one
        // order.
        button4.setBackgroundResource(flags[Integer.parseInt(prefs.getString("storefront1", "0"))]);

        button4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker lists urls with flags through ChooseLocationAdapter, so each list
                // position equals an index into both arrays.
                final ChooseLocationAdapter adapter = new ChooseLocationAdapter(getActivity(), urls, flags);

                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View x = inflater.inflate(R.layout.custom_title_no_divider, container, false);
                TextView textTitle = (TextView) x.findViewById(R.id.dialogTitleText);
                textTitle.setText(getString(R.string.select_location));
                ImageView imageView = (ImageView) x.findViewById(R.id.dialogTitleImage);
                imageView.setImageResource(R.drawable.globe_48);
                builder.setCustomTitle(x);
                // Picking a position saves it as the new storefront, loads the https start page in
                // this view and the deals page in ThreeFragment's view, and updates endpoint and
                // baseEndpoint to match.
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("storefront1", "" + position);
                        e.apply();
                        button4.setBackgroundResource(flags[position]);
                        url = "https://www." + urls[position];
                        webview.loadUrl(url);
                        ThreeFragment.webView.loadUrl(url + "/gp/goldbox/");
                        endpoint = "webservices." + urls[position];
                        baseEndpoint =  urls[position];
                        Toast.makeText(getActivity(), getString(R.string.now_browsing).replace("XXX", "www." + urls[position]), Toast.LENGTH_LONG).show();
                    }
                });
                AlertDialog alertDialog = builder.create();
                // The dialog closes on an outside tap without changing anything.
                alertDialog.setCanceledOnTouchOutside(true);
                ListView listView = alertDialog.getListView();
                listView.setPadding(0, 0, 0, 0);
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                alertDialog.show();
            }
        });
        // Tints the button while it is pressed and clears the tint on release; returning false
        // lets the click listener still fire.
        button4.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0xAFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }

                return false;
            }
        });
        button = (Button) v.findViewById(R.id.button);
        // Moves forward in the WebView history only when a forward entry exists; otherwise the tap
        // does nothing.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webview.canGoForward()) {
                    webview.goForward();
                }
            }
        });
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The pressed tint is shown only when going forward is possible, so a
                        // disabled-looking action gives no press feedback.
                        if (webview.canGoForward()) {
                            v.getBackground().setColorFilter(0xAFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (webview.canGoForward()) {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                        }
                        break;
                }
                return false;
            }
        });
        button1 = (Button) v.findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Going back is also blocked while a fetch is in progress, because doneFlag is
                // false until the fetch completes or is cancelled.
                if (webview.canGoBack() && doneFlag == true) {
                    webview.goBack();
                }
            }
        });
        button1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (webview.canGoBack()) {
                            v.getBackground().setColorFilter(0xAFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                            v.invalidate();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (webview.canGoBack()) {
                            v.getBackground().clearColorFilter();
                            v.invalidate();
                        }
                        break;
                }
                return false;
            }
        });
        button2 = (Button) v.findViewById(R.id.button2);
        button2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reloads the current page, which triggers onPageStarted again and so resets the
                // floating button.
                webview.reload();
            }
        });
        button2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0xAFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });
        button3 = (Button) v.findViewById(R.id.button3);
        button3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Loads url, which is the storefront start page last set by onCreateView,
                // onPageStarted or the picker.
                webview.loadUrl(url);
            }
        });
        button3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0xAFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });
        fab1 = (FloatingActionButton) v.findViewById(R.id.fab1);
        fab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the free-version limit first; only when it is not reached does the click
                // try to start a fetch for the item on the current page.
                String url = webview.getUrl();
                Pattern asinPattern = Pattern.compile("/([A-Z0-9]{10})");
                Matcher asinMatcher = asinPattern.matcher(url);
                boolean pastItemLimit = false;
                DBHelper dbHelper = new DBHelper(getActivity());
                // The limit applies only when the table exists and MainActivity.paidVersion is
                // false; for example, with the default limit of 10, a table with 10 rows blocks
                // the add.
                if (dbHelper.isTableExists(tableName) && MainActivity.paidVersion == false) {
                    if (dbHelper.getRowCount(tableName) >= getItemLimit()) {
                        pastItemLimit = true;
                    }
                }
                // Shows the upgrade dialog, whose positive button starts the
                // "android_price_tracker_paid_version" subscription through MainActivity.bp.
                if (pastItemLimit == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View x = inflater.inflate(R.layout.custom_title_no_divider, null, false);
                    TextView textTitle = (TextView) x.findViewById(R.id.dialogTitleText);
                    textTitle.setText(getString(R.string.pro_version));
                    ImageView imageView = (ImageView) x.findViewById(R.id.dialogTitleImage);
                    imageView.setImageResource(R.drawable.brightness_48);
                    builder.setCustomTitle(x);
                    builder.setMessage(getString(R.string.max_items).replace("XXX", getItemLimit() + ""));
                    builder.setNegativeButton(getString(R.string.close), null);

                    builder.setPositiveButton(R.string.purchase, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.bp.subscribe(getActivity(), "android_price_tracker_paid_version");
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    // Every dismissal either may show the rating prompt or increments
                    // numberOfProVersionCloses, never both.
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            String rateMode = prefs.getString("rateMode", "giftCard");
                            int notificationsNeeded = prefs.getInt("notificationsNeeded", 1);
                            int notificationCount = prefs.getInt("notificationCount", 0);
                            int numberOfProVersionCloses = prefs.getInt("numberOfProVersionCloses", 0);

                            // Example: in "itemLimit" mode with enough notifications, dismissals
                            // one and two store 1 and then 2, and the third, seeing 2 > 1,
                            // schedules the rating prompt one second later.
                            if (rateMode.equals("itemLimit") && notificationCount >= notificationsNeeded && numberOfProVersionCloses > 1) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        RateThisApp.showRateDialogIfNeeded(getActivity());
                                    }
                                }, 1000);
                            } else {
                                SharedPreferences.Editor e = prefs.edit();
                                e.putInt("numberOfProVersionCloses", ++numberOfProVersionCloses);
                                e.apply();
                            }
                        }});
                    alertDialog.show();
                    alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else if (asinMatcher.find() && isNetworkAvailable()) {
                    spinner.setVisibility(View.VISIBLE);
                    background.setVisibility(View.VISIBLE);
                    background.bringToFront();
                    spinner.bringToFront();
                    fab1.setAlpha(0.2f);
                    fab1.setClickable(false);
                    button.setAlpha(0.2f);
                    button.setClickable(false);
                    button1.setAlpha(0.2f);
                    button1.setClickable(false);
                    button2.setAlpha(0.2f);
                    button2.setClickable(false);
                    button3.setAlpha(0.2f);
                    button3.setClickable(false);
                    button4.setAlpha(0.2f);
                    button4.setClickable(false);
                    // Marks a fetch in progress; the controls dimmed above stay disabled until
                    // onPostExecute, transformToListSimple or cancelButton restores them.
                    doneFlag = false;

                    Handler handler = new Handler();
                    // If the fetch is still running after 20 seconds, the cancel button fades in
                    // over one second together with a hint toast.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if(!doneFlag){
                                Animation fadeIn = new AlphaAnimation(0, 1);
                                fadeIn.setInterpolator(new AccelerateInterpolator());
                                fadeIn.setDuration(1000);
                                cancelButton.setVisibility(View.VISIBLE);
                                cancelButton.startAnimation(fadeIn);
                                cancelButton.bringToFront();
                                Toast.makeText(getActivity(), getString(R.string.item_fetch_long_time), Toast.LENGTH_LONG).show();
                            }
                        }
                    }, 20000);

                    // The injected script reads the item id from the first element found among
                    // 'a', 'ASIN', 'asin' and the landing image's sibling attribute, and otherwise
                    // uses the id from the URL; a script error also falls back to the URL id.
                    webview.loadUrl("javascript:try {"
                            + "if (document.getElementById('a') != null) {"
                            + "window.HTMLOUT.getAsinStringFromJS(document.getElementById('a').value);"
                            + "} else if (document.getElementById('ASIN') != null) {"
                            + "window.HTMLOUT.getAsinStringFromJS(document.getElementById('ASIN').value);"
                            + "}else if (document.getElementById('asin') != null) {"
                            + "window.HTMLOUT.getAsinStringFromJS(document.getElementById('asin').value);"
                            + "}else if (document.getElementById('landing-image-wrapper') != null){"
                            + "window.HTMLOUT.getAsinStringFromJS(document.getElementById('landing-image-inner-container').nextElementSibling.getAttribute('data-fling-asin'));"
                            + "} else {"
                            + "window.HTMLOUT.getAsinStringFromURL('" + asinMatcher.group(1).replace("/", "") + "');"
                            + "}"
                            + "} catch (err) {"
                            + "window.HTMLOUT.getAsinStringFromURL('" + asinMatcher.group(1).replace("/", "") + "');"
                            + "}");


                } else if (!isNetworkAvailable()) {
                    Toast.makeText(getActivity(), getString(R.string.no_network_connection_detected), Toast.LENGTH_LONG).show();
                }

            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancelling with interruption stops onPostExecute from running for that task, so
                // this handler restores the controls and doneFlag itself.
                if(fetchTask != null){
                    fetchTask.cancel(true);
                }
                Toast.makeText(getActivity(), getString(R.string.item_fetch_cancelled), Toast.LENGTH_LONG).show();
                spinner.setVisibility(View.GONE);
                background.setVisibility(View.INVISIBLE);
                fab1.setAlpha(1.0f);
                button.setAlpha(1.0f);
                button1.setAlpha(1.0f);
                button2.setAlpha(1.0f);
                button3.setAlpha(1.0f);
                button4.setAlpha(1.0f);
                fab1.setClickable(true);
                button.setClickable(true);
                button1.setClickable(true);
                button2.setClickable(true);
                button3.setClickable(true);
                button4.setClickable(true);
                cancelButton.setVisibility(View.GONE);
                doneFlag = true;
            }
        });
        cancelButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.getBackground().setColorFilter(0xAFFFFFFF, PorterDuff.Mode.SRC_ATOP);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        v.getBackground().clearColorFilter();
                        v.invalidate();
                        break;
                }
                return false;
            }
        });
        // The floating button starts disabled and white until a loaded page proves it is an item
        // page.
        fab1.setEnabled(false);
        fab1.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFFFF")));
        setHasOptionsMenu(false);

        // The storefront button is shown only when the screen is wide enough, even if the toolbar
        // preference is on.
        if (toolbarFlag == true) {
            button.setVisibility(View.VISIBLE);
            button1.setVisibility(View.VISIBLE);
            button2.setVisibility(View.VISIBLE);
            button3.setVisibility(View.VISIBLE);
            if (smallWidthResolution == false) {
                button4.setVisibility(View.VISIBLE);
            }
        } else {
            button.setVisibility(View.GONE);
            button1.setVisibility(View.GONE);
            button2.setVisibility(View.GONE);
            button3.setVisibility(View.GONE);
            button4.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Object bridged into page JavaScript as HTMLOUT; its annotated methods are the only ones
     * scripts can call.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHtml(String html) {
        }
        @JavascriptInterface
        public void getAsinDialog(String html) {
            try {
                new AlertDialog.Builder(getActivity())
                        .setTitle("ASIN")
                        .setMessage("ASIN" + html)
                        .setPositiveButton(getString(R.string.ok), null)
                        .setCancelable(false)
                        .create().show();
            }catch(Exception e){
            }
        }
        @JavascriptInterface
        public void getAsinStringFromJS(String html){
            try {
                fetchTask = new fetchDataTask().execute(html);
            }catch(Exception e){
            }
        }
        @JavascriptInterface
        public void getAsinStringFromURL(String html){
            try {
                fetchTask = new fetchDataTask().execute(html);
            }catch(Exception e){
            }
        }

    }


    /**
     * Fetches item data off the main thread and then, on the main thread, either reports a problem
     * and restores the controls or shows the item chooser.
     */
    private class fetchDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            String itemID = urls[0];
            // Uses the endpoint value current at run time, so a storefront change during the fetch
            // affects which host is queried.
            itemData = ItemLookup.fetchItemData(itemID, endpoint);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // The checks run in order: no data, then the first ErrorCode text, then the first
            // isParent text, and only then the item list; each failure branch restores the dimmed
            // controls.
            if (itemData == null) {
                //Cancel spinner and cancel options.
                //No internet error
                Toast.makeText(getActivity(), getString(R.string.please_check_internet_connection), Toast.LENGTH_LONG).show();
                spinner.setVisibility(View.GONE);
                background.setVisibility(View.INVISIBLE);
                fab1.setAlpha(1.0f);
                button.setAlpha(1.0f);
                button1.setAlpha(1.0f);
                button2.setAlpha(1.0f);
                button3.setAlpha(1.0f);
                button4.setAlpha(1.0f);
                fab1.setClickable(true);
                button.setClickable(true);
                button1.setClickable(true);
                button2.setClickable(true);
                button3.setClickable(true);
                button4.setClickable(true);
                cancelButton.setVisibility(View.GONE);
            } else if (itemData.getElementsByTagName("ErrorCode").item(0).getTextContent().equals("AWS.ECommerceService.ItemNotAccessible")) {
                //Cancel spinner and cancel options.
                //Item not accessible error.
                Toast.makeText(getActivity(), getString(R.string.accessibility_error), Toast.LENGTH_LONG).show();
                // This branch handles the item-not-accessible error code and shows an
                // accessibility message instead of the list.
                spinner.setVisibility(View.GONE);
                background.setVisibility(View.INVISIBLE);
                fab1.setAlpha(1.0f);
                button.setAlpha(1.0f);
                button1.setAlpha(1.0f);
                button2.setAlpha(1.0f);
                button3.setAlpha(1.0f);
                button4.setAlpha(1.0f);
                fab1.setClickable(true);
                button.setClickable(true);
                button1.setClickable(true);
                button2.setClickable(true);
                button3.setClickable(true);
                button4.setClickable(true);
                cancelButton.setVisibility(View.GONE);
            } else if (itemData.getElementsByTagName("isParent").item(0).getTextContent().equals("1")) {
                //Cancel spinner and cancel options.
                //Multiple versions / parent
                String variationValues = itemData.getElementsByTagName("VariationValues").item(0).getTextContent();
                // An isParent value of "1" means the item has variations, and the first
                // VariationValues text is shown so the user can pick a specific version.
                Toast.makeText(getActivity(), getString(R.string.variation_value).replace("XXX", variationValues), Toast.LENGTH_SHORT).show();
                spinner.setVisibility(View.GONE);
                background.setVisibility(View.INVISIBLE);
                fab1.setAlpha(1.0f);
                button.setAlpha(1.0f);
                button1.setAlpha(1.0f);
                button2.setAlpha(1.0f);
                button3.setAlpha(1.0f);
                button4.setAlpha(1.0f);
                fab1.setClickable(true);
                button.setClickable(true);
                button1.setClickable(true);
                button2.setClickable(true);
                button3.setClickable(true);
                button4.setClickable(true);
                cancelButton.setVisibility(View.GONE);
            } else {
                try {
                    // Any exception while building or showing the chooser is caught, and the
                    // controls are restored here instead.
                    transformToListSimple(itemData);
                } catch (Exception e) {
                    e.printStackTrace();
                    spinner.setVisibility(View.GONE);
                    background.setVisibility(View.INVISIBLE);
                    fab1.setAlpha(1.0f);
                    button.setAlpha(1.0f);
                    button1.setAlpha(1.0f);
                    button2.setAlpha(1.0f);
                    button3.setAlpha(1.0f);
                    button4.setAlpha(1.0f);
                    fab1.setClickable(true);
                    button.setClickable(true);
                    button1.setClickable(true);
                    button2.setClickable(true);
                    button3.setClickable(true);
                    button4.setClickable(true);
                    cancelButton.setVisibility(View.GONE);
                }
            }
            // Runs on every path through onPostExecute, so the back button works again after a
            // failure too.
            doneFlag = true;
        }

        /**
         * Builds one Item per Item node, up to the count given by NumberOfItems, and shows them in
         * a chooser whose pick is saved to the database.
         */
        public void transformToListSimple(Document doc) {
            final NodeList nodelist = doc.getElementsByTagName("Item");
            // The loop runs NumberOfItems times and reads nodelist by index, so the count must not
            // exceed the number of Item elements actually present.
            int itemNodeNumber = Integer.parseInt(doc.getElementsByTagName("NumberOfItems").item(0).getTextContent());
            String[] asins = new String[itemNodeNumber];
            String[] titles = new String[itemNodeNumber];
            final Item[] items = new Item[itemNodeNumber];
            for (int i = 0; i < itemNodeNumber; i++) {
                Node item = nodelist.item(i);
                v.findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                background.setVisibility(View.VISIBLE);
                NodeList itemNodeList = item.getChildNodes();
                // Child nodes are taken by position, 0 to 7 then 9 and 10, with child 8 skipped
                // and the current endpoint inserted as the seventh argument; reordering the
                // response's children would change which text goes into each field.
                items[i] = new Item
                        (
                                itemNodeList.item(0).getTextContent(),
                                itemNodeList.item(1).getTextContent(),
                                itemNodeList.item(2).getTextContent(),
                                itemNodeList.item(3).getTextContent(),
                                itemNodeList.item(4).getTextContent(),
                                itemNodeList.item(5).getTextContent(),
                                endpoint,
                                itemNodeList.item(6).getTextContent(),
                                itemNodeList.item(7).getTextContent(),
                                itemNodeList.item(9).getTextContent(),
                                itemNodeList.item(10).getTextContent()
                        );
                asins[i] = items[i].getAsin();
                titles[i] = items[i].getTitle();
            }

            // The chooser uses the same custom title layout as the other dialogs here, with a
            // checkmark icon.
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View x = inflater.inflate(R.layout.custom_title_no_divider, null, false);
            TextView textTitle = (TextView) x.findViewById(R.id.dialogTitleText);
            textTitle.setText(getString(R.string.select_your_item));
            ImageView imageView = (ImageView)x.findViewById(R.id.dialogTitleImage);
            imageView.setImageResource(R.drawable.checkmark_48);
            builder.setCustomTitle(x);

            // The adapter gets both the titles and the Item array, and the click handler reads its
            // items back by list position.
            final ArrayAdapterWithIcon adapter = new ArrayAdapterWithIcon(getActivity(), titles, items);
            builder.setCustomTitle(x);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    DBHelper dbHelper = new DBHelper(getActivity());
                    Item[] newItemArray = adapter.items;
                    // An item is saved only when its ASIN is not yet in the database and its
                    // current price is not "N/A"; when both problems apply, the duplicate message
                    // wins.
                    if ((dbHelper.isAsinInDB(newItemArray[position].getAsin()) == false) && !(newItemArray[position].getCurrentPrice().equals("N/A"))) {
                        Toast.makeText(getActivity(), getString(R.string.now_tracking).replace("XXX", newItemArray[position].getTitle()), Toast.LENGTH_LONG).show();
                        // The insert fills 19 columns: 12 bound values and 7 literal 'N/A'
                        // entries, with the current price bound twice, in the third and fifth
                        // positions.
                        newDB = dbHelper.getWritableDatabase();
                        // Values are bound as text, the same text the columns would get from concatenation
                        newDB.execSQL("INSERT INTO " + tableName + " Values (?,?,?,?,?,'N/A','N/A',?,?,'N/A','N/A',?,?,?,?,?,'N/A','N/A','N/A');",
                                new Object[]{
                                        String.valueOf(newItemArray[position].getAsin()),
                                        String.valueOf(newItemArray[position].getTitle()),
                                        String.valueOf(newItemArray[position].getCurrentPrice()),
                                        String.valueOf(newItemArray[position].getCurrencyCode()),
                                        String.valueOf(newItemArray[position].getCurrentPrice()),
                                        String.valueOf(newItemArray[position].getVariation()),
                                        String.valueOf(newItemArray[position].getImageUrl()),
                                        String.valueOf(newItemArray[position].getEndpoint()),
                                        String.valueOf(newItemArray[position].isPrimeEligible()),
                                        String.valueOf(newItemArray[position].getBuyLink()),
                                        String.valueOf(newItemArray[position].getBrand()),
                                        String.valueOf(newItemArray[position].getMediumImage())
                                });
                        // A name passed to createHistoryDatabase never starts with a digit; for
                        // example "0123456789" becomes "A0123456789", while "B00ABCDE12" is passed
                        // unchanged.
                        if(Character.isDigit(newItemArray[position].getAsin().charAt(0))){
                            dbHelper.createHistoryDatabase("A" + newItemArray[position].getAsin());
                        }else {
                            dbHelper.createHistoryDatabase(newItemArray[position].getAsin());
                        }
                        // The database is closed before the broadcast so the write is complete
                        // when listeners react.
                        newDB.close();
                        // The "DB Change" local broadcast tells listeners in the app to refresh
                        // their view of the tracked items.
                        Intent intent = new Intent("DB Change");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                        // Switches to the second tab, if it exists, so the user sees the new item
                        // right after adding it.
                        if (MainActivity.tabLayout.getTabAt(1) != null) {
                            MainActivity.viewPager.setCurrentItem(1);
                            MainActivity.tabLayout.getTabAt(1).select();
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String rateMode = prefs.getString("rateMode", "giftCard");
                        int notificationsNeeded = prefs.getInt("notificationsNeeded", 1);
                        int notificationCount = prefs.getInt("notificationCount", 0);

                        // In "giftCard" mode, once notificationCount reaches notificationsNeeded,
                        // RateThisApp's prompt is scheduled one second after each successful add.
                        if ((rateMode.equals("giftCard")) && notificationCount >= notificationsNeeded) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    RateThisApp.showRateDialogIfNeeded(getActivity());
                                }
                            }, 1000);
                        }
                    } else if (dbHelper.isAsinInDB(newItemArray[position].getAsin()) == true) {
                        // Duplicates are reported with the item's title and nothing is written.
                        Toast.makeText(getActivity(), getString(R.string.duplicate_item_detected).replace("XXX", newItemArray[position].getTitle()), Toast.LENGTH_LONG).show();
                    } else if (newItemArray[position].getCurrentPrice().equals("N/A")) {
                        // Items without a current price are reported and nothing is written.
                        Toast.makeText(getActivity(), getString(R.string.price_unavailability).replace("XXX", newItemArray[position].getTitle()), Toast.LENGTH_LONG).show();
                    }
                }
            });
            AlertDialog alertDialog = builder.create();
            // An outside tap does not close the chooser, so the user has to pick an item or use
            // the system back action.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            ListView listView = alertDialog.getListView();
            listView.setPadding(0, 0, 0, 0);
            alertDialog.show();
            // The controls are restored right after the chooser is shown, not after a pick, so the
            // browser is usable again even if the dialog is dismissed.
            spinner.setVisibility(View.GONE);
            background.setVisibility(View.INVISIBLE);
            fab1.setAlpha(1.0f);
            button.setAlpha(1.0f);
            button1.setAlpha(1.0f);
            button2.setAlpha(1.0f);
            button3.setAlpha(1.0f);
            button4.setAlpha(1.0f);
            fab1.setClickable(true);
            button.setClickable(true);
            button1.setClickable(true);
            button2.setClickable(true);
            button3.setClickable(true);
            button4.setClickable(true);
            cancelButton.setVisibility(View.GONE);
            // Set here as well as at the end of onPostExecute, so the flag is cleared even when
            // this method is reached some other way.
            doneFlag = true;
        }
    }
}
