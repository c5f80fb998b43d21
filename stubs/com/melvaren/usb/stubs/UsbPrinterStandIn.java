/*
 * Stand-in for the USB ESC/POS receipt printer, a device that is not rebuilt here. It plugs into
 * Robolectric's USB shadows: it lists a printer with the UsbManager, answers a permission request
 * and plugs the printer in or out with the broadcasts Android sends, keeps every byte the library
 * writes, and answers the five status queries from its own state. Its Connection shadow is named in
 * src/test/resources/robolectric.properties.
 */
package com.melvaren.usb.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UsbPrinterStandIn {
    private static final byte ESC = 0x1B;
    private static final int PRODUCT_ID = 2;
    private static volatile UsbPrinterStandIn current;

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final UsbDevice device;
    private final Map<Byte, String> replies = new HashMap<>();
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private long written;
    private long taken;
    private byte lastByte;
    private volatile boolean open;

    public UsbPrinterStandIn() {
        this(UsbConstants.USB_CLASS_COMM);
    }

    public UsbPrinterStandIn(int deviceClass) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        String serial = "0001";
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x045B, PRODUCT_ID, deviceClass, 0, 0,
                "Renesas", "Receipt printer", "1.0", new UsbConfiguration[]{configuration}, serial,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        setStatus('V', "FW V1.00");
        setStatus('h', "35 \u00B0C");
        setStatus('p', "PLATTEN CLOSED");
        setStatus('P', "PAPER OK");
        setStatus('y', "BATTERY 80%");
        current = this;
    }

    /** Lists the printer with the UsbManager, with or without the app's permission. */
    public UsbPrinterStandIn attach(boolean permission) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        return this;
    }

    /** The answer of Android's permission dialog. */
    public void answerPermission(boolean granted) {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
        broadcast(new Intent("com.melvaren.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
    }

    public void plugIn() {
        shadowOf(usbManager).addOrUpdateUsbDevice(device, usbManager.hasPermission(device));
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    public void unplug() {
        shadowOf(usbManager).removeUsbDevice(device);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    private void broadcast(Intent intent) {
        context.sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The text the printer answers to ESC and the query byte (V, h, p, P or y); null for a printer
     * that does not answer it.
     */
    public void setStatus(char query, String reply) {
        replies.put((byte) query, reply);
    }

    /** True while the library holds the printer's interface. */
    public boolean isOpen() {
        return open;
    }

    /** Every byte received so far, once all that the library wrote has been taken. */
    public byte[] received() {
        synchronized (received) {
            long deadline = System.currentTimeMillis() + 5000;
            while (taken < written && System.currentTimeMillis() < deadline) {
                try {
                    received.wait(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return received.toByteArray();
        }
    }

    private void listen(Connection connection, InputStream fromHost) {
        open = true;
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = fromHost.read(buffer)) > 0; ) {
                    take(connection, buffer, n);
                }
            } catch (IOException closed) {
                // the library released the interface
            }
        }, "usb-printer-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    private void take(Connection connection, byte[] buffer, int length) {
        synchronized (received) {
            received.write(buffer, 0, length);
            taken += length;
            received.notifyAll();
        }
        byte before = length > 1 ? buffer[length - 2] : lastByte;
        lastByte = buffer[length - 1];
        if (before == ESC && replies.containsKey(lastByte)) {
            answer(connection, lastByte);
        }
    }

    /** Each reply ends in CR LF and fills what the library reads: 22 bytes for ESC h, 20 for the rest. */
    private void answer(Connection connection, byte query) {
        String text = replies.get(query);
        int size = query == 'h' ? 22 : 20;
        byte[] reply = new byte[size];
        Arrays.fill(reply, (byte) ' ');
        if (text != null) {
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(bytes, 0, reply, 0, Math.min(bytes.length, size - 2));
        }
        reply[size - 2] = '\r';
        reply[size - 1] = '\n';
        // the library's read request exists only once it has sent the query and starts to read
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (text == null) {
                    connection.pendingRead().close();
                } else {
                    connection.writeIncomingData(reply);
                }
                return;
            } catch (IllegalStateException notYet) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void countWritten(int length) {
        synchronized (received) {
            written += length;
        }
    }

    /**
     * The connection that UsbManager.openDevice gives. Claiming the interface plugs the printer's
     * 1024-byte pipe in, and every bulk OUT transfer goes through it to the printer's reader
     * thread.
     */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private PipedOutputStream toPrinter;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            PipedInputStream fromHost = new PipedInputStream(1024);
            try {
                toPrinter = new PipedOutputStream(fromHost);
            } catch (IOException e) {
                return false;
            }
            current.listen(this, fromHost);
            return true;
        }

        @Implementation
        @Override
        protected boolean releaseInterface(UsbInterface usbInterface) {
            current.open = false;
            try {
                toPrinter.close();
            } catch (IOException ignored) {
                // already closed
            }
            return true;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                toPrinter.write(buffer, 0, length);
                toPrinter.flush();
                current.countWritten(length);
                return length;
            } catch (IOException e) {
                return -1;
            }
        }

        /** The library's queued read; IllegalStateException until it has one. */
        android.hardware.usb.UsbRequest pendingRead() {
            return requestWait();
        }
    }
}
