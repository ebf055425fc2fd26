/*
 * Checks the printer-picking screen through the "Android" object that its WebView exposes to
 * blue.html, with Robolectric's Bluetooth shadows standing in for paired devices and adapter
 * broadcasts. Each test starts from a freshly set-up activity and cleared printer fields, and
 * calls the page's methods directly. It then reads back what the page would see: a returned
 * string, a URL loaded into the WebView, a snackbar, or the next activity started.
 */
package com.obverel.rpconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BlueActivityTest {

    private BlueActivity activity;
    private WebView web;
    private BlueActivity.JavaScriptInterface page;

    @Before
    public void start() {
        // PRINTER_ID and PRINTER_ADDRESS are static on printer, so they outlive a test; clearing
        // them lets the parsing test check that a bad selection leaves the address empty.
        printer.PRINTER_ID = printer.PRINTER_ADDRESS = "";
        activity = Robolectric.setupActivity(BlueActivity.class);
        web = activity.findViewById(R.id.webView);
        page = (BlueActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    @Test
    public void startLoadsBluePageWithInterface() throws Exception {
        assertEquals("file:///android_asset/www/blue.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(page);
        // Opening the asset throws if blue.html is missing, so the test fails instead of passing
        // on a URL that could never load.
        activity.getAssets().open("www/blue.html").close();
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(
                new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
    }

    @Test
    public void listsOnlyPairedImagingDevicesNamedRp() {
        Set<BluetoothDevice> paired = new HashSet<>();
        // The three devices cover the filter: this one passes, the next fails only on its name,
        // and the third fails only on its class. The ampersand also checks that names are
        // HTML-escaped before they reach the page.
        paired.add(device("00:11:22:33:44:55", "RP & Co", BluetoothClass.Device.Major.IMAGING));
        paired.add(device("00:11:22:33:44:66", "Label", BluetoothClass.Device.Major.IMAGING));
        paired.add(device("00:11:22:33:44:77", "RP Phone", BluetoothClass.Device.Major.PHONE));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);

        assertEquals("RP &amp; Co <p>00:11:22:33:44:55</p>;", page.listBondedDevices());
        assertEquals("Found 1 printer(s).", page.updatebluestatus());
    }

    @Test
    public void choosingPrinterOpensSettings() {
        // A selection is the printer ID and its address separated by a newline; each part lands in
        // its own printer field before MainActivity is started.
        page.SendSelection("RP4\n00:11:22:33:44:55");
        assertEquals("RP4", printer.PRINTER_ID);
        assertEquals("00:11:22:33:44:55", printer.PRINTER_ADDRESS);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectionWithoutAddressLineShowsSnackbar() {
        page.SendSelection("RP4 00:11:22:33:44:55");
        // The snackbar is shown through the main looper, so the looper must run before the view
        // can be found.
        idleMainLooper();
        TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Error parsing BT mac address.", snack.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", printer.PRINTER_ADDRESS);
    }

    @Test
    public void radioStateChangesReachPage() {
        int[] states = {BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_TURNING_OFF,
                BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_ON};
        // STATE_ON reports the printer count, not the radio state; with no bonded devices set, the
        // count is 0.
        String[] texts = {"Bluetooth Radio is OFF", "Bluetooth Radio is turning OFF", "Found 0 printer(s).",
                "Bluetooth Radio is turning ON"};
        for (int i = 0; i < states.length; i++) {
            activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                    .putExtra(BluetoothAdapter.EXTRA_STATE, states[i]));
            idleMainLooper();
            assertEquals("javascript:bluestatus('" + texts[i] + "')", shadowOf(web).getLastLoadedUrl());
        }
    }

    /**
     * BluetoothClass has no public constructor, so it is built by reflection from the raw class
     * int; passing only a major value leaves no minor bits, so getMajorDeviceClass returns major.
     */
    private static BluetoothDevice device(String address, String name, int major) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(
                ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, major)));
        return device;
    }
}
