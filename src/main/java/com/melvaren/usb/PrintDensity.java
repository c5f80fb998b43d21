/*
 * Three print darkness settings, from FADE through STRONG.
 */
package com.melvaren.usb;

public enum PrintDensity {
    FADE,
    NORMAL,
    STRONG
}
