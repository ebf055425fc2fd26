/*
 * Keeps one Bluetooth RFCOMM link to a printer in static fields shared by every caller, so only
 * one connection exists at a time. Calls must run in order: Create_Client builds the socket for an
 * address, Open connects it and fetches both streams, Write and Read then use them, and Close
 * releases everything. Write, Read and Close do nothing unless isOpen is set and a socket exists,
 * so calling them early is silently ignored.
 */
package com.obverel.rpconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

public class connection {

    private static BluetoothAdapter btAdapter;

    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static boolean isOpen = false;
    private static BluetoothSocket btSocket = null;
    private static OutputStream outStream = null;
    private static InputStream inStream = null;
    private static BluetoothDevice device = null;

    /**
     * Returns false when the adapter is off or socket creation fails. True only means a socket was
     * created, not that the device is reachable. addr must be a valid hardware address for
     * getRemoteDevice.
     */
    public static boolean Create_Client(String addr) {
        // a socket whose Open failed was never closed by Close()
        if (btSocket != null) {
            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        btSocket = null;
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!btAdapter.isEnabled())
            //Bluetooth is not on!!!
            return false;
        device = btAdapter.getRemoteDevice(addr);
        //Create a RFCOMM channel for communication:
        try {
            btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    /**
     * Needs a socket from a successful Create_Client. Streams left from an earlier Open are closed
     * first. isOpen becomes true only once the output stream has been obtained after connect, and
     * a failed connect returns false.
     */
    public static boolean Open() {
        isOpen = false;

        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        outStream = null;
        inStream = null;

        try {
            btSocket.connect();
            outStream = btSocket.getOutputStream();
            inStream = btSocket.getInputStream();
        } catch (IOException e) {
            return isOpen;
        } finally {
            //Check if connection opened
            if (outStream != null)
                isOpen = true;
        }

        return isOpen;
    }

    public static void Close() {
        if ((!isOpen) || (btSocket == null))
            return;

        if (outStream != null) {
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            btSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        isOpen = false;
    }

    /**
     * Sends length bytes starting at offset and flushes at once. Write failures are only logged,
     * so callers get no error.
     */
    public static void Write(byte[] data, int offset, int length) {
        if ((!isOpen) || (btSocket == null))
            return;

        if (outStream == null)
            return;

        try {
            outStream.write(data, offset, length);
            outStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits for data by polling available() up to ten times at 500 ms, so a silent device blocks
     * the caller about five seconds before an empty array returns. If 12 bytes are available on
     * the third poll, a 12-byte buffer is read and trimmed to the count actually read. Math.max
     * keeps a -1 end-of-stream result from breaking copyOf. On an error, the array built so far is
     * returned.
     */
    public static byte[] Read() {
        int dataSize, maxRetryTimes = 10, i = 0;
        byte[] data = new byte[0];

        if ((!isOpen) || (btSocket == null))
            return data;

        if (inStream == null)
            return data;

        try {
            dataSize = inStream.available();
            if (dataSize <= 0) {
                boolean bReady = false;
                while (i < maxRetryTimes) {
                    Thread.sleep(500);
                    dataSize = inStream.available();
                    if (dataSize <= 0)
                        i++;
                    else {
                        bReady = true;
                        break;
                    }
                }
                if (!bReady)
                    return data;
            }
            data = new byte[dataSize];
            dataSize = inStream.read(data);
            data = Arrays.copyOf(data, Math.max(dataSize, 0));
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return data;
    }

}
