/*
 * Printer makes; toInt stores the ordinal, so reordering the constants changes saved values.
 */
package com.melvaren.usb;

public enum PrinterMake {
    GENERIC_PRINTER,
    COINEL_PRINTER;

    /**
     * The value kept in the preferences.
     */
    public static int toInt(PrinterMake printerMake) {
        return printerMake.ordinal();
    }
}
