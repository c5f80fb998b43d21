/*
 * Holder whose fields TableRenderer reads directly; a column with fewer rows than the others
 * leaves its later cells blank.
 */
package com.melvaren.usb;

import android.text.Layout;

/**
 * One column of a printed table: its rows of text, its share of the paper width in percent, its
 * alignment and its text size.
 */
public class PrintColumnParam {
    final String[] text;
    /**
     * A percent of the table width, truncated: 25 of 384 gives a 96-dot column.
     */
    final int widthPercent;
    final Layout.Alignment alignment;
    final int textSize;

    public PrintColumnParam(String[] text, int widthPercent, Layout.Alignment alignment, int textSize) {
        this.text = text;
        this.widthPercent = widthPercent;
        this.alignment = alignment;
        this.textSize = textSize;
    }
}
