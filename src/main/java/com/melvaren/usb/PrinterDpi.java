/*
 * Printer resolutions; each constant carries its dots per inch, so toInt yields 180 or 203.
 */
package com.melvaren.usb;

public enum PrinterDpi {
    DPI_180(180),
    DPI_203(203);

    private final int dotsPerInch;

    PrinterDpi(int dotsPerInch) {
        this.dotsPerInch = dotsPerInch;
    }

    /**
     * The value kept in the preferences: the dots per inch.
     */
    public static int toInt(PrinterDpi printerDpi) {
        return printerDpi.dotsPerInch;
    }
}
