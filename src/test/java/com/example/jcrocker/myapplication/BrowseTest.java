package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse a storefront in the browse tab, switch stores; the store follows the locale and the page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    final Locale locale = Locale.getDefault();
    ActivityController<MainActivity> app;

    MainActivity start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app.get();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
        Locale.setDefault(locale);
    }

    static void assertStore(String url, String tld) {
        assertEquals(url, OneFragment.url);
        assertEquals("webservices." + tld, OneFragment.endpoint);
        assertEquals(tld, OneFragment.baseEndpoint);
        assertEquals(url + "/gp/goldbox/", shadowOf(ThreeFragment.webView).getLastLoadedUrl());
    }

    @Test
    public void browseButtonsActOnThePageAndTheFlagSwitchesStores() {
        MainActivity activity = start();
        WebView w = OneFragment.webview;
        assertEquals("https://www.amazon.com", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).pushEntryToHistory("https://www.amazon.com/a");
        shadowOf(w).pushEntryToHistory("https://www.amazon.com/b");
        OneFragment.button1.performClick();
        assertEquals("https://www.amazon.com/a", w.getUrl());
        OneFragment.button.performClick();
        assertEquals("https://www.amazon.com/b", w.getUrl());
        OneFragment.button2.performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        OneFragment.button3.performClick();
        assertEquals("https://www.amazon.com", w.getUrl());

        assertEquals(View.VISIBLE, OneFragment.button4.getVisibility());
        OneFragment.button4.performClick();
        ListView stores = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertTrue(stores.getAdapter() instanceof ChooseLocationAdapter);
        assertEquals(12, stores.getAdapter().getCount());
        View row = stores.getAdapter().getView(11, null, stores);
        assertEquals("www.amazon.co.uk", ((TextView) row.findViewById(R.id.dialogTitleText)).getText().toString());
        stores.performItemClick(row, 11, 11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("11", PreferenceManager.getDefaultSharedPreferences(activity).getString("storefront1", ""));
        assertStore("https://www.amazon.co.uk", "amazon.co.uk");
        assertEquals("https://www.amazon.co.uk", shadowOf(w).getLastLoadedUrl());
        assertEquals("Now browsing www.amazon.co.uk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartTakesTheStoreFromTheLocale() {
        Locale.setDefault(Locale.GERMANY);
        MainActivity activity = start();
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(activity).getString("storefront1", ""));
        assertStore("https://www.amazon.de", "amazon.de");
        assertEquals("https://www.amazon.de", shadowOf(OneFragment.webview).getLastLoadedUrl());
    }

    @Test
    public void aStartedPageSetsTheStoreAndDisablesTracking() {
        start();
        WebView w = OneFragment.webview;
        WebViewClient client = shadowOf(w).getWebViewClient();
        client.onPageFinished(w, "https://www.amazon.com/dp/B0EXSHRT02");
        assertTrue(OneFragment.fab1.isEnabled());
        client.onPageStarted(w, "https://www.amazon.com/dp/B0EXMUG001", null);
        assertFalse(OneFragment.fab1.isEnabled());
        // same store: the deals page is not reloaded
        assertEquals("https://www.amazon.com/gp/goldbox/", shadowOf(ThreeFragment.webView).getLastLoadedUrl());
        String[] tlds = {"amazon.com.mx", "amazon.com.br", "amazon.co.uk", "amazon.co.jp", "amazon.ca", "amazon.com"};
        for (String tld : tlds) {
            client.onPageStarted(w, "https://www." + tld + "/dp/B0EXSHRT02", null);
            assertStore("http://www." + tld, tld);
        }
    }
}
