/*
 * Shows a bundled web page where the user picks a paired printer, with Java and JavaScript calling
 * each other. The page calls the methods exposed as "Android" to list bonded devices, read a
 * found-printer count and submit its choice. That choice is stored in printer's static fields
 * before MainActivity starts. A receiver for adapter state changes pushes status text into the
 * page through javascript: URLs. Printercount is shared by the listing, the status call and the
 * receiver, so each reports the last listing.
 */
package com.obverel.rpconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;

public class BlueActivity extends AppCompatActivity {

    private BluetoothAdapter iBluetoothAdapter = null;

    /**
     * Holds the number of devices accepted by the last listBondedDevices call, which resets it
     * before counting.
     */
    private int Printercount = 0;

    private WebView blueBrowser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blue);

        iBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Make the Bluetooth Interface available
        blueBrowser = findViewById(R.id.webView);
        blueBrowser.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the @JavascriptInterface methods below through the global name
        // Android.
        blueBrowser.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        blueBrowser.getSettings().setUserAgentString("Chrome");
        blueBrowser.clearCache(true);
        blueBrowser.getSettings().setDomStorageEnabled(true);
        blueBrowser.getSettings().setAllowFileAccess(true);
        blueBrowser.getSettings().setAllowFileAccessFromFileURLs(true);
        blueBrowser.loadUrl("file:///android_asset/www/blue.html");

    }

    class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Joins the accepted devices, which are imaging-class ones whose name contains "RP". Each
         * entry is the HTML-escaped name, a space, the address in <p> tags and a semicolon, so RP4
         * at 00:11:22:33:44:55 gives "RP4 <p>00:11:22:33:44:55</p>;". If a caught exception is
         * thrown, the entries gathered so far are returned, so an empty string means none were
         * found or the listing failed.
         */
        @JavascriptInterface
        public String listBondedDevices(){
            String print_devices = "";
            try {
                Set<BluetoothDevice> bondedDevices = iBluetoothAdapter.getBondedDevices();
                Printercount = 0;
                for(BluetoothDevice pairedDevice : bondedDevices) {
                    if(pairedDevice.getBluetoothClass() != null && pairedDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) {
                        if (pairedDevice.getName() != null && pairedDevice.getName().contains("RP")) {
                            Printercount++;
                            print_devices = print_devices + TextUtils.htmlEncode(pairedDevice.getName()) + " <p>" + TextUtils.htmlEncode(pairedDevice.getAddress()) + "</p>;";
                        }
                    }
                }
            }
            catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }
            return print_devices;
        }

        /**
         * Expects the selection as lines: first the printer ID, then a line of exactly 17
         * characters, the length of an address like 00:11:22:33:44:55. "RP4\n00:11:22:33:44:55"
         * splits into two lines, so PRINTER_ID becomes RP4 and PRINTER_ADDRESS gets the address
         * before MainActivity starts. A single line shows an error snackbar instead.
         */
        @JavascriptInterface
        public void SendSelection(String selected){

            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            String[] Selectionarray = selected.split("\n");
            if (Selectionarray.length > 1) {
                for (int j = 0; j < Selectionarray.length; j++){
                    printer.PRINTER_ID = Selectionarray[0];
                    if (Selectionarray[j].length() == 17) {
                        printer.PRINTER_ADDRESS = Selectionarray[j];
                    }
                }
                startActivity(i);
            }
            else{
                CallSnack("Error parsing BT mac address.");
            }

        }

        /**
         * Returns the same message the receiver sends on STATE_ON, built from the last listing's
         * count.
         */
        @JavascriptInterface
        public String updatebluestatus(){
            return ("Found " + Printercount +" printer(s).");
        }

    }

    /**
     * Maps each adapter state to a message for the page's bluestatus function. A missing state
     * extra defaults to ERROR, which matches no case and sends nothing. A null action is caught
     * and only logged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try{
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            blueBrowser.loadUrl("javascript:bluestatus('Bluetooth Radio is OFF')");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            blueBrowser.loadUrl("javascript:bluestatus('Bluetooth Radio is turning OFF')");
                            break;
                        case BluetoothAdapter.STATE_ON:
                            String bluestatus = "Found " + Printercount +" printer(s).";
                            blueBrowser.loadUrl("javascript:bluestatus('" + bluestatus + "')");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            blueBrowser.loadUrl("javascript:bluestatus('Bluetooth Radio is turning ON')");
                            break;
                    }
                }

            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    /**
     * Registers the receiver again after onPause removed it, and reloads the page.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        blueBrowser.loadUrl("file:///android_asset/www/blue.html");
    }

    private void CallSnack(String title) {

        Snackbar.make(findViewById(android.R.id.content), title, Snackbar.LENGTH_SHORT)
                .setAction("Action", null).show();
    }

}
