package com.obverel.rpconfig;

/**
 * Holds the selection made in BlueActivity. Both fields are "" until a device is chosen.
 */
class printer {
    // Bluetooth connection settings
    public static String PRINTER_ADDRESS = "";

    // Printer Identification
    public static String PRINTER_ID = "";

}
