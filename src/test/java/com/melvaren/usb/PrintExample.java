package com.melvaren.usb;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;

import com.melvaren.usb.stubs.UsbPrinterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The library's example: an app's part, run on Robolectric against the printer stand-in.
 * Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printReceipt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UsbPrinterStandIn printer = new UsbPrinterStandIn().attach(true);
        // The receiver is registered before initService, so every status the library sends from
        // then on is printed; a status with no code prints -1.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("status " + intent.getIntExtra("RECEIPT_PRINTER_STATUS", -1)
                        + " " + intent.getStringExtra("RECEIPT_PRINTER_MSG")
                        + " " + intent.getStringExtra("RECEIPT_PRINTER_NAME"));
            }
        }, new IntentFilter("com.loopedlabs.receiptprintermessages"));

        CieUsbPrinter usbPrinter = CieUsbPrinter.INSTANCE;
        usbPrinter.initService(app);
        usbPrinter.onActivityResume();

        usbPrinter.setAlignmentCenter();
        usbPrinter.setBoldOn();
        usbPrinter.printTextLine("CORNER CAFE\n");
        usbPrinter.setBoldOff();
        usbPrinter.setAlignmentLeft();
        usbPrinter.printUnicodeText("Crème brûlée  £4.50");
        usbPrinter.printQRcode("https://example.com/receipt/1042", 200, 1);
        usbPrinter.PrintTable(
                new PrintColumnParam(new String[]{"Coffee", "Cake"}, 70, Layout.Alignment.ALIGN_NORMAL, 24),
                new PrintColumnParam(new String[]{"2.80", "4.50"}, 30, Layout.Alignment.ALIGN_OPPOSITE, 24));
        String firmware = usbPrinter.getFirmwareVersion();
        usbPrinter.onActivityPause();
        // Runs the broadcasts and other main-looper work that are still queued, so their output
        // appears before the bytes are collected.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] bytes = printer.received();
        File out = new File("target/print-example.bin");
        Files.write(out.toPath(), bytes);
        System.out.println("firmware version: " + firmware.trim());
        System.out.println("the printer received " + bytes.length + " bytes, written to " + out);
    }
}
