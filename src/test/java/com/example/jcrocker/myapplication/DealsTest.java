package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The deals tab shows the chosen store's deals, with its own buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DealsTest {

    ActivityController<MainActivity> app;

    void start(String store, boolean toolbar) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("firstStartXYZ", false).putString("storefront1", store).putBoolean("toolbar", toolbar).apply();
        app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        app.pause().stop().destroy();
    }

    @Test
    public void dealsOfTheChosenStoreWithTheirButtons() {
        start("9", true);
        WebView w = ThreeFragment.webView;
        assertEquals("https://www.amazon.co.jp/gp/goldbox/", shadowOf(w).getLastLoadedUrl());
        shadowOf(w).pushEntryToHistory("https://www.amazon.co.jp/a");
        shadowOf(w).pushEntryToHistory("https://www.amazon.co.jp/b");
        ThreeFragment.button1.performClick();
        assertEquals("https://www.amazon.co.jp/a", w.getUrl());
        ThreeFragment.button.performClick();
        assertEquals("https://www.amazon.co.jp/b", w.getUrl());
        ThreeFragment.button2.performClick();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        ThreeFragment.button3.performClick();
        assertEquals("https://www.amazon.co.jp/gp/goldbox/", w.getUrl());
        assertEquals(View.VISIBLE, ThreeFragment.button3.getVisibility());
    }

    @Test
    public void toolbarSettingHidesTheBrowseAndDealsButtons() {
        start("0", false);
        View[] buttons = {ThreeFragment.button, ThreeFragment.button1, ThreeFragment.button2, ThreeFragment.button3,
                OneFragment.button, OneFragment.button1, OneFragment.button2, OneFragment.button3, OneFragment.button4};
        for (View b : buttons) {
            assertEquals(View.GONE, b.getVisibility());
        }
    }
}
