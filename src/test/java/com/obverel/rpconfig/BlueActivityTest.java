package com.obverel.rpconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {

    @Test
    public void startLoadsBluePageWithInterface() throws Exception {
        BlueActivity activity = Robolectric.setupActivity(BlueActivity.class);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/blue.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("Android"));
        activity.getAssets().open("www/blue.html").close();
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }
}
