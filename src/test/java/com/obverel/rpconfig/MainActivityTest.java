/*
 * Each test opens MainActivity, sets what the fake printer will answer, and calls page methods. It
 * then drives the main looper until a status URL marks the end of the job. choosePrinter runs
 * first, so a printer is chosen and the adapter is on. printerReplies must come before each
 * command that connects, because it replaces the socket and clears both the captured bytes and the
 * URL log. runUntil is the only place that fills those two, so assertions on them follow it. pick
 * answers a document picker that selectFont or selectFile opened.
 */
package com.obverel.rpconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Runs MainActivity's jobs as index.html starts them, through the "Android" object. Robolectric's
 * Bluetooth shadows play the printer: what the app writes is read from the socket's sink, and a
 * reply is fed to the socket's input before a command starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String ADDRESS = "00:11:22:33:44:55";

    private MainActivity activity;
    private WebView web;
    private MainActivity.JavaScriptInterface page;
    private BluetoothSocket socket;
    /**
     * Holds everything the app wrote to the current socket; runUntil copies it out of the sink and
     * printerReplies empties it.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final List<String> urls = new ArrayList<>();

    @Before
    public void choosePrinter() {
        printer.PRINTER_ID = "RP4";
        printer.PRINTER_ADDRESS = ADDRESS;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private void start() throws Exception {
        activity = Robolectric.setupActivity(MainActivity.class);
        web = activity.findViewById(R.id.webView);
        page = (MainActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("Android");
    }

    /** A fresh printer socket (the app closes the last one after each command), holding reply. */
    private void printerReplies(String reply) throws Exception {
        ShadowBluetoothDevice.reset();
        socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        sent.reset();
        urls.clear();
        // The reply is queued before the command starts, so it is already waiting when the app
        // reads; an empty reply leaves nothing to read.
        shadowOf(socket).getInputStreamFeeder().write(reply.getBytes());
    }

    /** Runs the main looper, keeping every URL the page is sent and what reaches the printer, until a URL holds done. */
    private String runUntil(String done) throws Exception {
        String last = shadowOf(web).getLastLoadedUrl();
        // The 30-second deadline bounds a job that never reports done; the test then fails and
        // lists every URL seen.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            // The sink is drained on every pass, idle or not, so bytes written while the looper
            // has no task are still collected.
            if (socket != null) {
                InputStream sink = shadowOf(socket).getOutputStreamSink();
                // available() is read once and that many bytes are copied, so bytes still arriving
                // are picked up on a later pass.
                for (int n = sink.available(); n > 0; n--) sent.write(sink.read());
            }
            // An idle looper means nothing is queued yet, so the loop waits 20 ms for something to
            // be posted instead of spinning.
            if (shadowMainLooper().isIdle()) {
                Thread.sleep(20);
                continue;
            }
            // Running one task at a time lets each loaded URL be seen before the next one replaces
            // it, since the shadow keeps only the last.
            shadowMainLooper().runOneTask();
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != last) {
                urls.add(last = url);
                // The whole log is returned, joined by newlines, so tests can search for any
                // status, not only the one that ended the wait.
                if (url.contains(done)) return String.join("\n", urls);
            }
        }
        fail("no " + done + " in " + urls);
        return null;
    }

    private String snackbar() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is on screen.
        return text == null ? null : text.getText().toString();
    }

    private void pick(String name, byte[] bytes) throws Exception {
        // Files go in the app's cache dir and are handed over as file URIs, just as a picker
        // result would be.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        pick(Uri.fromFile(file));
    }

    private void pick(Uri uri) {
        // This throws a NullPointerException unless a page method such as selectFile or selectFont
        // opened the picker first.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void startLoadsSettingsPageAndShowsPrinter() throws Exception {
        // Only create runs here, so the page URL and the storage permission request can be checked
        // before start and resume send the printer to the page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.getAssets().open("www/index.html").close();

        controller.start().resume();
        // The doubled backslash keeps the escape as text in the URL, so JavaScript on the page
        // reads it rather than Java.
        assertEquals("javascript:updatestatus('RP4  \\u005b 00:11:22:33:44:55 \\u005d')",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void settingsAreSentAndRepliesShown() throws Exception {
        start();
        // With the adapter off, no device can be made, so the job ends with that message instead
        // of connecting.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        page.moveS("MaxReceiptLen", "300");
        runUntil("Unable to create device instance");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        printerReplies("OK 1");
        // SetName and the later MaxReceiptLen arrive while the first job is running, and both are
        // refused: the snackbar says so, and only 300 with its ";\r" ending reaches the printer.
        page.moveS("MaxReceiptLen", "300");
        page.moveS("SetName", "X");
        runUntil("Sending completed.");
        page.moveS("MaxReceiptLen", "500");
        String log = runUntil("Reading completed.");
        assertEquals("Attempt already in progress!", snackbar());
        assertEquals("300;\r", sent.toString());
        // indexOf equals lastIndexOf only when the text appears once, which shows the command was
        // neither retried nor queued.
        assertEquals(log, log.indexOf("Sending MaxReceiptLen"), log.lastIndexOf("Sending MaxReceiptLen"));
        // Each status reads text;msg;kind; where kind is header, write or read, marking the stage
        // of the attempt.
        assertTrue(log, log.contains("javascript:loadStatus('Sending MaxReceiptLen ...;msg;header;')"));
        assertTrue(log, log.contains("javascript:loadStatus('Attempt : 1;msg;write;')"));
        assertTrue(log, log.contains("javascript:loadStatus('OK 1;msg;read;')"));

        printerReplies("OK 2");
        page.SensorSelect("2");
        // SensorType sends the value chosen earlier through SensorSelect, not its own empty
        // argument.
        page.moveS("SensorType", "");
        runUntil("Reading completed.");
        assertEquals("2;\r", sent.toString());

        printerReplies("OK 3");
        // The selected modes are summed as bits: 1 + 2 + 4 gives the 7 that is sent.
        page.setAutoInputMode("1,2,4");
        runUntil("Reading completed.");
        assertEquals("7;\r", sent.toString());
    }

    @Test
    public void fontIsSentAndModulesListed() throws Exception {
        start();
        page.moveS("SetFont", "F1");
        // Idling shows the posted snackbar; no font file has been chosen yet, so nothing is sent.
        shadowMainLooper().idle();
        assertEquals("Please select a .SFP file!", snackbar());

        page.selectFont();
        pick("big.sfp", "FONTDATA".getBytes());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:SetFontFile('file"));

        // The first reply line is not listed; every later line is, each followed by a comma.
        printerReplies("NNNN 1\rModule A\rModule B\r");
        page.moveS("SetFont", "F1");
        String log = runUntil("Reading completed.");
        // The value and the font bytes go out back to back, with no terminator between them or
        // after.
        assertEquals("F1FONTDATA", sent.toString());
        assertTrue(log, log.contains("javascript:loadModuleValues('Module A,Module B,')"));
    }

    @Test
    public void commandFileIsSentWhole() throws Exception {
        start();
        page.selectFile();
        // The extension decides, so a .bin file is refused before anything is sent.
        pick("cmds.bin", "X".getBytes());
        shadowMainLooper().idle();
        assertEquals("Please select a .TXT file!", snackbar());

        byte[] file = new byte[12345];
        // The 12345 bytes cycle from A to Z, so a short or reordered send fails the byte-for-byte
        // comparison.
        for (int i = 0; i < file.length; i++) file[i] = (byte) ('A' + i % 26);
        page.selectFile();
        pick("cmds.txt", file);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:SetCmdFile('file"));

        // a provider's stream whose available() counts only its first part
        Uri uri = Uri.parse("content://docs/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"cmds.txt"}});
        shadowOf(activity.getContentResolver()).setCursor(uri, cursor);
        // SequenceInputStream's available() reports only the current part, 5000 of the 12345
        // bytes, so a reader that trusted it would stop short. The URI has no extension, so the
        // .txt name that passes the check comes from the cursor's DISPLAY_NAME.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
                new ByteArrayInputStream(file, 0, 5000), new ByteArrayInputStream(file, 5000, file.length - 5000)));
        page.selectFile();
        pick(uri);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:SetCmdFile('content"));

        printerReplies("");
        // SendFile sends the last file picked, the content one, and reads no reply.
        page.moveS("SendFile", "");
        String log = runUntil("Sending completed.");
        assertArrayEquals(file, sent.toByteArray());
        assertFalse(log, log.contains("Reading"));
    }

    @Test
    public void factoryDefaultAsksFirst() throws Exception {
        start();
        printerReplies("");
        page.moveS("FDMode", "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        // The negative button cancels, so FDMode never reaches the log.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // An empty command leads to a second prompt; accepting it connects and sends under an
        // empty name, which shows as the doubled space.
        page.moveS("", "");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("You want to Factory Default All excluding modules?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String log = runUntil("Reading completed.");
        assertTrue(log, log.contains("Sending  ...") && log.contains("Connected"));
        assertFalse(log, log.contains("FDMode"));
    }

    @Test
    public void typedCommandIsSentWithReturnAndReplyShown() throws Exception {
        start();
        // A picker is left unanswered, which shows that a typed command does not wait on file
        // selection.
        page.selectFile(); // the picker is left with no choice
        printerReplies("DONE");
        page.moveS("SendCmd", "ABC");
        String log = runUntil("Reading completed.");
        // A typed command gets a carriage return added.
        assertEquals("ABC\r", sent.toString());
        assertTrue(log, log.contains("javascript:loadStatus('DONE;msg;read;')"));
    }

    @Test
    public void commandsWithoutReply() throws Exception {
        start();
        printerReplies("");
        page.PCMSelect("P1");
        page.moveS("SendPCmd", "");
        assertFalse(runUntil("Sending completed.").contains("Reading"));
        // The PCM command ends with a carriage return and a line feed, unlike the ";\r" of
        // settings.
        assertEquals("P1\r\n", sent.toString());

        printerReplies("");
        page.moveS("SetName", "Shop");
        runUntil("Sending completed.");
        // SetName sends the name bare, with no terminator.
        assertEquals("Shop", sent.toString());

        // Idling first empties the queue, so isIdle after StartLA means StartLA posted nothing.
        shadowMainLooper().idle();
        page.moveS("StartLA", "");
        assertTrue(shadowMainLooper().isIdle());
        // StartLA did nothing before write-storage permission was granted; granting it here under
        // request code 1 lets the loop below run.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Each of these connects and sends but reads no reply.
        for (String command : new String[]{"StartLA", "StopLA", "EraseLA", "TestPrint"}) {
            printerReplies("");
            page.moveS(command, "");
            String log = runUntil("Sending completed.");
            assertTrue(log, log.contains("Sending " + command) && log.contains("Connected") && !log.contains("Reading"));
        }
    }

    @Test
    public void messageShowsDialog() throws Exception {
        start();
        // The dialog is showing at once, with no looper run needed.
        page.showMessage("Printer", "RP4");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Printer", shadowOf(dialog).getTitle().toString());
        assertEquals("RP4", shadowOf(dialog).getMessage().toString());
    }
}
