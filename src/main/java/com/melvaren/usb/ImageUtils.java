/*
 * Turns Android bitmaps into the 1-bit raster rows the print paths send. An image is loaded,
 * optionally scaled to the maximum print width and drawn onto a paper-wide bitmap at an offset. It
 * is then reduced to black and white by a fixed threshold or by Floyd-Steinberg dithering, and
 * text can be laid out into a bitmap first. Every black or white decision goes through grayLevel,
 * and the static maxImgPrintWidth is read by scaleImage and textToBitmap, so setMaxImgPrintWidth
 * affects all later calls.
 */
package com.melvaren.usb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/**
 * Image work for the print paths. A raster row is width / 8 bytes, the leftmost pixel in the
 * highest bit, 1 for black.
 */
public final class ImageUtils {
    static final int DEFAULT_THRESHOLD = 128;
    private static int maxImgPrintWidth = 384;

    private ImageUtils() {
    }

    public static void setMaxImgPrintWidth(int width) {
        maxImgPrintWidth = width;
    }

    /**
     * Returns null when the file can't be read as an image.
     */
    public static Bitmap LoadImage(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Bitmap scaleImage(Bitmap bmp) {
        // Keeps the aspect ratio in integer maths, multiplying before dividing: 96x48 at width 384
        // becomes 384x192. Narrow images are scaled up as well as wide ones down.
        return Bitmap.createScaledBitmap(bmp, maxImgPrintWidth, bmp.getHeight() * maxImgPrintWidth / bmp.getWidth(), true);
    }

    static int grayLevel(int color) {
        // Weighted luma in thousandths, so white gives 255 and black 0; alpha is ignored.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Floyd-Steinberg error diffusion of the grey levels to black and white.
     */
    public static Bitmap ditherBitmap(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            gray[i] = grayLevel(pixels[i]);
        }
        // Raster order means error only ever moves to pixels not yet quantized, and grey values
        // that drift outside 0..255 are still thresholded normally.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                int value = gray[i] < DEFAULT_THRESHOLD ? 0 : 255;
                // Flat grey 128 becomes white with error -127, so its right neighbour drops to 128
                // - 55 = 73 and turns black; this alternation yields about half black.
                int error = gray[i] - value;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                // The edge checks stop error from wrapping into the next row or running past the
                // array end.
                if (x + 1 < w) {
                    gray[i + 1] += error * 7 / 16;
                }
                if (y + 1 < h) {
                    if (x > 0) {
                        gray[i + w - 1] += error * 3 / 16;
                    }
                    gray[i + w] += error * 5 / 16;
                    if (x + 1 < w) {
                        gray[i + w + 1] += error / 16;
                    }
                }
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The image drawn at startXOffset on a bitmap paperWidth wide. The margins are white, or black
     * when invert is set, so that they print blank once inverted.
     */
    public static Bitmap alignImage(Bitmap bmp, int paperWidth, int startXOffset, boolean invert) {
        if (bmp == null) {
            return null;
        }
        Bitmap aligned = Bitmap.createBitmap(paperWidth, bmp.getHeight(), Bitmap.Config.ARGB_8888);
        aligned.eraseColor(invert ? Color.BLACK : Color.WHITE);
        // A source wider than the room right of startXOffset is clipped at paperWidth, not scaled.
        new Canvas(aligned).drawBitmap(bmp, startXOffset, 0, null);
        return aligned;
    }

    /**
     * As alignImage; with fitWidth an image wider than the room right of startXOffset is first
     * scaled down to fit it.
     */
    public static Bitmap alignImageForSaving(Bitmap bmp, int paperWidth, int startXOffset, boolean fitWidth, boolean invert) {
        if (bmp != null && fitWidth && bmp.getWidth() > paperWidth - startXOffset) {
            int room = paperWidth - startXOffset;
            // Example: a 500-wide image on 384 paper at offset 16 gets room 368 and its height
            // scaled by 368/500.
            bmp = Bitmap.createScaledBitmap(bmp, room, bmp.getHeight() * room / bmp.getWidth(), true);
        }
        return alignImage(bmp, paperWidth, startXOffset, invert);
    }

    private static boolean isBlack(int color, boolean alphaAsWhite, boolean invert, int threshold) {
        // Transparent pixels count as white only with alphaAsWhite; otherwise their colour
        // decides, so a fully transparent pixel (colour 0) reads as black. A threshold of 0
        // selects DEFAULT_THRESHOLD.
        boolean black = !(alphaAsWhite && Color.alpha(color) < 128)
                && grayLevel(color) < (threshold == 0 ? DEFAULT_THRESHOLD : threshold);
        return black != invert;
    }

    /**
     * Returns a black-and-white ARGB bitmap rather than raster bytes, and is the only binarizer
     * here that honours alphaAsWhite.
     */
    public static Bitmap BinarizeImage(Bitmap bmp, boolean alphaAsWhite, boolean invert, int threshold) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = isBlack(pixels[i], alphaAsWhite, invert, threshold) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * The raster rows of the bitmap, black where the grey level is under the threshold (0 for the
     * default), invert swapping black and white.
     */
    public static byte[] BinarizeBWImage(Bitmap bmp, boolean invert, int threshold) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Rows are w / 8 bytes, truncated: a 20-wide bitmap gives 2 bytes per row, and its last 4
        // pixels are not sent.
        int rowBytes = w / 8;
        int[] pixels = new int[w];
        byte[] raster = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(pixels, 0, w, 0, y, w, 1);
            for (int x = 0; x < rowBytes * 8; x++) {
                if (isBlack(pixels[x], false, invert, threshold)) {
                    // Pixel x sets bit 0x80 >> (x % 8) of byte x / 8, so x = 9 sets 0x40 in byte
                    // 1. The array starts all zero, so only black bits need setting.
                    raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raster;
    }

    public static byte[] BinarizeBWImage(Bitmap bmp) {
        return BinarizeBWImage(bmp, false, 0);
    }

    /**
     * Same result as BinarizeBWImage(bmp); toSaveRasterBytes is a further route to it.
     */
    public static byte[] bitmapToRasterBytes(Bitmap bmp) {
        return BinarizeBWImage(bmp);
    }

    public static byte[] toSaveRasterBytes(Bitmap bmp) {
        return bitmapToRasterBytes(bmp);
    }

    /**
     * The text laid out in the max print width, on a white bitmap that wide and as tall as the
     * text.
     */
    public static Bitmap textToBitmap(Context context, String text, Layout.Alignment alignment, TextPaint paint) {
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, maxImgPrintWidth)
                .setAlignment(alignment)
                .build();
        Bitmap bitmap = Bitmap.createBitmap(maxImgPrintWidth, layout.getHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap is transparent, which BinarizeBWImage would read as black; the white
        // fill keeps the background blank.
        bitmap.eraseColor(Color.WHITE);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }
}
