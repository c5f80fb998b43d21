/*
 * Text size choices: normal, or doubled in height, width or both.
 */
package com.melvaren.usb;

public enum FontStyle {
    NORMAL,
    DOUBLE_HEIGHT,
    DOUBLE_WIDTH,
    DOUBLE_WIDTH_HEIGHT
}
