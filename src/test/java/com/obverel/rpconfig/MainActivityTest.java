package com.obverel.rpconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void choosePrinter() {
        printer.PRINTER_ID = "RP4";
        printer.PRINTER_ADDRESS = "00:11:22:33:44:55";
    }

    @Test
    public void startLoadsSettingsPageAndShowsPrinter() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.getAssets().open("www/index.html").close();

        controller.start().resume();
        assertEquals("javascript:updatestatus('RP4  \\u005b 00:11:22:33:44:55 \\u005d')",
                shadowOf(web).getLastLoadedUrl());
    }
}
