/*
 * Runs Robolectric tests that drive the CieUsbPrinter singleton against a UsbPrinterStandIn. They
 * check the exact bytes the device receives, the status codes and messages broadcast locally, and
 * that printed codes decode back to their text. listen() runs before each test, setting the width
 * to PRINT_WIDTH_48MM so images start at 384 dots and recording every broadcast; pause() runs
 * after. Image prints are parsed back into pixels by raster(), then measured with blackSpan() or
 * read with ZXing through decode().
 */
package com.melvaren.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.melvaren.usb.stubs.UsbPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CieUsbPrinterTest {
    /**
     * The two bytes raster() requires at the start of every image print.
     */
    private static final byte[] RESET = {0x1B, 0x40};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final CieUsbPrinter usb = CieUsbPrinter.INSTANCE;
    private final List<Integer> statuses = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    @Before
    public void listen() {
        usb.setPrinterWidth(PrinterWidth.PRINT_WIDTH_48MM);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // -1 or null in the lists marks a broadcast that lacked that extra.
                statuses.add(intent.getIntExtra("RECEIPT_PRINTER_STATUS", -1));
                messages.add(intent.getStringExtra("RECEIPT_PRINTER_MSG"));
            }
        }, new IntentFilter("com.loopedlabs.receiptprintermessages"));
    }

    @After
    public void pause() {
        // Catching here lets tests that never connected share the same teardown.
        try {
            usb.onActivityPause();
        } catch (RuntimeException notResumed) {
            // the test left the service uninitialized or not resumed
        }
    }

    private UsbPrinterStandIn connect() {
        // The device is attached first, so initService and onActivityResume find it; idle() then
        // runs whatever they posted to the main looper.
        UsbPrinterStandIn printer = new UsbPrinterStandIn().attach(true);
        usb.initService(app);
        usb.onActivityResume();
        idle();
        return printer;
    }

    private static void idle() {
        // Runs pending main-looper tasks, so posted work and broadcasts finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** The GS v 0 rows after the reset, as pixels [y][x]; checks the reset and the closing LF. */
    private static boolean[][] raster(byte[] sent) {
        assertArrayEquals(RESET, Arrays.copyOf(sent, 2));
        assertEquals(0x0A, sent[sent.length - 1]);
        List<boolean[]> rows = new ArrayList<>();
        int i = 2;
        while (i < sent.length - 1) {
            assertArrayEquals(bytes(0x1D, 0x76, 0x30, 0), Arrays.copyOfRange(sent, i, i + 4));
            // Width in bytes is little-endian, low byte first: 48, 0 means 48 bytes, or 384 dots.
            int width = (sent[i + 4] & 0xFF) + 256 * (sent[i + 5] & 0xFF);
            // Every command must carry exactly one row (yL = 1); yH at i + 7 is not checked.
            assertEquals(1, sent[i + 6]);
            boolean[] row = new boolean[width * 8];
            for (int x = 0; x < row.length; x++) {
                row[x] = (sent[i + 8 + x / 8] & (0x80 >> (x % 8))) != 0;
            }
            rows.add(row);
            // Skips the 8 header bytes plus width data bytes to reach the next row command.
            i += 8 + width;
        }
        return rows.toArray(new boolean[0][]);
    }

    private static String decode(boolean[][] pixels) throws Exception {
        int w = pixels[0].length;
        // Twenty white rows above and below give the reader a quiet zone around the symbol.
        int[] argb = new int[w * (pixels.length + 40)];
        Arrays.fill(argb, Color.WHITE);
        for (int y = 0; y < pixels.length; y++) {
            for (int x = 0; x < w; x++) {
                argb[(y + 20) * w + x] = pixels[y][x] ? Color.BLACK : Color.WHITE;
            }
        }
        RGBLuminanceSource source = new RGBLuminanceSource(w, pixels.length + 40, argb);
        // MultiFormatReader throws NotFoundException when it finds no symbol, which fails the
        // calling test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** The first and last columns holding a black pixel, and the number of black pixels. */
    private static int[] blackSpan(boolean[][] pixels) {
        // With no black pixels, first stays Integer.MAX_VALUE and last -1.
        int first = Integer.MAX_VALUE, last = -1, count = 0;
        for (boolean[] row : pixels) {
            for (int x = 0; x < row.length; x++) {
                if (row[x]) {
                    first = Math.min(first, x);
                    last = Math.max(last, x);
                    count++;
                }
            }
        }
        return new int[]{first, last, count};
    }

    private String imageFile(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG keeps the exact colour, so the thresholds see the value passed in.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void initServiceBroadcastsOnceAndRejectsNullContext() {
        assertThrows(IllegalArgumentException.class, () -> usb.initService(null));
        connect();
        // Calling initService again on an initialized instance must broadcast the 'already
        // initialized' message, not repeat the first one.
        usb.initService(app);
        idle();
        assertEquals("USB Printer is initialized OK", messages.get(0));
        assertEquals("USB Printer is already initialized - 1", messages.get(messages.size() - 1));
    }

    @Test
    public void debugLoggingFollowsTheSwitch() {
        usb.setDebugService(true);
        // logTrace() logs its caller's name, so the message is the method name itself.
        usb.printLineFeed();
        assertTrue(ShadowLog.getLogsForTag("CieUsbPrinter").stream().anyMatch(l -> l.msg.equals("printLineFeed")));
        usb.setDebugService(false);
        // Cleared so that only logs made after switching off are counted.
        ShadowLog.clear();
        usb.printLineFeed();
        assertTrue(ShadowLog.getLogsForTag("CieUsbPrinter").isEmpty());
    }

    @Test
    public void resumeConnectsAPermittedPrinterAndAsksOtherwise() {
        UsbPrinterStandIn printer = connect();
        // Status sequence for a device that already has permission, compared in order.
        assertEquals(Arrays.asList(98, 97, 13, 97, 3), statuses);
        assertTrue(printer.isOpen());
        usb.onActivityPause();

        statuses.clear();
        // attach(false) leaves the device without permission: resume must ask for it and leave it
        // closed.
        printer = new UsbPrinterStandIn().attach(false);
        usb.initService(app);
        usb.onActivityResume();
        idle();
        assertEquals(Arrays.asList(98, 12), statuses);
        assertFalse(printer.isOpen());
        // FLAG_NO_CREATE only looks up an existing PendingIntent, so a non-null result shows the
        // permission request was built with this action and request code 0.
        assertNotNull(PendingIntent.getBroadcast(app, 0, new Intent("com.melvaren.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void permissionAnswerConnectsOnlyWhenGranted() {
        UsbPrinterStandIn printer = new UsbPrinterStandIn().attach(false);
        usb.initService(app);
        usb.onActivityResume();
        // A denial adds one status and leaves the device closed; a later grant runs the same 97,
        // 13, 97, 3 sequence as connect().
        printer.answerPermission(false);
        assertEquals(Arrays.asList(98, 12, 14), statuses);
        assertFalse(printer.isOpen());
        printer.answerPermission(true);
        assertEquals(Arrays.asList(98, 12, 14, 97, 13, 97, 3), statuses);
        assertTrue(printer.isOpen());
    }

    @Test
    public void attachAndDetachFollowCommClassDevicesOnly() {
        usb.initService(app);
        usb.onActivityResume();
        // A device of USB_CLASS_PRINTER is ignored, leaving only the 98 from resume.
        new UsbPrinterStandIn(UsbConstants.USB_CLASS_PRINTER).plugIn();
        assertEquals(Arrays.asList(98), statuses);

        UsbPrinterStandIn printer = new UsbPrinterStandIn().attach(true);
        printer.plugIn();
        assertEquals(Arrays.asList(98, 10, 97, 13, 97, 3), statuses);
        assertTrue(printer.isOpen());
        printer.unplug();
        assertEquals(11, (int) statuses.get(statuses.size() - 1));
        assertFalse(printer.isOpen());
        // After unplug, printing sends nothing to the detached device.
        usb.printTextLine("lost");
        assertEquals(0, printer.received().length);
    }

    @Test
    public void pauseAndCloseReleaseThePrinter() {
        UsbPrinterStandIn printer = connect();
        usb.closeConnection();
        assertFalse(printer.isOpen());
        usb.printTextLine("lost");
        assertEquals(0, printer.received().length);

        printer = connect();
        // Pause closes the device and stops listening for it: plugging it in again records no
        // status.
        usb.onActivityPause();
        assertFalse(printer.isOpen());
        statuses.clear();
        printer.plugIn();
        assertTrue(statuses.isEmpty());
        // After pause, initService reports a fresh initialization again.
        usb.initService(app);
        idle();
        assertEquals("USB Printer is initialized OK", messages.get(messages.size() - 1));
    }

    @Test
    public void settingsAreSavedAndWidthSizesTheImages() {
        UsbPrinterStandIn printer = connect();
        usb.setPrinterMake(PrinterMake.GENERIC_PRINTER);
        usb.setPrinterSize(PrinterSize.PRINTER_SIZE_58MM);
        usb.setPrinterDPI(PrinterDpi.DPI_180);
        assertEquals(PrinterMake.GENERIC_PRINTER, usb.getPrinterMake());
        assertEquals(PrinterSize.PRINTER_SIZE_58MM, usb.getPrinterSize());
        assertEquals(PrinterDpi.DPI_180, usb.getPrinterDPI());
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Make is stored as its ordinal; size and DPI as their millimetre and dots-per-inch
        // numbers.
        assertEquals(0, preferences.getInt("USB_PRINTER_MAKE", -1));
        assertEquals(58, preferences.getInt("USB_PRINTER_SIZE", -1));
        assertEquals(180, preferences.getInt("USB_PRINTER_DPI", -1));

        assertTrue(usb.setPrinterWidth(PrinterWidth.PRINT_WIDTH_104MM));
        usb.printQRcode("width");
        // A QR raster row spans the whole paper width: PRINT_WIDTH_104MM gives 832 dots.
        assertEquals(832, raster(printer.received())[0].length);
    }

    @Test
    public void textAndCommandsSendTheirBytes() {
        UsbPrinterStandIn printer = connect();
        // Empty text is refused and sends nothing, so the expected stream starts with the £ line.
        assertFalse(usb.printTextLine(""));
        // printTextLine sends only the text bytes, with £ as 0x9C; the following 0x0A comes from
        // printLineFeed.
        usb.printTextLine("£1");
        usb.printLineFeed();
        usb.setAlignmentLeft();
        usb.setAlignmentCenter();
        usb.setAlignmentRight();
        usb.setBoldOn();
        usb.setBoldOff();
        usb.setTab();
        usb.resetPrinter();
        usb.printerTest();
        usb.setCharRightSpacing(5);
        usb.pixelLineFeed(24);
        usb.setLineSpacing(30);
        usb.setFontStyle(true, false, FontStyle.DOUBLE_WIDTH, FontType.FONT_B);
        usb.setPrintDensity(PrintDensity.FADE);
        usb.setPrintDensity(PrintDensity.STRONG);
        usb.setAutoOffTime(10);
        usb.printSavedImage(3);
        usb.sendBytes(bytes(0x1D, 0x56, 0x00));
        // Each call's bytes follow the previous call's with nothing between, so one array checks
        // the order of all of them.
        assertArrayEquals(bytes(0x9C, '1', 0x0A, 0x1B, 0x61, 0, 0x1B, 0x61, 1, 0x1B, 0x61, 2,
                0x1B, 0x45, 1, 0x1B, 0x45, 0, 0x09, 0x1B, 0x40, 0x1D, 0x41, 0x1B, 0x20, 5, 0x1B, 0x4A, 24,
                0x1B, 0x33, 30, 0x1B, 0x21, 0x29, 0x1D, 0x28, 0x4B, 2, 0, 0x31, 0xFB, 0x1D, 0x28, 0x4B, 2, 0, 0x31, 6,
                0x1D, 0x28, 0x45, 4, 0, 5, 0x74, 10, 0, 0x1B, 0x2C, 3, 0, 0x1D, 0x56, 0), printer.received());
    }

    @Test
    public void batchModeSendsTheQueueOnBatchPrint() {
        UsbPrinterStandIn printer = connect();
        // batchPrint returns false outside batch mode, and also in batch mode while the queue is
        // empty.
        assertFalse(usb.batchPrint());
        usb.setPrintMode(1);
        assertFalse(usb.batchPrint());
        usb.setBoldOn();
        usb.printTextLine("A");
        // In mode 1 commands are held back: nothing reaches the device until batchPrint.
        assertEquals(0, printer.received().length);
        assertTrue(usb.batchPrint());
        assertArrayEquals(bytes(0x1B, 0x45, 1, 'A'), printer.received());
        // A successful batchPrint empties the queue, so a second one has nothing to send.
        assertFalse(usb.batchPrint());

        usb.printTextLine("B");
        // Leaving mode 1 discards the unsent "B"; it never reaches the device.
        usb.setPrintMode(0);
        assertFalse(usb.batchPrint());
        // In mode 0, "C" is sent at once.
        usb.printTextLine("C");
        usb.setPrintMode(1);
        assertFalse(usb.batchPrint());
        assertArrayEquals(bytes(0x1B, 0x45, 1, 'A', 'C'), printer.received());
    }

    @Test
    public void statusQueriesReturnAndBroadcastThePrintersReply() {
        UsbPrinterStandIn printer = connect();
        // Replies come back exactly as received, padding included, hence the trim() calls below.
        assertEquals("FW V1.00          ", usb.getFirmwareVersion());
        assertEquals("Print Head 35°C" + " ".repeat(15), usb.getPrintHeadTemperature());
        assertEquals("PLATTEN CLOSED", usb.getPlattenStatus().trim());
        assertEquals("PAPER OK", usb.getPaperStatus().trim());
        assertEquals("BATTERY 80%", usb.getBatteryStatus().trim());
        // Each query sends 0x1B plus one letter, in call order.
        assertArrayEquals(bytes(0x1B, 'V', 0x1B, 'h', 0x1B, 'p', 0x1B, 'P', 0x1B, 'y'), printer.received());
        idle();
        // The last reply is also broadcast as the message, with status 98.
        assertEquals("BATTERY 80%", messages.get(messages.size() - 1).trim());
        assertEquals(98, (int) statuses.get(statuses.size() - 1));
    }

    @Test
    public void statusQueryWithoutAnswerReturnsEmptyAndBroadcastsNothing() {
        usb.initService(app);
        // With no device connected, a query returns an empty string.
        assertEquals("", usb.getFirmwareVersion());
        UsbPrinterStandIn printer = connect();
        // With a null answer the device does not reply to 'P', so the query returns "" and
        // broadcasts nothing.
        printer.setStatus('P', null);
        int before = statuses.size();
        assertEquals("", usb.getPaperStatus());
        printer.setStatus('P', "PAPER OUT");
        assertEquals("PAPER OUT", usb.getPaperStatus().trim());
        idle();
        // Only the answered query added a broadcast.
        assertEquals(before + 1, statuses.size());
    }

    @Test
    public void unicodeTextPrintsAsRasterRows() {
        UsbPrinterStandIn printer = connect();
        android.text.TextPaint paint = new android.text.TextPaint();
        paint.setTextSize(40);
        assertTrue(usb.printUnicodeText("Ünïcödé ₹", Layout.Alignment.ALIGN_OPPOSITE, paint));
        int[] span = blackSpan(raster(printer.received()));
        // ALIGN_OPPOSITE pushes the text into the right half: all black lies between dot 192 and
        // the 384-dot edge, with over 100 black dots.
        assertTrue(span[0] > 192 && span[1] < 384 && span[2] > 100);
    }

    @Test
    public void unicodeTextRefusesEmptyTextAndNoPrinter() {
        usb.initService(app);
        assertFalse(usb.printUnicodeText("not connected"));
        assertFalse(usb.printUnicodeText(""));
        idle();
        // The empty-text refusal is the third broadcast, with status 98, after init's and the
        // not-connected one.
        assertEquals(Arrays.asList(98, 95, 98), statuses);
        assertEquals("No text to print", messages.get(2));
    }

    @Test
    public void qrCodeDecodesBackToItsText() throws Exception {
        UsbPrinterStandIn printer = connect();
        assertTrue(usb.printQRcode("https://example.com/r/1"));
        // Decoding back to the same text checks bit order and row layout end to end.
        assertEquals("https://example.com/r/1", decode(raster(printer.received())));
        // Empty content is refused.
        assertFalse(usb.printQRcode(""));
    }

    @Test
    public void qrCodeSizeIsCappedToThePaperAndAligned() {
        UsbPrinterStandIn printer = connect();
        usb.setPrinterWidth(PrinterWidth.PRINT_WIDTH_72MM);
        // Size 2000 is capped to the 576-dot paper, and each dot is one raster row, so there are
        // 576 rows.
        usb.printQRcode("cap", 2000, 0);
        boolean[][] capped = raster(printer.received());
        assertEquals(576, capped.length);

        // before marks where this print's bytes start, so they can be parsed on their own.
        int before = printer.received().length;
        usb.printQRcode("align", 200, 1);
        byte[] all = printer.received();
        int[] centre = blackSpan(raster(Arrays.copyOfRange(all, before, all.length)));
        usb.printQRcode("align", 200, 2);
        byte[] more = printer.received();
        int[] right = blackSpan(raster(Arrays.copyOfRange(more, all.length, more.length)));
        // Alignment 1 centres and 2 right-aligns a 200-dot code on 576 dots, so the right copy
        // starts (576 - 200) / 2 = 188 dots later.
        assertEquals((576 - 200) / 2, right[0] - centre[0]);
        // The blank border inside the right-aligned 200-dot box matches on both sides, within one
        // dot, which puts the box flush with the paper edge.
        assertEquals(right[0] - (576 - 200), 576 - 1 - right[1], 1);
    }

    @Test
    public void barcodeDecodesBackAndRejectsBadContent() throws Exception {
        UsbPrinterStandIn printer = connect();
        assertTrue(usb.printBarcode("CIE-12345", Barcode.CODE_128, 300, 60, 1));
        assertEquals("CIE-12345", decode(raster(printer.received())));
        // Null content is refused.
        assertFalse(usb.printBarcode(null, Barcode.CODE_128, 300, 60));
        // Letters are refused for EAN_13.
        assertFalse(usb.printBarcode("letters", Barcode.EAN_13, 300, 60));

        int before = printer.received().length;
        // A width of 1000, past the 384-dot paper, still prints a code that reads back.
        assertTrue(usb.printBarcode("CIE-12345", Barcode.CODE_128, 1000, 60));
        byte[] all = printer.received();
        assertEquals("CIE-12345", decode(raster(Arrays.copyOfRange(all, before, all.length))));
        // Forty characters at width 300 are refused.
        assertFalse(usb.printBarcode("X".repeat(40), Barcode.CODE_128, 300, 60));
    }

    @Test
    public void bitmapIsPrintedAsIs() {
        UsbPrinterStandIn printer = connect();
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        bitmap.setPixel(15, 1, Color.DKGRAY);
        // The 16x2 bitmap goes out at its own width of 2 bytes. Pixel (0,0) gives 0x80; in row 1,
        // pixel 9 gives 0x40 and dark grey pixel 15 gives 0x01, making 0x41.
        assertTrue(usb.printDirect(bitmap, false, 0));
        assertArrayEquals(bytes(0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0x80, 0,
                0x1D, 0x76, 0x30, 0, 2, 0, 1, 0, 0, 0x41, 0x0A), printer.received());
    }

    @Test
    public void blackAndWhiteImageIsPrintedAtItsOffset() throws Exception {
        UsbPrinterStandIn printer = connect();
        String path = imageFile(40, 10, Color.BLACK);
        // A 40x10 black image at offset 80 fills dots 80 to 119 of each paper-wide row: 40 * 10 =
        // 400 black dots.
        assertTrue(usb.printBinarizedImage(path, false, 0, 80));
        boolean[][] pixels = raster(printer.received());
        assertEquals(10, pixels.length);
        assertArrayEquals(new int[]{80, 119, 400}, blackSpan(pixels));

        int before = printer.received().length;
        Bitmap bitmap = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        assertTrue(usb.printBinarizedImage(bitmap, false, 0, 8));
        byte[] all = printer.received();
        assertArrayEquals(new int[]{8, 47, 400}, blackSpan(raster(Arrays.copyOfRange(all, before, all.length))));

        bitmap.eraseColor(Color.rgb(110, 110, 110));
        // Grey 110 is at or above threshold 100, so it would be white; invert turns it black,
        // giving the same span.
        assertTrue(usb.printBinarizedImage(bitmap, true, 100, 8));
        byte[] inverted = printer.received();
        assertArrayEquals(new int[]{8, 47, 400}, blackSpan(raster(Arrays.copyOfRange(inverted, all.length, inverted.length))));

        // An empty file does not decode as an image, so the print is refused.
        assertFalse(usb.printBinarizedImage(folder.newFile().getPath(), false, 0, 0));
    }

    @Test
    public void grayScaleImageIsDithered() throws Exception {
        UsbPrinterStandIn printer = connect();
        // Flat grey 128 dithers to about half black, within 10%, at offset 16; the edges spanning
        // dots 16 to 79 may shift by 2 dots.
        assertTrue(usb.printGrayScaleImage(imageFile(64, 64, Color.rgb(128, 128, 128)), 16));
        int[] span = blackSpan(raster(printer.received()));
        assertEquals(16, span[0], 2);
        assertEquals(79, span[1], 2);
        assertEquals(64 * 64 / 2, span[2], 64 * 64 / 10);

        int before = printer.received().length;
        Bitmap bitmap = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(64, 64, 64));
        // A bitmap is scaled to the 384-dot width first, so 96x48 becomes 384x192, and grey 64
        // dithers to about three quarters black.
        assertTrue(usb.printGrayScaleImage(bitmap, 0));
        byte[] all = printer.received();
        boolean[][] pixels = raster(Arrays.copyOfRange(all, before, all.length));
        assertEquals(192, pixels.length);
        assertEquals(384 * 192 * 3 / 4, blackSpan(pixels)[2], 384 * 192 / 10);
    }

    @Test
    public void imagesAreSavedInPrinterSlotsAndPrintedFromThem() throws Exception {
        UsbPrinterStandIn printer = connect();
        String path = imageFile(16, 3, Color.BLACK);
        // Saving to slot 4 at offset 8 sends a header of slot, width 48 bytes (the full 384 dots)
        // and height 3, then the rows.
        assertTrue(usb.saveBinarizedImage(path, false, 0, 8, 4));
        byte[] sent = printer.received();
        assertArrayEquals(bytes(0x1B, 0x2B, 4, 48, 0, 3, 0), Arrays.copyOf(sent, 7));
        assertEquals(7 + 48 * 3, sent.length);
        // Row 1 starts at 7 + 48: offset 8 is one blank byte, then 16 black dots as 0xFF 0xFF.
        assertArrayEquals(bytes(0, 0xFF, 0xFF, 0), Arrays.copyOfRange(sent, 7 + 48, 7 + 52));

        // saveImage keeps the image's own width: 2 bytes for 16 dots, all black.
        assertTrue(usb.saveImage(path, false, 0, 5));
        // saveGrayScaleImage pads to the paper width with no offset.
        assertTrue(usb.saveGrayScaleImage(path, 0, 6));
        usb.printSavedImage(6);
        byte[] all = printer.received();
        assertArrayEquals(bytes(0x1B, 0x2B, 5, 2, 0, 3, 0, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF),
                Arrays.copyOfRange(all, sent.length, sent.length + 13));
        assertArrayEquals(bytes(0x1B, 0x2B, 6, 48, 0, 3, 0, 0xFF, 0xFF, 0),
                Arrays.copyOfRange(all, sent.length + 13, sent.length + 23));
        // printSavedImage(6) sends the slot followed by a 0 byte.
        assertArrayEquals(bytes(0x1B, 0x2C, 6, 0), Arrays.copyOfRange(all, all.length - 4, all.length));
    }

    @Test
    public void tableColumnsShareThePaperWidth() {
        UsbPrinterStandIn printer = connect();
        // Columns take 25, 50 and 25 percent of 384, or 96, 192 and 96 dots. The middle column is
        // empty strings, and only the third column has a third row.
        assertTrue(usb.PrintTable(
                new PrintColumnParam(new String[]{"Item", "Tea"}, 25, Layout.Alignment.ALIGN_NORMAL, 24),
                new PrintColumnParam(new String[]{"", ""}, 50, Layout.Alignment.ALIGN_NORMAL, 24),
                new PrintColumnParam(new String[]{"Price", "1.20", "Total 1.20"}, 25, Layout.Alignment.ALIGN_OPPOSITE, 24)));
        boolean[][] pixels = raster(printer.received());
        // All cells share one text size and fit on one line, so each table row is a third of the
        // raster.
        boolean[][] firstLine = Arrays.copyOf(pixels, pixels.length / 3);
        boolean[][] lastLine = Arrays.copyOfRange(pixels, pixels.length * 2 / 3, pixels.length);
        int[] first = blackSpan(firstLine);
        // The left header starts near dot 0, and the right-aligned "Price" ends near dot 384.
        assertTrue(first[0] < 10 && first[1] > 374);
        for (boolean[] row : firstLine) {
            // The empty middle column, dots 96 to 287, stays white.
            for (int x = 96; x < 288; x++) {
                assertFalse(row[x]);
            }
        }
        // The third row exists only in the right column, so its black starts at dot 288 or later.
        assertTrue(blackSpan(lastLine)[0] >= 288);
    }

    @Test
    public void oneByteValuesAreClampedAndTheStyleByteAddsItsBits() {
        UsbPrinterStandIn printer = connect();
        // One-byte arguments are clamped rather than wrapped: -1 gives 0, and 300 or 256 give 255.
        usb.setCharRightSpacing(-1);
        usb.setCharRightSpacing(300);
        usb.pixelLineFeed(-1);
        usb.pixelLineFeed(256);
        usb.setLineSpacing(-1);
        usb.setLineSpacing(999);
        // The auto-off time is clamped to 0..60 and sent as two bytes, low byte first.
        usb.setAutoOffTime(-1);
        usb.setAutoOffTime(61);
        usb.printSavedImage(-1);
        usb.printSavedImage(256);
        // The style byte adds bits: FONT_B 0x01, the first flag 0x08, DOUBLE_HEIGHT 0x10,
        // DOUBLE_WIDTH 0x20 (both 0x30), and the second flag 0x80. That gives 0x29 and 0xB0 for
        // the calls above.
        usb.setFontStyle(false, true, FontStyle.DOUBLE_WIDTH_HEIGHT, FontType.FONT_A);
        usb.setFontStyle(false, false, FontStyle.DOUBLE_HEIGHT, FontType.FONT_B);
        usb.setFontStyle(false, false, FontStyle.NORMAL, FontType.FONT_A);
        assertArrayEquals(bytes(0x1B, 0x20, 0, 0x1B, 0x20, 255, 0x1B, 0x4A, 0, 0x1B, 0x4A, 255,
                0x1B, 0x33, 0, 0x1B, 0x33, 255, 0x1D, 0x28, 0x45, 4, 0, 5, 0x74, 0, 0,
                0x1D, 0x28, 0x45, 4, 0, 5, 0x74, 60, 0, 0x1B, 0x2C, 0, 0, 0x1B, 0x2C, 255, 0,
                0x1B, 0x21, 0xB0, 0x1B, 0x21, 0x11, 0x1B, 0x21, 0), printer.received());
    }

    @Test
    public void longWriteArrivesWholeAndInOrder() {
        UsbPrinterStandIn printer = connect();
        // The pattern changes from byte to byte, so any lost, repeated or reordered chunk would
        // change the received array.
        byte[] data = new byte[30000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 251);
        }
        usb.sendBytes(data);
        assertArrayEquals(data, printer.received());
    }
}
