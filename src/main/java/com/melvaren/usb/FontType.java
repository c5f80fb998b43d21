/*
 * The two character fonts text can be set in.
 */
package com.melvaren.usb;

public enum FontType {
    FONT_A,
    FONT_B
}
