/*
 * Thresholds each pixel's grey level against ImageUtils.DEFAULT_THRESHOLD in row-major order; out
 * must hold at least width * height bytes.
 */
package com.melvaren.usb;

/**
 * Turns ARGB pixels into one byte a pixel: 1 for black, 0 for white.
 */
public final class PixelConverter {
    private PixelConverter() {
    }

    public static void toBinaryPixels(int[] pixels, int width, int height, byte[] out) {
        for (int i = 0; i < width * height; i++) {
            out[i] = (byte) (ImageUtils.grayLevel(pixels[i]) < ImageUtils.DEFAULT_THRESHOLD ? 1 : 0);
        }
    }
}
