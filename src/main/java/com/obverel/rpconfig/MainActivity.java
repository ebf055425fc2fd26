/*
 * Hosts a bundled WebView page as the user interface for setting up a printer, and relays the
 * page's requests to the printer's connection. JavaScript in the page calls the "Android" bridge
 * to store chosen values and to trigger commands. SendCommand turns each command into a byte
 * payload and starts printTask, which connects, writes the payload in chunks and, unless noread is
 * set, starts readTask to gather the reply into the shared static freadByte. After a read, the
 * REadCFGCall and REadFONCall flags pick the parser whose output goes back to the page. The
 * lineanalyzer_file flag instead sends the reply to a log file. The isPrinting, noread and
 * lineanalyzer_file flags are shared by the bridge, the tasks and the picker callback. Every value
 * pushed into the page passes through jsLiteral.
 */
package com.obverel.rpconfig;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One activity owns both the WebView and the command state, so bridge calls, picker results and
 * task callbacks all read and write the same fields.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate on the main thread, so Runnables posted to it run there and may call
     * loadUrl on the WebView.
     */
    private Handler updateConversationHandler;
    /**
     * Static, and used only by the readTask callbacks to post read progress and the final read
     * status.
     */
    private static Handler readConversationHandler;
    /**
     * Matched in onActivityResult so that only results from openDoc are handled.
     */
    private static final int READ_REQUEST_CODE = 42;
    /**
     * Busy guard: SendCommand refuses new work while it is true. It is cleared in
     * printTask.onPostExecute when no reply is read, otherwise in readTask's onPostExecute.
     */
    private boolean isPrinting = false;
    // WebView variable
    private WebView blueBrowser;
    /**
     * Choices made in the page, stored by the bridge's select methods with a ";\r" terminator and
     * sent later by moveS; each stays empty until its select method has run.
     */
    private String InputMode = "", SensorType = "", PresentBackup="", BackupAfterPrint="";
    /**
     * Reset on every SendCommand call; after a read they decide whether processData or
     * processModuleData parses freadByte.
     */
    private boolean REadCFGCall = false, REadFONCall = false;
    /**
     * Filled by processData and kept between reads, so a key missing from a later reply leaves its
     * earlier value in place.
     */
    private String RInputMode= "", RSensorType= "", RPresentBackup="", RBackupAfterPrint="",
            RMaxReceiptLen="", RLabelWidth="", RMaxLabelLen="",  AutoInputmodes = "", Version = "",moduleinfo = "",
            batteryinfo= "",bluetoothinfo = "";
    /**
     * Set by PCMSelect and ended with "\r\n", unlike the ";\r" used by the other stored choices.
     */
    private String presetCmd="";
    /**
     * Static reply buffer: printTask empties it before each write, readTask appends to it, and the
     * parsers decode it.
     */
    private static byte[] freadByte;
    /**
     * Bytes of the picked font file; moveS refuses SetFont while this is empty.
     */
    private byte[] fontfileBytes = {};
    private String fontinit = "";
    /**
     * Payloads sent by showConfirmDialog once the user confirms a factory default.
     */
    private String ClearModules_and_FD =  "", FDA =  "" ;
    /**
     * Has two roles: it tells onActivityResult which file the picker chose (set by
     * selectFont/selectFile), and it tells printTask whether to read a reply. SendCommand resets
     * it to false, and each command branch may set it again.
     */
    private boolean noread = false;
    private byte[] cmdfileBytes = {};
    /**
     * When true, readTask writes the reply to InStreamData.log instead of freadByte; readTask
     * clears it after the save succeeds or fails.
     */
    private boolean lineanalyzer_file = false;
    /**
     * Only ever set to true, either on pre-M devices or when the grant result arrives.
     */
    private boolean write_permission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both handlers must be built here on the main thread, before any task can post to them.
        updateConversationHandler = new Handler();
        readConversationHandler = new Handler();
        blueBrowser = findViewById(R.id.webView);
        // On M and later the answer arrives later, so write_permission is still false while the
        // page loads.
        requestStoragePermission();
        blueBrowser.getSettings().setJavaScriptEnabled(true);
        // Only methods marked @JavascriptInterface are reachable from the page, as
        // Android.<name>(...).
        blueBrowser.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        blueBrowser.getSettings().setUserAgentString("Chrome");
        blueBrowser.clearCache(true);
        blueBrowser.getSettings().setDomStorageEnabled(true);
        // These let the page, loaded from a file URL under android_asset, read other file URLs.
        blueBrowser.getSettings().setAllowFileAccess(true);
        blueBrowser.getSettings().setAllowFileAccessFromFileURLs(true);
        blueBrowser.loadUrl("file:///android_asset/www/index.html");

    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the printer that is currently selected in the page's status whenever the activity
        // comes back to the front. The label is escaped because the ID and address may contain
        // quotes.
        if (!printer.PRINTER_ADDRESS.isEmpty()) {
            blueBrowser.loadUrl("javascript:updatestatus('" + jsLiteral(printer.PRINTER_ID + "  [ " +printer.PRINTER_ADDRESS+" ]") + "')");
        }

    }

    /**
     * Plain information dialog with a caller-given title and text; the page reaches it through
     * showMessage.
     */
    private void showdialog(String Title, String information) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(Title);
        builder.setMessage(information);
        builder.setPositiveButton("", null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the positive button sends anything. cmdType chooses which stored payload goes to
     * SendCommand, and cancelling just dismisses the dialog.
     */
    private void showConfirmDialog(String information, final String cmdType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle("Are you sure?");
        builder.setMessage(information);
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                        // Case is ignored here, matching the dispatch in moveS and SendCommand.
                        if (cmdType.equalsIgnoreCase("FDMode")){
                            SendCommand(ClearModules_and_FD, "FDMode");
                        }  else if (cmdType.equalsIgnoreCase("")){
                            SendCommand(FDA, "");
                        }

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On M and later this only asks for the permission. The grant is recorded later in
     * onRequestPermissionsResult, so code that checks write_permission right after calling this
     * sees only a grant that already happened.
     */
    public void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        } else {
            Log.d("RPCONFIG","true");
            write_permission = true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request asks for a single permission, so only the first result is checked. An empty
        // result, as when the request is interrupted, leaves the flag unchanged.
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            Log.d("RPCONFIG","ntrue");
            write_permission = true;
        }

    }

    /**
     * Builds the payload by appending pieces with addToDataVault. The type is matched without
     * regard to case, and the if-chain stops at the first type that matches, so a type string used
     * in more than one branch reaches only the first. A type that matches no branch still starts
     * printTask with an empty payload: zero bytes are written and a reply is read. For example,
     * moveS passes "Inputmode" and setAutoInputMode passes "AutoInputmode", which match the
     * "InputMode" and "AutoInputMode" branches.
     */
    private void SendCommand(String SetValue, String CmdType) {
        // a refused command must not change the flags of the one that runs
        if (isPrinting) {
            CallSnack("Attempt already in progress!");
            return;
        }
        REadCFGCall = REadFONCall = false;
        // each command reads a reply unless its own branch says otherwise
        noread = false;
        // Starts empty, so the first addToDataVault call copies its piece into a new array.
        byte[] dataVault = new byte[0];

        // Fixed prefix pieces come first and the value chosen in the page comes last.
        if (CmdType.equalsIgnoreCase("InputMode")) {
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
        } else if (CmdType.equalsIgnoreCase("AutoInputMode")) {
            dataVault = addToDataVault(dataVault,"".getBytes());
            dataVault = addToDataVault(dataVault,("" + SetValue + ";\r").getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("SensorType")) {
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("MaxLabelLen")) {
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        }else if (CmdType.equalsIgnoreCase("LabelWidth")) {
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("MaxReceiptLen")) {
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("SetPresentBackup")) {
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("SetBackupAfterPrint")) {
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("ReadCFG")) {
            // The reply to this command will be parsed into setting values by processData.
            REadCFGCall = true;
            dataVault = addToDataVault(dataVault,SetValue.getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("SetFont")) {
            // The font header comes before the raw file bytes. The reply to this command is parsed
            // by processModuleData.
            REadFONCall = true;
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,fontinit.getBytes());
            dataVault = addToDataVault(dataVault,fontfileBytes);
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,new byte[]{});
            dataVault = addToDataVault(dataVault,"".getBytes());
        } else if (CmdType.equalsIgnoreCase("SendFile")) {
            // The payload is the picked command file. No reply is read, and the connection is
            // closed right after the write.
            noread = true;
            dataVault= addToDataVault(dataVault,cmdfileBytes);
        } else if (CmdType.equalsIgnoreCase("FDMode")) {
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        } else if (CmdType.equalsIgnoreCase("")) {
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        } else if (CmdType.equalsIgnoreCase("SendCmd")) {
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        }else if (CmdType.equalsIgnoreCase("SendPCmd")) {
            // The start of the preset command decides whether a reply is read.
            if (SetValue.startsWith("")){
                noread = true;
            }
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        } else if (CmdType.equalsIgnoreCase("")) {
            noread = false;
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        } else if (CmdType.equalsIgnoreCase("")) {
            noread = false;
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        }   else if (CmdType.equalsIgnoreCase("StartLA")) {
            Log.d("RPCONFIG",""+write_permission);
            Log.d("RPCONFIG",""+write_permission);
            // This branch sends only if the permission was already granted. Otherwise it returns
            // before isPrinting is set, so no task starts and the user sees no message.
            if (write_permission){
                noread = true;
                dataVault= addToDataVault(dataVault,SetValue.getBytes());
            } else{
                return;
            }

        }  else if (CmdType.equalsIgnoreCase("StopLA")) {
            noread = true;
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        }  else if (CmdType.equalsIgnoreCase("")) {
            // The permission is asked for again here, but the check below sees only a grant that
            // is already recorded.
            requestStoragePermission();
            if (write_permission){
                // Setting lineanalyzer_file makes readTask save the reply to a log file rather
                // than parse it.
                noread = false; lineanalyzer_file = true;
                dataVault= addToDataVault(dataVault,SetValue.getBytes());
            } else{
                return;
            }
        }  else if (CmdType.equalsIgnoreCase("EraseLA")) {
            noread = true;
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        }   else if (CmdType.equalsIgnoreCase("SetName")) {
            noread = true;
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        } else if (CmdType.equalsIgnoreCase("TestPrint")) {
            noread = true;
            dataVault= addToDataVault(dataVault,SetValue.getBytes());
        }

        // Set before the task starts, so a second call arriving during this one is refused by the
        // guard at the top.
        isPrinting = true;
        updateConversationHandler.post(new updateUIThread("Sending " + CmdType + " ...;msg;header;"));
        // Status messages have the form "text;kind;stage;". The overridden callbacks forward them
        // to the page through the main-thread handler.
        new printTask(dataVault, printer.PRINTER_ADDRESS) {
            @Override
            protected void onProgressUpdate(String... messages) {
                updateConversationHandler.post(new updateUIThread(messages[0]));
            }

            @Override
            public void onPostExecute(String result) {
                // The result is either "Sending completed" or an error status from doInBackground.
                updateConversationHandler.post(new updateUIThread(result));
                // a reply still being read keeps the printer busy until readTask ends
                if (!reading) isPrinting = false;
            }

            @Override
            public void onPreExecute() {
                // The base call runs first, and then the page is told the task is starting.
                super.onPreExecute();
                updateConversationHandler.post(new updateUIThread("Starting task..."));
            }
        }.execute();
    }

    /**
     * Carries one status message to a Handler so that setstatus, and with it loadUrl, runs on the
     * handler's thread. Messages that are blank after trimming are dropped.
     */
    class updateUIThread implements Runnable {
        private String msg;

        updateUIThread(String str) {
            this.msg = str;
        }

        @Override
        public void run() {
            if (msg.trim().length() > 0) setstatus(msg.trim());
        }
    }

    /**
     * Bridge methods called from the page. The select methods store values for moveS to send
     * later, and moveS dispatches commands by name. The page must call a select method before
     * moveS for the same setting, or an empty stored value is sent.
     */
    class JavaScriptInterface {
        Context mContext;

        JavaScriptInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void SelectionInfo(String input) {
            // The page value gets a fixed prefix and a ";\r" terminator, the format the InputMode
            // branch of SendCommand sends as its last piece.
            InputMode = ""+input+";\r";
        }

        @JavascriptInterface
        public void SensorSelect(String input) {
            SensorType = ""+input+";\r";
        }

        @JavascriptInterface
        public void PCMSelect(String input) {
            presetCmd = input.replace("","") + "\r\n";
        }

        @JavascriptInterface
        public void PBSelect(String input) {
            PresentBackup = ""+input+";\r";
        }

        @JavascriptInterface
        public void BAPSelect(String input) {
            BackupAfterPrint = ""+input+";\r";
        }

         @JavascriptInterface
        public String UpdateSelection(){
            if (!printer.PRINTER_ADDRESS.isEmpty()) {
                return (printer.PRINTER_ID+"  [ " +printer.PRINTER_ADDRESS+" ]");
            } else {
                return "";
            }
        }

        @JavascriptInterface
        public void moveS(String command, String value) {
            if(command.equalsIgnoreCase("Inputmode")) {
                SendCommand(InputMode,"Inputmode");
            } else if(command.equalsIgnoreCase("SensorType")) {
                SendCommand(SensorType,"SensorType");
            }else if(command.equalsIgnoreCase("MaxReceiptLen")) {
                SendCommand(""+value+";\r","MaxReceiptLen");
            }else if(command.equalsIgnoreCase("LabelWidth")) {
                SendCommand(""+value+";\r","LabelWidth");
            }else if(command.equalsIgnoreCase("MaxLabelLen")) {
                SendCommand(""+value+";\r","MaxLabelLen");
            } else if(command.equalsIgnoreCase("SetPresentBackup")) {
                SendCommand(PresentBackup,"SetPresentBackup");
            } else if(command.equalsIgnoreCase("SetBackupAfterPrint")) {
                SendCommand(BackupAfterPrint,"SetBackupAfterPrint");
            } else if(command.equalsIgnoreCase("ReadCFG")) {
                SendCommand("","ReadCFG");
            } else if(command.equalsIgnoreCase("SetFont")) {
                // Cleared on every call so a header from an earlier font send is not carried over.
                fontinit = "";
                // A font must have been picked through selectFont first; otherwise only a snackbar
                // appears.
                if (fontfileBytes.length > 0 ){
                    fontinit+= value.trim()+"";
                    SendCommand("SetFont","SetFont");
                } else {
                    CallSnack("Please select a .SFP file!");
                }
            } else if(command.equalsIgnoreCase("SendFile")) {
                if (cmdfileBytes.length > 0 ){
                    SendCommand("SendFile","SendFile");
                } else {
                    CallSnack("Please select a .TXT file!");
                }
            } else if(command.equalsIgnoreCase("FDMode")) {
                // Factory defaults go through a confirmation dialog, and the payload is sent only
                // from its positive button.
                showConfirmDialog("You want to Factory Default All including modules?", command);
            }else if(command.equalsIgnoreCase("")) {
                showConfirmDialog("You want to Factory Default All excluding modules?",  command);
            } else if(command.equalsIgnoreCase("SendCmd")) {
                // The typed command is trimmed, passed through the replacements and ended with a
                // carriage return.
                value = ""+value.trim().replace("","").replace("", "").replace("", "")+"\r";
                SendCommand(value,"SendCmd");
            } else if(command.equalsIgnoreCase("SendPCmd")) {
                SendCommand(presetCmd,"SendPCmd");
            } else if(command.equalsIgnoreCase("")) {
                SendCommand("","");
            } else if(command.equalsIgnoreCase("")) {
                SendCommand("","");
            } else if(command.equalsIgnoreCase("StartLA")) {
                SendCommand("","StartLA");
            }  else if(command.equalsIgnoreCase("StopLA")) {
                SendCommand("","StopLA");
            }  else if(command.equalsIgnoreCase("")) {
                SendCommand("","");
            }  else if(command.equalsIgnoreCase("EraseLA")) {
                SendCommand("","EraseLA");
            } else if(command.equalsIgnoreCase("SetName")) {

                // The new name is placed between fixed leading and trailing parts before it is
                // sent.
                String[]bytesData = {"",value,""};

                String str = bytesData[0]+bytesData[1]+bytesData[2];

                SendCommand(str,"SetName");
            } else if(command.equalsIgnoreCase("TestPrint")) {
                SendCommand("","TestPrint");
            }
        }

        @JavascriptInterface
        public void setAutoInputMode(String data) {
            int autoinputmode = 0;
            String[] Arinputmode = data.split(",");
            for(int i = 0, k = Arinputmode.length; i < k; i++) {
                autoinputmode += Integer.valueOf(Arinputmode[i]);
            }
            SendCommand(String.valueOf(autoinputmode), "AutoInputmode");
        }

        @JavascriptInterface
        public void showMessage(String title, String information) {
            showdialog(title, information);
        }

        @JavascriptInterface
        public void selectFont() { noread = false; openDoc(); }

        @JavascriptInterface
        public void selectFile() { noread = true; openDoc(); }
    }//End of Javascriptinterface

    /**
     * Hands a status message to the page's loadStatus function, escaped so it stays inside the
     * single-quoted argument.
     */
    private void setstatus(String message) {
        blueBrowser.loadUrl("javascript:loadStatus('" + jsLiteral(message) + "')");
    }

    private static String jsLiteral(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == ',' || c == '.' || c == ':' || c == ';' || c == '_' || c == '-') {
                sb.append(c);
            } else {
                // A char is at most 0xFFFF, so the hex never exceeds four digits; the loop below
                // pads it up to four. Surrogate pairs are escaped one half at a time, and
                // JavaScript joins them again.
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    private void CallSnack(String msg) {
        // Shows a long snackbar on the activity's content view with the theme's dark primary
        // colour. The action has no listener.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(this.getResources().getColor(R.color.colorPrimaryDark));
        snackbar.setAction("Action", null).show();
    }

    /**
     * Returns a new array holding datavault followed by addeddata, and leaves both inputs
     * unchanged. A vault that is exactly one zero byte counts as empty and is dropped. For
     * example, {0}+{1,2} gives {1,2}, {}+{1,2} gives {1,2} and {5}+{1} gives {5,1}.
     */
    private byte[] addToDataVault(byte[] datavault, byte[] addeddata) {
        byte[] extreceived = null;
        if (datavault.length == 1 && datavault[0] == 0) {
            extreceived = new byte[addeddata.length];
            System.arraycopy(addeddata, 0, extreceived, 0, addeddata.length);
        } else {
            extreceived = new byte[datavault.length + addeddata.length];
            System.arraycopy(datavault, 0, extreceived, 0, datavault.length);
            System.arraycopy(addeddata, 0, extreceived, datavault.length, addeddata.length);
        }
        return extreceived;
    }

    /**
     * Decodes the reply with the default charset, turns NULs into spaces and splits it on CR.
     * Lines starting with "NNNN" are dropped and the rest are joined with trailing commas, so
     * "A\rNNNN1\rB" becomes "A,B,".
     */
    private void processModuleData() {
        String temp = new String(freadByte).replace('\0', ' ');
        String[] ardata = temp.trim().split("\r");
        moduleinfo = "";
        for (int i = 0; i < ardata.length; i++) {
           if(!ardata[i].startsWith("NNNN")){
               moduleinfo += ardata[i] + ",";
           }
        }
        blueBrowser.loadUrl("javascript:loadModuleValues('" + jsLiteral(moduleinfo) + "')");
    }

    /**
     * Splits the decoded reply on ';' and tests each segment against one prefix per setting,
     * storing matches trimmed in the R-fields. Because the tests are separate ifs, a segment can
     * match more than one key, and a key seen twice keeps the later segment.
     */
    private void processData() {
        String temp = new String(freadByte).replace('\0', ' ');
        String[] ardata = temp.trim().split(";");

        for (int i = 0; i < ardata.length; i++) {
            if (ardata[i].startsWith("") ) { RInputMode  = ardata[i].replace("", " ").trim();}
            if(ardata[i].startsWith("")){ AutoInputmodes = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){ RSensorType = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){ RPresentBackup = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){ RBackupAfterPrint = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){ RMaxReceiptLen = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){ RMaxLabelLen = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){ RLabelWidth = ardata[i].replace("", " ").trim(); }
            // The version block also reads the segment after this one, so the version segment must
            // not be the last one, or ardata[i+1] throws.
            if(ardata[i].startsWith("")){
                Version = ardata[i].replace('\r',' ').trim();
                String dd = ""+ardata[i+1];
                String[] daa = dd.split("\r");

                // Slot 0 stays null because daa[0] is appended to Version instead. A line
                // containing "Available Bytes" that follows a line containing "Module" blanks
                // both. For example, ["v2","Module X","Available Bytes 10","Y"] leaves newStr
                // [null,"","","Y"], so moduleinfo becomes "Y," and Version gains ",v2".
                String[] newStr = new String[daa.length];
                Version = Version + "," + daa[0];
                moduleinfo = "";
                for(int mm = 0; mm < daa.length; mm++) {
                    if(mm != 0) {
                        if(daa[mm].contains("Available Bytes")) {
                            if(daa[mm - 1].contains("Module")) {
                                newStr[mm] = "";
                                newStr[mm - 1] = "";
                            }
                        } else {
                            newStr[mm] = daa[mm];
                        }
                    }
                }

                // Null and blank slots are skipped, so removed or empty lines leave no empty
                // commas.
                for(int p = 0; p < newStr.length; p++) {
                    if(newStr[p] != null) {
                        if(newStr[p].trim().length() > 0 ){
                            moduleinfo += newStr[p] + ",";
                        }
                    }
                }

            }

            if(ardata[i].startsWith("")){ batteryinfo = ardata[i].replace("", " ").trim(); }
            if(ardata[i].startsWith("")){
                // Apostrophes become spaces, the text before the first ':' is kept, and its second
                // comma-separated item becomes bluetoothinfo. For example, "x,BT1:y" gives "BT1".
                String[] atemps = ardata[i].replace("'"," ").trim().split(":");
                if(atemps.length > 0 ){
                    String[] btemps = atemps[0].split(",");
                    if(btemps.length > 1 )
                    bluetoothinfo = btemps[1];
                }
            }
        }

        // Fields are joined with ';' in a fixed order, with the auto input modes passed through
        // getaimvalues before joining.
        String sb = RInputMode + ";" + getaimvalues(AutoInputmodes) + ";" + RSensorType + ";"
                + RPresentBackup + ";" + RBackupAfterPrint + ";"
                + RMaxReceiptLen + ";" + RMaxLabelLen + ";"+RLabelWidth+";" + Version + ";"+moduleinfo+";"+batteryinfo+";"+bluetoothinfo;

        // If every field is empty, the page gets an error status instead of loadValues.
        if (sb.replace(';', ' ').trim().length() > 0) {
            blueBrowser.loadUrl("javascript:loadValues('" + jsLiteral(sb) + "')");
        } else {
            updateConversationHandler.post(new updateUIThread("No values returned from printer;error;end"));
        }
    }

    /**
     * Splits the number in input into a sum of aimvalues entries, joined with '-' from the smaller
     * part to the larger. A blank input returns "", and a non-numeric input throws from
     * Integer.valueOf.
     */
    private  String getaimvalues(String input){
        if(input.trim().length() == 0) {
            return "";
        }

        int aimneed = Integer.valueOf(input);
        int[] aimvalues = {
        };

        String finalvalues = "";
        int i;
        boolean skip = false;
        int singlesearch = 0;

        // An exact table match gives a single entry and skips the search below.
        for(i = 0; i < aimvalues.length; i++) {
            if(aimneed == aimvalues[i]) {
                finalvalues = aimvalues[i] + "-";
                skip = true;
                break;
            }
        }

        // Otherwise the search takes the entry before the first larger one as the base, then adds
        // the remainder if it is an entry itself, or else adds entries one at a time, restarting
        // the scan after each.
        if(!skip) {
            for(i = 0; i < aimvalues.length; i++) {
                if(aimneed < aimvalues[i]) {
                    singlesearch = i - 1;
                    break;
                }
                singlesearch = 0;
            }
            if(singlesearch == 0) {
                singlesearch = 9;
            }
            finalvalues = aimvalues[singlesearch] + "-";
            int sum = aimvalues[singlesearch];
            int temp = aimneed - aimvalues[singlesearch];
            for(i = 0; i < aimvalues.length; i++) {
                if(temp == aimvalues[i]) {
                    sum += temp;
                    finalvalues = temp + "-" + finalvalues;
                    skip = true;
                    break;
                }
            }

            if(!skip) {
                for(i = 0; i < aimvalues.length; i++) {
                    if(temp < aimvalues[i]) {
                        sum += aimvalues[i - 1];
                        if(sum == aimneed) {
                            finalvalues = aimvalues[i - 1] + "-" + finalvalues;
                            break;
                        } else {
                            finalvalues = aimvalues[i - 1] + "-" + finalvalues;
                            temp -= aimvalues[i - 1];
                            i = 0;
                        }
                    }
                }
            }
        }

        // A repeated adjacent part makes the whole result empty. For example, "4-4-" becomes "",
        // while "1-4-" is kept.
        String[] aa = finalvalues.split("-");
        String ss = "";
        String result = finalvalues;
        for(String a : aa) {
            if(!ss.equals(a)) {
                ss = a;
            } else {
                result = "";
                break;
            }
        }

        // Strips the trailing '-' added after each part, so "1-4-" is returned as "1-4".
        return result.isEmpty() ? result : result.substring(0, result.length() - 1);
    }

    /**
     * Opens the system document picker for any MIME type; the choice comes back to
     * onActivityResult under READ_REQUEST_CODE.
     */
    private void openDoc() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, READ_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == READ_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();
                Log.d("HELLO", uri.toString());
                // The noread value set by selectFont or selectFile decides whether the file is the
                // font or the command file.
                if (!noread) {
                    try {
                        // If the name does not match the required suffix, zero bytes come back and
                        // the snackbar asks for another file. On success the page is given the URI
                        // to display.
                        fontfileBytes = readFromUri(uri,"");
                        if (fontfileBytes.length == 0){
                            CallSnack("Please select a .SFP file!");
                        } else {
                            blueBrowser.loadUrl("javascript:SetFontFile('" + jsLiteral(uri.toString()) + "')");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // A command file must end in .TXT; any other name gives zero bytes and the
                        // snackbar below.
                        cmdfileBytes = readFromUri(uri,".TXT");
                        if (cmdfileBytes.length == 0){
                            CallSnack("Please select a .TXT file!");
                        } else {
                            blueBrowser.loadUrl("javascript:SetCmdFile('" + jsLiteral(uri.toString()) + "')");
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Both schemes upper-case the name before comparing the suffix, so value must be given in
     * upper case; ".TXT" matches "cmd.txt". A content URI is checked by the provider's display
     * name and a file URI by its own text. Any other scheme, or a name that does not match,
     * returns an empty array.
     */
    private byte[] readFromUri(Uri uri,String value) throws IOException {
        byte[] _bytes = new byte[0];
        InputStream inputStream;
        if (uri.getScheme().equals("content")) {
            Cursor returnCursor =
                    getContentResolver().query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // Only the first row is read; a single URI query gives one row for the chosen
            // document.
            returnCursor.moveToFirst();
            String fileName = returnCursor.getString(nameIndex);
            returnCursor.close();
            if(fileName.toUpperCase().endsWith(value)) {
                inputStream = getContentResolver().openInputStream(uri);
                _bytes = readAll(inputStream);
                inputStream.close();
            }
        } else if(uri.getScheme().equals("file")) {
            if (uri.toString().toUpperCase().endsWith(value)) {
                inputStream = getContentResolver().openInputStream(uri);
                _bytes = readAll(inputStream);
                inputStream.close();
            }
        }
        return _bytes;
    }

    // available() need not count a whole stream, so read until its end
    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        // read returns -1 only at the end of the stream, so every byte is collected in chunks of
        // up to 4096 bytes.
        for (int n; (n = inputStream.read(chunk)) != -1; ) {
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Background job that connects to the printer address, writes printbyte and may start
     * readTask. Its result string is the final status message. reading tells onPostExecute to
     * leave isPrinting for readTask to clear.
     */
    class printTask extends AsyncTask<String, String, String> {
        byte[] printbyte;
        String printer_address;
        boolean reading = false;

        printTask(byte[] pbytes, String adrs) {
            printbyte = pbytes;
            printer_address = adrs;
        }

        @Override
        protected String doInBackground(String... params) {
            boolean flag = false;
            try {

                publishProgress("Connecting to : " + printer_address + ";msg;write;");
                // An exception while the client is being created ends the task with its message as
                // the error status.
                flag = connection.Create_Client(printer_address);
            } catch (Exception e) {
                return e.getMessage()+";error;end";
            }
            if (flag) {
                flag = false;
                // Tries Open up to three times, with ii running from 1 to 3. Exceptions are
                // swallowed and count as failed attempts.
                for ( int ii = 1; ii <4; ii++) {
                    try {
                        publishProgress("Attempt : " + ii + ";msg;write;");
                        flag = connection.Open();
                        if (flag) break;
                    } catch (Exception e) {
                    }
                }
            }else {
                return "Unable to create device instance;error;end";
            }

            if (!flag) { return "Unable to connect. Try again!;error;end"; }
            publishProgress("Connected : " + printer_address + ";msg;write;");
            // Chunks are 1024 bytes, or a tenth of the payload above 10000 bytes. For example,
            // 25000 bytes go out as ten chunks of 2500, and 2500 bytes as 1024, 1024 and 452.
            int alreadywritten = 0, tempsize = 1024, Totalsize = printbyte.length, remaining = Totalsize;
            // Emptied before writing so the reply to an earlier command is not mixed into this
            // one.
            freadByte = new byte[0];
            if (printbyte.length > 10000){
                tempsize = printbyte.length / 10;
            }
            while (alreadywritten < Totalsize) {
                // the last chunk only carries what is left
                if (remaining < tempsize) {
                    tempsize = remaining;
                }
                publishProgress("Sending bytes : " + alreadywritten + "/" + printbyte.length + ";msg;writebytes;");
                connection.Write(printbyte, alreadywritten, tempsize);
                alreadywritten += tempsize;
                remaining -= tempsize;
                try {
                    // Pauses 100 ms between chunks.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            publishProgress("Sending bytes : " + alreadywritten + "/" + printbyte.length + ";msg;writebytes;");
            try {
                // Waits one second after the last chunk before any reply is read.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // reading is set before doInBackground returns, so printTask's onPostExecute leaves
            // isPrinting set until readTask finishes.
            if (!noread){ reading = true; new readTask(){
                @Override
                public void onPostExecute(String result) {
                    // The reply becomes one status line: ';' turns into a space and CR into '*',
                    // so "A;B\rC" shows as "A B*C".
                    result = result.replace(';',' ').trim().replace('\r','*');
                    readConversationHandler.post(new updateUIThread(result+";msg;read;"));
                    readConversationHandler.post(new updateUIThread("Reading completed.;msg;end;"));
                    // The connection is closed first; the parsers below only decode freadByte,
                    // which is already complete.
                    connection.Close();
                    if(REadCFGCall) {
                        processData();
                    }
                    if(REadFONCall){
                        processModuleData();
                    }
                    isPrinting = false;
                }
                @Override
                protected void onProgressUpdate(String... messages) {
                    readConversationHandler.post(new updateUIThread(messages[0]+";msg;read;"));
                }
            }.execute();}else{
                // Without a read, noread returns to its default and the connection closes at once.
                noread = false;
                connection.Close();
            }

            return " Sending completed.;msg;end;";
        }// ends doInBackground()
    }//Class end

    /**
     * Reads the printer's reply until connection.Read returns at most one byte. It either collects
     * the reply into freadByte as text or, when lineanalyzer_file is set, streams it into
     * InStreamData.log. Its constructor marks the printer as busy, and the returned string is the
     * status shown when it ends.
     */
    class readTask extends AsyncTask<String, String, String> {

        readTask() {
            isPrinting = true;
        }

        @Override

        protected String doInBackground(String... params) {
            String status = "";
            publishProgress("Reading the printer...;msg;read");
            if (!lineanalyzer_file){
                byte[] buffer;
                do {
                    buffer = connection.Read();
                    // A buffer of zero or one byte ends the loop, so a one-byte chunk counts as
                    // the end of the reply.
                    if (buffer.length > 1) {
                        freadByte = addToDataVault(freadByte,buffer);
                        publishProgress("Receiving data :"+buffer.length);
                        try {
                            // Pauses 300 ms between reads so further data can arrive.
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        break;
                    }
                } while (true);

                String temp = new String(freadByte);
                temp = temp.replace('\0', ' ').trim();
                // Apostrophes become '-' in the status text; freadByte itself is left unchanged
                // for the parsers.
                temp = temp.replace("'","-");
                status = temp;
            }  else {
                try {
                    // The log goes to the root of external storage, and any earlier file is
                    // deleted first so each run starts fresh.
                    File dir = Environment.getExternalStorageDirectory();
                    File file = new File(dir, "InStreamData.log");
                    if (file.exists()) file.delete();
                    FileOutputStream fOut = new FileOutputStream(file);
                    byte[] buffer;
                    int alreadyread = 0;
                    do {
                        buffer = connection.Read();
                        if (buffer.length > 1) {
                            fOut.write(buffer);
                            alreadyread += buffer.length;
                            publishProgress("Received bytes :"+alreadyread);
                            // Pauses 500 ms between reads while saving to the file.
                            Thread.sleep(500);
                        } else {
                            break;
                        }
                    } while (true);
                    fOut.flush();
                    fOut.close();
                    // Cleared on success and on failure alike, so the next read goes to freadByte
                    // again.
                    lineanalyzer_file = false;
                    status = "Received:" + Environment.getExternalStorageDirectory() + "/InStreamData.log";
                } catch (Exception e) {
                    // The error message is returned as the status shown in the page.
                    lineanalyzer_file = false;
                    status = "Unable to save InStreamData.log: " + e.getMessage();
                    Log.d("InStreamData.log",e.getMessage());
                }
            }
            return status;
        }// ends doInBackground()
    }//Class end

}
