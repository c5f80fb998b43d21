/*
 * Renders a multi-column table into one white bitmap in two passes. The first pass lays out every
 * cell with its column's text size and width, and records each row's height as that of its tallest
 * cell. The second pass draws each cell at the running sum of the column widths and row heights.
 * The row count is that of the longest column.
 */
package com.melvaren.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Draws table columns side by side: row i of every column on one line as tall as its tallest
 * cell, each cell wrapped in its column's share of the width.
 */
public class TableRenderer {
    private final int width;
    private final PrintColumnParam[] columns;

    public TableRenderer(int width, PrintColumnParam... columns) {
        this.width = width;
        this.columns = columns;
    }

    public Bitmap render() {
        int rows = 0;
        for (PrintColumnParam column : columns) {
            rows = Math.max(rows, column.text.length);
        }
        StaticLayout[][] cells = new StaticLayout[rows][columns.length];
        int[] rowHeights = new int[rows];
        int height = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns.length; c++) {
                PrintColumnParam column = columns[c];
                if (r < column.text.length) {
                    TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
                    paint.setColor(Color.BLACK);
                    paint.setTextSize(column.textSize);
                    String text = column.text[r];
                    // Wrap width is the column's truncated share, e.g. 25% of 384 = 96 dots;
                    // longer text wraps and makes its row taller.
                    cells[r][c] = StaticLayout.Builder.obtain(text, 0, text.length(), paint,
                            width * column.widthPercent / 100).setAlignment(column.alignment).build();
                    rowHeights[r] = Math.max(rowHeights[r], cells[r][c].getHeight());
                }
            }
            height += rowHeights[r];
        }

        // With no rows the height is 0, which Bitmap.createBitmap rejects with
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        int y = 0;
        for (int r = 0; r < rows; r++) {
            int x = 0;
            for (int c = 0; c < columns.length; c++) {
                if (cells[r][c] != null) {
                    // save and restore around translate keep one cell's offset from adding to the
                    // next.
                    canvas.save();
                    canvas.translate(x, y);
                    cells[r][c].draw(canvas);
                    canvas.restore();
                }
                // x advances even past a blank cell, so later columns keep their place; shares
                // summing over 100 push columns past the right edge, where the canvas clips them.
                x += width * columns[c].widthPercent / 100;
            }
            y += rowHeights[r];
        }
        return bitmap;
    }
}
