/*
 * Printable width choices; the constants carry no dot counts themselves.
 */
package com.melvaren.usb;

/**
 * The printable width: 384, 576 or 832 dots.
 */
public enum PrinterWidth {
    PRINT_WIDTH_48MM,
    PRINT_WIDTH_72MM,
    PRINT_WIDTH_104MM
}
