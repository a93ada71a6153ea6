package com.example.jcrocker.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {

    @Test
    public void startShowsThreeTabsWithTheirViews() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, MainActivity.tabLayout.getTabCount());
        assertEquals("Browse", MainActivity.tabLayout.getTabAt(0).getText().toString());
        assertEquals("Tracklist", MainActivity.tabLayout.getTabAt(1).getText().toString());
        assertEquals("Deals", MainActivity.tabLayout.getTabAt(2).getText().toString());
        assertNotNull(OneFragment.webview);
        assertNotNull(TwoFragment.emptyText);
        assertEquals("https://www.amazon.com/gp/goldbox/", shadowOf(ThreeFragment.webView).getLastLoadedUrl());
        app.destroy();
    }
}
