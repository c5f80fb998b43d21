/*
 * Paper sizes, each holding its width in millimetres; toInt returns 58, 72 or 104 rather than the
 * ordinal.
 */
package com.melvaren.usb;

public enum PrinterSize {
    PRINTER_SIZE_58MM(58),
    PRINTER_SIZE_72MM(72),
    PRINTER_SIZE_104MM(104);

    private final int millimetres;

    PrinterSize(int millimetres) {
        this.millimetres = millimetres;
    }

    /**
     * The value kept in the preferences: the paper size in millimetres.
     */
    public static int toInt(PrinterSize printerSize) {
        return printerSize.millimetres;
    }
}
