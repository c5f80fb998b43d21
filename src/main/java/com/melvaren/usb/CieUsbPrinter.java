/*
 * Drives a USB receipt printer as a single enum instance that finds the device, opens its bulk
 * endpoints and turns text, commands, images, QR codes, barcodes and tables into byte streams for
 * it. The expected order is initService, then onActivityResume, which registers usbReceiver and
 * scans for a device; permission results and attach or detach events then arrive through that
 * receiver, and onActivityPause undoes it all. Each command either goes out at once through
 * writeBytes, which sends it in chunks under writeLock, or is queued in batchBuffer while batch
 * mode is on. Image paths first build a raster from a Bitmap and then send it through the same
 * buffer. Status queries write a request and read the reply with readBytes.
 */
package com.melvaren.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Layout;
import android.text.TextPaint;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * A single-constant enum, so every caller shares one connection, one batch buffer and one set of
 * printer settings.
 */
public enum CieUsbPrinter {
    INSTANCE;
    private Context context;
    private SharedPreferences preferences;
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private static final String ACTION_USB_PERMISSION = "com.melvaren.USB_PERMISSION";
    /**
     * Becomes USBP_STATUS_READY only once a supported device with permission is found; every
     * raster print path refuses to run unless it holds that value.
     */
    private int printerState = USBP_STATUS_OFF;
    /**
     * Holds the last status number passed to broadcastStatus, or 0 after a 99.
     */
    private int connectionState;
    /**
     * Set by updatePrintWidth from the DPI and size; the QR, barcode, image and table paths size
     * their output from paperWidthDots instead.
     */
    private int dotWidth = 576;

    //For Multiple printers
    private PrinterMake printerMake = PrinterMake.GENERIC_PRINTER;
    private PrinterSize printerSize = PrinterSize.PRINTER_SIZE_72MM;
    private PrinterDpi printerDpi = PrinterDpi.DPI_203;
    private static final String USB_PRINTER_MAKE = "USB_PRINTER_MAKE";
    private static final String USB_PRINTER_SIZE = "USB_PRINTER_SIZE";
    private static final String USB_PRINTER_DPI = "USB_PRINTER_DPI";
    private static final int USBP_STATUS_OFF = 0;        /* printer status off */
    private static final int USBP_STATUS_READY = 1;        /* printer status ready */
    /**
     * Width in dots that the image, QR, barcode and table paths lay out to; setPrinterWidth
     * changes it and initFields resets it to 384.
     */
    private int paperWidthDots = 384;
    private static final int DEFAULT_QR_SIZE = 360;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;
    private Typeface typeface = Typeface.DEFAULT_BOLD;

    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbInterface usbInterface;
    /**
     * While true, the command methods append to batchBuffer rather than writing, and nothing is
     * sent until batchPrint.
     */
    private boolean batchMode = false;
    /**
     * Bytes are boxed one by one and copied back into an array by flushBuffer, so a large raster
     * costs one List entry per byte.
     */
    private List<Byte> batchBuffer = new ArrayList<>();
    /**
     * Pause in milliseconds after each bulk chunk in writeBytes, the last chunk included.
     */
    private int chunkDelayMs = 30;
    private ArrayList pendingList;

    /**
     * Used only on the bulkTransfer read path; it caps how much one readBytes call can take,
     * whatever the caller's buffer length.
     */
    protected byte[] readBuffer;
    protected final Object readLock = new Object();
    protected final Object writeLock = new Object();

    // reads go through UsbRequest from API 17 on
    private final boolean supportsUsbRequest = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;


    /**
     * The early return only fires while printerState is not OFF, which happens only after a device
     * became ready; a second call before that reinitialises the fields. The context is stored
     * before the success broadcast because every broadcast uses it.
     */
    public void initService(Context applicationContext) {
        DebugLog.logTrace();
        if (printerState != USBP_STATUS_OFF) {
            broadcastMessage("USB Printer is already initialized - " + printerState);
            return;
        }

        if (applicationContext == null) {
            throw new IllegalArgumentException("Context cannot be Null");
        }

        context = applicationContext;
        printerState = USBP_STATUS_OFF;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        connectionState = 0;
        broadcastMessage("USB Printer is initialized OK");

    }

    /**
     * Goes back to the same defaults as at class load, which includes clearing context, so
     * initService has to run again afterwards.
     */
    private void resetState() {
        DebugLog.logTrace();
        initFields();
    }

    public void setDebugService(boolean state) {
        DebugLog.setDebugMode(state);
        if (state) {
            DebugLog.logTrace("USB Printer Service Debug - ON");
        } else {
            DebugLog.logTrace("USB Printer Service Debug - OFF");
        }
    }


    /**
     * Runs once when the enum constant is created, before any Context exists, so usbManager and
     * preferences stay null until initService.
     */
    CieUsbPrinter() {
        initFields();
    }

    /**
     * Leaves usbManager, preferences, the endpoints and batchBuffer's contents as they were; only
     * the listed fields go back to their defaults.
     */
    private void initFields() {
        DebugLog.logTrace("initClassMembers");
        paperWidthDots = 384;
        batchMode = false;
        connectionState = 0;
        context = null;
        printerState = USBP_STATUS_OFF;
        pendingList = new ArrayList();
    }


    /**
     * Order matters: the receiver is unregistered first so no attach or permission event can
     * reopen the device while closeConnection runs. resetState then sets context to null, so
     * initService must run before the next onActivityResume.
     */
    public void onActivityPause() {
        DebugLog.logTrace();
        context.unregisterReceiver(usbReceiver);
        closeConnection();
        resetState();
    }

    /**
     * Registers for the permission action and attach and detach events, then scans right away so a
     * printer already plugged in is picked up without waiting for an attach event.
     */
    public void onActivityResume() {
        DebugLog.logTrace();
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(usbReceiver, filter);
        checkUsbDevices();
    }

    /**
     * The interface is released before the connection is closed, since releaseInterface needs the
     * open connection; it is a no-op when usbConnection is null.
     */
    public void closeConnection() {
        DebugLog.logTrace();
        releaseInterface();
        clearPendingList();
        if (usbConnection != null) {
            usbConnection.close();
        }
        usbDevice = null;
        usbConnection = null;
    }

    private void clearPendingList() {
        DebugLog.logTrace();
        pendingList.clear();
    }

    /**
     * Stops at the first device that isSupportedDevice accepts, so with two matching printers only
     * the first one returned by the map is used. With no matching device, nothing changes and no
     * status is broadcast.
     */
    private void checkUsbDevices() {

        DebugLog.logTrace();
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            DebugLog.logTrace(device.getDeviceClass() + " :: " + device.getDeviceName());

            if (isSupportedDevice(device)) {
                usbDevice = device;
                // Without permission the method returns right after asking; the rest of the setup
                // happens in usbReceiver once the user's answer arrives as ACTION_USB_PERMISSION.
                if (!usbManager.hasPermission(usbDevice)) {
                    broadcastStatus(12);
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    usbManager.requestPermission(usbDevice, permissionIntent);


                } else {
                    DebugLog.logTrace("Permission already present");
                    // The ready state and the name and status broadcasts come before
                    // findEndpoints, and the final status and name are sent again only if open and
                    // claim succeed.
                    printerState = USBP_STATUS_READY;
                    broadcastPrinterName(usbDevice.getDeviceName());
                    broadcastStatus(13);
                    findEndpoints();
                    if (openAndClaimInterface()) {
                        broadcastPrinterName(usbDevice.getDeviceName());
                        broadcastStatus(3);
                    }

                }

                return;
            }
        }
        DebugLog.logTrace("Exiting checkUsbDevice");
    }

    /**
     * Matches on product id alone; a match also persists make, size and DPI, which needs
     * preferences from initService. Size is set before DPI because setPrinterDPI recomputes
     * dotWidth from the current size.
     */
    private boolean isSupportedDevice(UsbDevice usbDevice) {
        DebugLog.logTrace();
        switch (usbDevice.getProductId()) {
            case 2:
                DebugLog.logTrace("Renesas Electronics Corporation");
                setPrinterMake(PrinterMake.COINEL_PRINTER);
                setPrinterSize(PrinterSize.PRINTER_SIZE_72MM);
                setPrinterDPI(PrinterDpi.DPI_203);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the number of bytes read, 0 when nothing arrived or no printer is connected, or -1
     * on a failed bulk read with an Integer.MAX_VALUE timeout. On the UsbRequest path the wait
     * ends after timeoutMillis from API 26 on; before that requestWait has no timeout and blocks
     * until some queued request on this connection completes.
     */
    private int readBytes(byte[] buffer, int timeoutMillis) throws IOException {
        // A printer that was never connected, or was closed, gives 0 here rather than an
        // exception, so callers treat it like an empty reply.
        if ((usbConnection == null) || (inEndpoint == null)) {
            return 0;
        }
        if (supportsUsbRequest) {
            final UsbRequest request = new UsbRequest();
            try {
                // A new UsbRequest per call, closed in the finally block, so no request object
                // outlives one read.
                request.initialize(usbConnection, inEndpoint);
                final ByteBuffer buf = ByteBuffer.wrap(buffer);
                if (!request.queue(buf, buffer.length)) {
                    throw new IOException("Error queueing request.");
                }
                // wait for the queued request to complete
                final UsbRequest response;
                try {
                    response = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? usbConnection.requestWait(timeoutMillis) : usbConnection.requestWait();
                } catch (TimeoutException e) {
                    // nothing arrived: the cancelled request is taken back before it is closed
                    request.cancel();
                    usbConnection.requestWait();
                    return 0;
                }
                if (response == null) {
                    throw new IOException("Null response");
                }
                // The request fills the wrapped buffer directly, and its position after completion
                // is the number of bytes that arrived.
                final int nread = buf.position();
                if (nread > 0) {
                    return nread;
                } else {
                    return 0;
                }

            } finally {
                request.close();
            }
        } else {
            synchronized (readLock) {
                // Read amount is the lesser of the buffer given or the read buffer we have
                final int readAmt = Math.min(buffer.length, readBuffer.length);
                final int numBytesRead = usbConnection.bulkTransfer(inEndpoint, readBuffer, readAmt, timeoutMillis);
                // A negative bulkTransfer result normally means a timeout, so with a finite
                // timeout it is reported as an empty read of 0.
                if (numBytesRead < 0) {
                    if (timeoutMillis == Integer.MAX_VALUE) {
                        // Special case "~infinite timeout" as an error.
                        return -1;
                    }
                    return 0;
                }
                System.arraycopy(readBuffer, 0, buffer, 0, numBytesRead);
                return numBytesRead;
            }
        }
    }

    public PrinterMake getPrinterMake() {
        return printerMake;
    }

    /**
     * Each setter writes to preferences before the field, so preferences must already exist;
     * apply() saves in the background and does not block the caller.
     */
    public void setPrinterMake(PrinterMake printerMake) {
        preferences.edit().putInt(USB_PRINTER_MAKE, PrinterMake.toInt(printerMake)).apply();
        this.printerMake = printerMake;
    }

    public PrinterSize getPrinterSize() {
        return printerSize;
    }

    public void setPrinterSize(PrinterSize printerSize) {
        preferences.edit().putInt(USB_PRINTER_SIZE, PrinterSize.toInt(printerSize)).apply();
        this.printerSize = printerSize;
    }

    public PrinterDpi getPrinterDPI() {
        return printerDpi;
    }

    /**
     * Unlike the other setters, this one also recomputes dotWidth, using whatever printerSize
     * holds at that moment.
     */
    public void setPrinterDPI(PrinterDpi printerDpi) {
        preferences.edit().putInt(USB_PRINTER_DPI, PrinterDpi.toInt(printerDpi)).apply();
        this.printerDpi = printerDpi;
        updatePrintWidth();
    }

    /**
     * Looks dotWidth up from the DPI and paper size, e.g. DPI_203 with PRINTER_SIZE_72MM gives 576
     * and DPI_180 with the same size gives 510. Any pair not listed leaves dotWidth as it was.
     */
    private void updatePrintWidth() {
        DebugLog.logTrace();
        switch (printerDpi) {
            case DPI_180:
                switch (printerSize) {
                    case PRINTER_SIZE_58MM:
                        dotWidth = 411;
                        break;
                    case PRINTER_SIZE_72MM:
                        dotWidth = 510;
                        break;
                    case PRINTER_SIZE_104MM:
                        dotWidth = 737;
                        break;
                }
                break;
            case DPI_203:
                switch (printerSize) {
                    case PRINTER_SIZE_58MM:
                        dotWidth = 384;
                        break;
                    case PRINTER_SIZE_72MM:
                        dotWidth = 576;
                        break;
                    case PRINTER_SIZE_104MM:
                        dotWidth = 832;
                        break;
                }
                break;

        }

    }

    /**
     * Walks every interface and endpoint and keeps the last bulk OUT and bulk IN endpoints found.
     * usbInterface ends up as the last interface looped over, and that is the one
     * openAndClaimInterface claims.
     */
    private void findEndpoints() {

        DebugLog.logTrace();

        UsbEndpoint endpoint = null;


        int interfaceCount = usbDevice.getInterfaceCount();

        for (int i = 0; i < interfaceCount; i++) {
            DebugLog.logTrace(" Looping thru inf no : " + i);
            usbInterface = usbDevice.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                endpoint = usbInterface.getEndpoint(j);
                DebugLog.logTrace(" End Point : " + endpoint.toString());
                DebugLog.logTrace(" End Point Type : " + endpoint.getType());

                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    DebugLog.logTrace(" End Point Direction : " + endpoint.getDirection());
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                        DebugLog.logTrace("USB Direction OUT : " + endpoint.getDirection());
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint;
                        DebugLog.logTrace("USB Direction IN : " + endpoint.getDirection());

                    } else {
                        DebugLog.logTrace("USB Direction ?? : " + endpoint.getDirection());
                        DebugLog.logTrace("USB EP : " + endpoint.toString() + endpoint);
                    }

                }

            }


        }

    }

    /**
     * Any earlier connection is closed first so reopening does not leak a handle. Passing true to
     * claimInterface makes Android detach a kernel driver that holds the interface; on failure the
     * connection stays open but false is returned.
     */
    private boolean openAndClaimInterface() {

        if (usbConnection != null) {
            usbConnection.close();
        }
        usbConnection = usbManager.openDevice(usbDevice);
        if (usbConnection == null) {
            Toast.makeText(context, "Unable to open printer", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!usbConnection.claimInterface(usbInterface, true)) {
            Toast.makeText(context, "Unable to claim control interface", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void releaseInterface() {
        if (usbConnection == null) {
            return;
        }
        usbConnection.releaseInterface(usbInterface);
    }


    /**
     * Sends the bytes in pieces from getChunk, one bulk transfer each with a 100-second timeout.
     * writeLock keeps two callers from interleaving chunks; an exception, including an interrupt
     * during the sleep, is logged and ends the send without reporting failure.
     */
    private void writeBytes(final byte[] bytes) {
        if ((usbConnection == null) || (outEndpoint == null)) {
            return;
        }
        synchronized (writeLock) {
            try {
                int startIdx = 0;
                byte[] buffer = getChunk(startIdx, bytes);
                while (buffer != null) {
                    usbConnection.bulkTransfer(outEndpoint, buffer, buffer.length, 100000);
                    // The index moves by the chunk length, not by the bulkTransfer result, so a
                    // short or failed transfer still moves on to the next chunk.
                    startIdx = startIdx + buffer.length;
                    buffer = getChunk(startIdx, bytes);
                    Thread.sleep(chunkDelayMs);
                }

            } catch (Exception exception) {
                DebugLog.logException(exception);
            }
        }
    }

    /**
     * Returns the next slice of at most 14 KiB, or null once startIdx reaches the end. For 30000
     * bytes the slices are 14336, 14336 and 1328 bytes long, and the fourth call returns null.
     */
    private byte[] getChunk(int startIdx, byte[] bytes) {
        int bufLen = bytes.length - startIdx;
        final int MAX_BUF_LEN = 14 * 1024;

        if ((bufLen <= 0) || (startIdx >= bytes.length)) {
            return null;
        }
        if (bufLen > MAX_BUF_LEN)
            bufLen = MAX_BUF_LEN;
        DebugLog.logTrace("--- 2 --- : startIdx : " + startIdx + " ; BufLen : " + bufLen);
        return Arrays.copyOfRange(bytes, startIdx, startIdx + bufLen);
    }


    /**
     * Handles the three actions registered in onActivityResume; synchronized(this) locks this
     * receiver object, not the enum instance.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.logTrace("USB On Receive Action : " + action);

            switch (action) {
                case ACTION_USB_PERMISSION:
                    synchronized (this) {
                        DebugLog.logTrace("USB_PERMISSION");
                        // The device comes from the permission intent rather than from
                        // checkUsbDevices, so the granted device is the one that gets opened.
                        usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            printerState = USBP_STATUS_READY;
                            broadcastPrinterName(usbDevice.getDeviceName());
                            broadcastStatus(13);
                            findEndpoints();

                            if (openAndClaimInterface()) {
                                broadcastPrinterName(usbDevice.getDeviceName());
                                broadcastStatus(3);
                            }

                        } else {
                            broadcastStatus(14);
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    DebugLog.logTrace("DEVICE_ATTACHED");
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    DebugLog.logTrace("USB DEVICE CLASS : " + device.getDeviceClass());
                    // Only a device whose device class is USB_CLASS_COMM triggers a rescan;
                    // anything else is logged and ignored. The rescan itself still filters by
                    // product id.
                    if (device.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                        broadcastStatus(10);
                        checkUsbDevices();

                    } else {
                        DebugLog.logTrace("Not a USB CLASS Printer ???? ");
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    DebugLog.logTrace("DEVICE_DETACHED");
                    UsbDevice deviceToRemove = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // Detach closes the current connection even if the removed device is a
                    // different communications-class device than the open one.
                    if (deviceToRemove.getDeviceClass() == UsbConstants.USB_CLASS_COMM) {
                        broadcastStatus(11);
                        closeConnection();
                    } else {
                        DebugLog.logTrace("Not a USB CLASS Printer ???? ");
                    }

                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Synchronized on the enum instance, so connectionState and the broadcast order stay
     * consistent when status comes from several threads. A 99 is still broadcast but stores 0 as
     * the state.
     */
    private synchronized void broadcastStatus(int message) {
        DebugLog.logTrace("conn state" + connectionState + " -> " + message);

        connectionState = message != 99 ? message : 0;
        Intent broadcast = new Intent("com.loopedlabs.receiptprintermessages");

        broadcast.putExtra("RECEIPT_PRINTER_STATUS", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Message, error and printer-name broadcasts share one action and one status extra, each with
     * its own fixed status number, so a receiver can tell the payload kind from that number.
     */
    private void broadcastMessage(String message) {
        DebugLog.logTrace();
        Intent broadcast = new Intent("com.loopedlabs.receiptprintermessages");
        broadcast.putExtra("RECEIPT_PRINTER_STATUS", 98);
        broadcast.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }


    private void broadcastError(String message) {
        DebugLog.logTrace();
        Intent broadcast = new Intent("com.loopedlabs.receiptprintermessages");
        broadcast.putExtra("RECEIPT_PRINTER_STATUS", 95);
        broadcast.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    private void broadcastPrinterName(String message) {
        DebugLog.logTrace();
        Intent broadcast = new Intent("com.loopedlabs.receiptprintermessages");
        broadcast.putExtra("RECEIPT_PRINTER_STATUS", 97);
        broadcast.putExtra("RECEIPT_PRINTER_NAME", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Only 0 and 1 change anything. Entering batch mode drops whatever was already queued; leaving
     * it keeps the queue, but the queue is only sent by batchPrint while in batch mode.
     */
    public void setPrintMode(int mode) {

        switch (mode) {
            case 0:/* Stand Alone Mode ie Print Immediately */
                batchMode = false;
                break;
            case 1: /* Batch Mode ie Print at the end of all data load command */
                batchMode = true;
                batchBuffer.clear();
                break;
        }
    }

    /**
     * Returns false and sends nothing when batch mode is off or the queue is empty. After a send
     * the queue is cleared, but batch mode stays on.
     */
    public boolean batchPrint() {
        if (!(batchMode && (batchBuffer.size() > 0))) {
            return false;
        }
        flushBuffer();
        batchBuffer.clear();
        return true;
    }

    private static final byte[] RESET_PRINTER = new byte[]{0x1B, 0x40}; // 2
    private static final byte[] PRINTER_TEST = new byte[]{0x1D, 0x41}; // 2
    private static final byte[] ALIGNMENT_LEFT = new byte[]{0x1B, 0x61, 0}; // 3
    private static final byte[] ALIGNMENT_CENTER = new byte[]{0x1B, 0x61, 1}; // 3
    private static final byte[] ALIGNMENT_RIGHT = new byte[]{0x1B, 0x61, 2}; // 3


    private static final byte[] BOLD_ON = new byte[]{0x1B, 0x45, 1}; // 3
    private static final byte[] BOLD_OFF = new byte[]{0x1B, 0x45, 0}; // 3
    private static final byte[] TAB = new byte[]{0x09}; // 1
    private static final byte[] LINE_FEED = new byte[]{0x0A}; // 1
    private static final byte[] BATTERY_STATUS = new byte[]{0x1B, 0x79}; // 2
    private static final byte[] PLATTEN_STATUS = new byte[]{0x1B, 0x70}; // 2
    private static final byte[] PAPER_STATUS = new byte[]{0x1B, 0x50}; // 2

    /**
     * Each fixed-command method follows this same pattern: append to the batch queue or write at
     * once. It returns true either way, even when no printer is connected and writeBytes returns
     * without sending.
     */
    public boolean setAlignmentRight() {

        if (batchMode) {

            for (byte b : ALIGNMENT_RIGHT) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(ALIGNMENT_RIGHT);
        }
        return true;
    }

    public boolean setAlignmentCenter() {

        if (batchMode) {

            for (byte b : ALIGNMENT_CENTER) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(ALIGNMENT_CENTER);
        }
        return true;
    }

    public boolean setAlignmentLeft() {

        if (batchMode) {

            for (byte b : ALIGNMENT_LEFT) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(ALIGNMENT_LEFT);
        }
        return true;
    }


    /**
     * Both trace calls are logging only; the printed output depends on the batch test below.
     */
    public boolean printLineFeed() {
        DebugLog.logTrace();
        DebugLog.logTrace(DebugLog.bytesToHex(LINE_FEED));

        if (batchMode) {

            for (byte b : LINE_FEED) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(LINE_FEED);
        }
        return true;
    }

    public boolean resetPrinter() {


        if (batchMode) {

            for (byte b : RESET_PRINTER) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(RESET_PRINTER);
        }
        return true;
    }

    public boolean printerTest() {


        if (batchMode) {

            for (byte b : PRINTER_TEST) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(PRINTER_TEST);
        }
        return true;
    }


    public boolean setTab() {

        if (batchMode) {

            for (byte b : TAB) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(TAB);
        }
        return true;
    }

    public boolean setBoldOn() {
        if (batchMode) {

            for (byte b : BOLD_ON) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(BOLD_ON);
        }
        return true;
    }

    public boolean setBoldOff() {
        if (batchMode) {

            for (byte b : BOLD_OFF) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(BOLD_OFF);
        }
        return true;
    }

    /**
     * The slot is clamped to 0–255 because it is sent as a single byte, e.g. 300 becomes 255 and
     * -5 becomes 0, instead of wrapping.
     */
    public boolean printSavedImage(final int imageSlot) {
        int slot = 0;

        if (imageSlot < 0) {
            slot = 0;
        } else if (imageSlot > 255) {
            slot = 255;
        } else {
            slot = imageSlot;
        }

        byte[] buf = new byte[4];
        buf[0] = 0x1B;
        buf[1] = 0x2C;
        buf[2] = (byte) slot;
        buf[3] = 0x00;

        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }
        return true;
    }


    /**
     * Same clamp-to-one-byte rule as printSavedImage, applied to the spacing value.
     */
    public boolean setCharRightSpacing(final int unit) {
        int spacing = 0;

        if (unit < 0) {
            spacing = 0;
        } else if (unit > 255) {
            spacing = 255;
        } else {
            spacing = unit;
        }

        byte[] buf = new byte[3];
        buf[0] = 0x1B;
        buf[1] = 0x20;
        buf[2] = (byte) spacing;


        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }

        return true;
    }

    /**
     * Clamped to 0–255 for the same one-byte reason; 400 sends 255.
     */
    public boolean pixelLineFeed(final int n) {
        int dots = 0;

        if (n < 0) {
            dots = 0;
        } else if (n > 255) {
            dots = 255;
        } else {
            dots = n;
        }


        byte[] buf = new byte[3];
        buf[0] = 0x1B;
        buf[1] = 0x4A;
        buf[2] = (byte) dots;


        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }


        return true;
    }

    /**
     * Clamped like pixelLineFeed before going into the third byte.
     */
    public boolean setLineSpacing(final int n) {
        int dots = 0;

        if (n < 0) {
            dots = 0;
        } else if (n > 255) {
            dots = 255;
        } else {
            dots = n;
        }


        byte[] buf = new byte[3];
        buf[0] = 0x1B;
        buf[1] = 0x33;
        buf[2] = (byte) dots;


        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }

        return true;
    }

    /**
     * The style byte is a sum of flag values: emphasized 8, double strike 128, size 16, 32 or 48,
     * and font B adds 1. For example emphasized, double width and font B give 8 + 32 + 1 = 41
     * (0x29). A charSize with no case adds 0.
     */
    public boolean setFontStyle(final boolean isEmphasized, final boolean isDoubleStrike, final FontStyle charSize, final FontType fontType) {
        int style = 0;
        int emphasize = 0;
        int fontSize = 0;
        int doubleStrike = 0;
        byte[] buf = new byte[3];


        switch (charSize) {
            case DOUBLE_HEIGHT:
                fontSize = 16;
                break;
            case DOUBLE_WIDTH:
                fontSize = 32;
                break;
            case DOUBLE_WIDTH_HEIGHT:
                fontSize = 48;
                break;
        }

        if (isEmphasized) {
            emphasize = 8;
        }

        if (isDoubleStrike) {
            doubleStrike = 128;
        }
        style = 0;

        DebugLog.logTrace("Style - 0 : " + DebugLog.bytesToHex((byte) style));

        style = style + emphasize;

        DebugLog.logTrace("Style - 1 : " + DebugLog.bytesToHex((byte) style));

        style = style + doubleStrike;

        DebugLog.logTrace("Style - 2 : " + DebugLog.bytesToHex((byte) style));

        style = style + fontSize;

        DebugLog.logTrace("Style - 3 : " + DebugLog.bytesToHex((byte) style));

        switch (fontType) {
            case FONT_A:
                style = style + 0;
                break;
            case FONT_B:
                style = style + 1;
                break;

        }
        DebugLog.logTrace("Style - 4 : " + DebugLog.bytesToHex((byte) style));


        buf[0] = 0x1B;
        buf[1] = 0x21;
        // The sum can reach 185 with every flag set, so the cast keeps the bit pattern (0xB9) even
        // though Java stores it as a negative byte.
        buf[2] = (byte) style;

        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }


        return true;
    }

    /**
     * Only buf[6] depends on the density; a value with no matching case leaves it at 0, the same
     * byte as NORMAL.
     */
    public boolean setPrintDensity(final PrintDensity density) {


        byte[] buf = new byte[7];
        buf[0] = 0x1D;
        buf[1] = 0x28;
        buf[2] = 0x4B;
        buf[3] = 0x02;
        buf[4] = 0x00;
        buf[5] = 0x31;
        switch (density) {
            case FADE:
                buf[6] = (byte) 0xFB;
                break;
            case NORMAL:
                buf[6] = 0x00;
                break;
            case STRONG:
                buf[6] = 0x06;
                break;
        }

        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }
        return true;
    }

    /**
     * The minutes are clamped to 0–60 before being placed in buf[7], so 90 is sent as 60 and -1 as
     * 0.
     */
    public boolean setAutoOffTime(int minutes) {
        int clampedMinutes = 0;

        if (minutes < 0) {
            clampedMinutes = 0;
        } else if (minutes > 60) {
            clampedMinutes = 60;
        } else {
            clampedMinutes = minutes;
        }


        byte[] buf = new byte[9];
        buf[0] = 0x1D;
        buf[1] = 0x28;
        buf[2] = 0x45;
        buf[3] = 0x04;
        buf[4] = 0x00;
        buf[5] = 0x05;
        buf[6] = 0x74;
        buf[7] = (byte) clampedMinutes;
        buf[8] = 0x00;

        if (batchMode) {

            for (byte b : buf) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(buf);
        }
        return true;
    }

    /**
     * Writes the request and reads up to 22 bytes within one second. An empty string comes back
     * when no reply arrives, no printer is connected, or the read throws; the exception is only
     * printed.
     */
    public String getPrintHeadTemperature() {
        String result = "";
        writeBytes(TEMP_STATUS);
        byte[] bytes = new byte[22];
        int length = 0;
        try {
            length = readBytes(bytes, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (length > 0) {
            DebugLog.logTrace(DebugLog.bytesToHex(bytes));
            for (int i = 0; i < length; i++) {
                // The String constructor below decodes with the platform default charset, in which
                // a lone 0xB0 byte is not a valid character. Turning it into 'C' first yields "
                // CC", which the next step turns into "°C".
                if (bytes[i] == (byte) 0xB0) {
                    bytes[i] = 0x43;
                }
            }
            String str = new String(bytes, 0, length);
            str = "Print Head " + str.replaceAll(" CC", "°C");
            result = str.replaceAll("\r\n", "");
            DebugLog.logTrace(result);
            broadcastMessage(result);
        }
        return result;
    }

    private static final byte[] TEMP_STATUS = new byte[]{0x1B, 0x68};

    /**
     * Same write-then-read pattern as the temperature query, with a 20-byte reply buffer and CR/LF
     * pairs removed; the text is returned and also broadcast.
     */
    public String getFirmwareVersion() {
        String result = "";
        writeBytes(VERSION_NUMBER);
        byte[] bytes = new byte[20];
        int length = 0;
        try {
            length = readBytes(bytes, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (length > 0) {
            DebugLog.logTrace(DebugLog.bytesToHex(bytes));
            String str = new String(bytes, 0, length);
            result = str.replaceAll("\r\n", "");
            DebugLog.logTrace(result);
            broadcastMessage(result);
        }
        return result;
    }

    private static final byte[] VERSION_NUMBER = new byte[]{0x1B, 0x56};

    /**
     * Same request-and-reply flow as getFirmwareVersion; an empty string means no reply within one
     * second.
     */
    public String getPlattenStatus() {
        String result = "";
        writeBytes(PLATTEN_STATUS);
        byte[] bytes = new byte[20];
        int length = 0;
        try {
            length = readBytes(bytes, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (length > 0) {
            DebugLog.logTrace(DebugLog.bytesToHex(bytes));
            String str = new String(bytes, 0, length);
            result = str.replaceAll("\r\n", "");
            DebugLog.logTrace(result);
            broadcastMessage(result);
        }
        return result;
    }

    /**
     * Same flow again; a reply longer than 20 bytes is cut to what fits in the buffer.
     */
    public String getPaperStatus() {
        String result = "";
        writeBytes(PAPER_STATUS);
        byte[] bytes = new byte[20];
        int length = 0;
        try {
            length = readBytes(bytes, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (length > 0) {
            DebugLog.logTrace(DebugLog.bytesToHex(bytes));
            String str = new String(bytes, 0, length);
            result = str.replaceAll("\r\n", "");
            DebugLog.logTrace(result);
            broadcastMessage(result);
        }
        return result;

    }

    /**
     * Same flow as the other status queries, for the battery request bytes.
     */
    public String getBatteryStatus() {
        String result = "";
        writeBytes(BATTERY_STATUS);
        byte[] bytes = new byte[20];
        int length = 0;
        try {
            length = readBytes(bytes, 1000);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (length > 0) {
            DebugLog.logTrace(DebugLog.bytesToHex(bytes));
            String str = new String(bytes, 0, length);
            result = str.replaceAll("\r\n", "");
            DebugLog.logTrace(result);
            broadcastMessage(result);
        }

        return result;
    }


    /**
     * An empty string sends nothing and returns false. Characters outside ISO-8859-1 are encoded
     * by getBytes as '?', so text beyond Latin-1 needs printUnicodeText.
     */
    public boolean printTextLine(String textToPrint) {
        if (textToPrint.length() <= 0) {
            return false;
        }

        byte[] bytes = textToPrint.getBytes(StandardCharsets.ISO_8859_1);
        // map the ISO-8859-1 pound sign to the printer's pound sign code
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == (byte) 0xA3) {
                bytes[i] = (byte) 0x9C;
            }
        }

        if (batchMode) {

            for (byte b : bytes) {
                batchBuffer.add(b);
            }
        } else {
            writeBytes(bytes);
        }
        return true;
    }

    /**
     * Only copies and writes; the callers clear batchBuffer afterwards, so the buffer still holds
     * the bytes while writeBytes runs.
     */
    private void flushBuffer() {
        byte[] bytes = new byte[batchBuffer.size()];
        for (int i = 0; i < batchBuffer.size(); i++) {
            bytes[i] = batchBuffer.get(i);
        }
        writeBytes(bytes);
    }

    public boolean printQRcode(final String txt, final int alignment) {
        // DEFAULT_QR_SIZE is the QR side length in dots before clamping.
        return printQRcode(txt, DEFAULT_QR_SIZE, alignment);
    }

    /**
     * The size is clamped to the current paper width, and a negative size counts as too big, e.g.
     * with 576 dots a size of 700 or -1 becomes 576; any other paperWidthDots uses the 384 limit.
     */
    public boolean printQRcode(final String txt, int size, final int alignment) {


        BitMatrix bitMatrix;


        switch (paperWidthDots) {
            case 576:
                if (size < 0 || size > 576) {
                    size = 576;
                }
                break;
            case 832:
                if (size < 0 || size > 832) {
                    size = 832;
                }
                break;
            default:
                if (size < 0 || size > 384) {
                    size = 384;
                }
                break;
        }

        try {
            // No hints are passed, so zxing's defaults pick the error-correction level and quiet
            // zone.
            bitMatrix = new MultiFormatWriter().encode(
                    txt,
                    BarcodeFormat.QR_CODE,
                    size,
                    size, null);
        } catch (IllegalArgumentException | WriterException iae) {
            // Unsupported format
            return false;
        }
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            final int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = bitMatrix.get(x, y) ? BLACK : WHITE;
            }
        }

        // The canvas always spans the full paper width, so the raster sent is paperWidthDots wide
        // whatever the QR size, and the white background fills the margins.
        Bitmap bitmap = Bitmap.createBitmap(paperWidthDots, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(WHITE);
        int startXOffset = 0;

        // Alignment 1 centres and 2 right-aligns; e.g. on 384 dots a 360-wide code starts at 12
        // when centred and at 24 when right-aligned. Any other value is left-aligned.
        switch (alignment) {
            case 1:
                if (w < paperWidthDots) {
                    startXOffset = (paperWidthDots - w) / 2;
                }
                break;
            case 2:
                if (w < paperWidthDots) {
                    startXOffset = paperWidthDots - w;
                }
                break;
            default:
                startXOffset = 0;
                break;
        }

        bitmap.setPixels(pixels, 0, w, startXOffset, 0, w, h);
        // Goes through printDirect, so the print is refused unless the printer is ready, but true
        // is still returned here.
        printDirect(bitmap, true, 0);
        return true;
    }

    /**
     * Uses the default size with left alignment.
     */
    public boolean printQRcode(final String txt) {
        final int alignment = 0;
        return printQRcode(txt, alignment);

    }

    /**
     * Maps the enum to the zxing format one to one; a type with no case returns false before any
     * encoding. A null content is rejected only after the type is matched.
     */
    public boolean printBarcode(String content, Barcode type,
                                int width, int height, int alignment) {
        BarcodeFormat format;
        switch (type) {
            case AZTEC:
                format = BarcodeFormat.AZTEC;
                break;
            case CODABAR:
                format = BarcodeFormat.CODABAR;
                break;
            case CODE_39:
                format = BarcodeFormat.CODE_39;
                break;
            case CODE_93:
                format = BarcodeFormat.CODE_93;
                break;
            case CODE_128:
                format = BarcodeFormat.CODE_128;
                break;
            case DATA_MATRIX:
                format = BarcodeFormat.DATA_MATRIX;
                break;
            case EAN_8:
                format = BarcodeFormat.EAN_8;
                break;
            case EAN_13:
                format = BarcodeFormat.EAN_13;
                break;
            case ITF:
                format = BarcodeFormat.ITF;
                break;
            case MAXICODE:
                format = BarcodeFormat.MAXICODE;
                break;
            case PDF_417:
                format = BarcodeFormat.PDF_417;
                break;
            case RSS_14:
                format = BarcodeFormat.RSS_14;
                break;
            case RSS_EXPANDED:
                format = BarcodeFormat.RSS_EXPANDED;
                break;
            case UPC_A:
                format = BarcodeFormat.UPC_A;
                break;
            case UPC_E:
                format = BarcodeFormat.UPC_E;
                break;
            case UPC_EAN_EXTENSION:
                format = BarcodeFormat.UPC_EAN_EXTENSION;
                break;
            default:
                return false;
        }


        if (content == null) {
            return false;
        }

        Map<EncodeHintType, Object> hints = null;
        // Hints are only built when some character needs UTF-8, so plain Latin-1 content uses
        // zxing's default encoding.
        String encoding = needsUtf8(content);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result = null;
        try {
            // The width asked for is capped to the paper, e.g. 500 on 384-dot paper asks for 384;
            // the height is passed as given.
            result = writer.encode(content, format, Math.min(width, paperWidthDots), height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return false;
        } catch (WriterException e) {
            e.printStackTrace();
            return false;
        }
        int w = result.getWidth();
        int h = result.getHeight();
        // As in printQRcode, the width asked for is capped to paperWidthDots, so that setPixels
        // accepts the placement; a code that needs more than the paper has is not printed.
        if (w > paperWidthDots) {
            return false;
        }
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(paperWidthDots, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(WHITE);
        int startXOffset = 0;

        // Same offsets as printQRcode: 1 centres, 2 right-aligns, anything else starts at 0.
        switch (alignment) {
            case 1:
                if (w < paperWidthDots) {
                    startXOffset = (paperWidthDots - w) / 2;
                }
                break;
            case 2:
                if (w < paperWidthDots) {
                    startXOffset = paperWidthDots - w;
                }
                break;
            default:
                startXOffset = 0;
                break;
        }

        bitmap.setPixels(pixels, 0, w, startXOffset, 0, w, h);
        printDirect(bitmap, true, 0);
        return true;
    }

    /**
     * Left-aligned form of the five-argument printBarcode.
     */
    public boolean printBarcode(String content, Barcode type,
                                int width, int height) {
        return printBarcode(content, type, width, height,
                0);
    }

    /**
     * Returns "UTF-8" when any character is above 255, else null; "café" gives null and a string
     * holding '€' gives "UTF-8".
     */
    private static String needsUtf8(CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 255) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Load, dither, align for slot storage, then pack and store. Each step that can return null
     * ends the call with false, and nothing is printed; the image is only stored in imageSlot.
     */
    public boolean saveGrayScaleImage(String path, int startXOffset, int imageSlot) {

        Bitmap bmp = ImageUtils.LoadImage(path);
        if (bmp == null) {
            return false;
        }

        Bitmap bitmap = ImageUtils.ditherBitmap(bmp);
        if (bitmap == null) {
            return false;
        }

        // The width and height are read after alignment because the raster header must describe
        // the aligned bitmap, not the loaded file.
        bitmap = ImageUtils.alignImageForSaving(bitmap, paperWidthDots, startXOffset, true, false);

        if (bitmap == null) {
            return false;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        byte[] b = ImageUtils.toSaveRasterBytes(bitmap);
        return sendRasterImage(w, h, b, imageSlot);
    }

    /**
     * Aligns and inverts if asked, then binarizes with the threshold and stores the bits in
     * imageSlot.
     */
    public boolean saveBinarizedImage(String path, boolean invert, int pixelThreshold, int startXOffset, int imageSlot) {

        Bitmap bmp = ImageUtils.LoadImage(path);
        bmp = ImageUtils.alignImageForSaving(bmp, paperWidthDots, startXOffset, true, invert);

        if (bmp == null) {
            return false;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        byte[] b = ImageUtils.BinarizeBWImage(bmp, invert, pixelThreshold);
        return sendRasterImage(w, h, b, imageSlot);
    }

    /**
     * Stores the file without alignment, so the loaded bitmap's own width goes into the header; a
     * null load is not checked here.
     */
    public boolean saveImage(String path, boolean invert, int pixelThreshold, int imageSlot) {

        Bitmap bmp = ImageUtils.LoadImage(path);

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        byte[] b = ImageUtils.BinarizeBWImage(bmp, invert, pixelThreshold);
        return sendRasterImage(w, h, b, imageSlot);
    }


    /**
     * The header is seven bytes: three command bytes including the slot, then width in bytes and
     * height in dots, each as low byte then high byte. For 576 x 300 that is 72, 0, 44, 1. The
     * image is written at once, ignoring batch mode, and true is returned regardless.
     */
    private boolean sendRasterImage(final int width, final int height, final byte[] rasterData, final int imageSlot) {
        DebugLog.logTrace();
        DebugLog.logTrace("w  " + width);
        DebugLog.logTrace("h  " + height);

        byte[] buf = new byte[7 + rasterData.length];
        buf[0] = 0x1B;
        buf[1] = 0x2B;
        // The slot is cast straight to a byte, so only its low eight bits are sent, e.g. 300 goes
        // out as 44.
        buf[2] = (byte) imageSlot;
        buf[3] = (byte) (width / 8 % 256);
        buf[4] = (byte) (width / 8 / 256);
        buf[5] = (byte) (height % 256);
        buf[6] = (byte) (height / 256);


        for (int i = 0; i < rasterData.length; i++) {
            buf[i + 7] = rasterData[i];
        }

        writeBytes(buf);

        return true;
    }

    /**
     * Load, align to the paper width, binarize with the threshold, then print as a packed raster.
     * The progress message goes out before printRaster checks the printer state.
     */
    public boolean printBinarizedImage(String path, boolean invert, int pixelThreshold, int startXOffset) {

        Bitmap bmp = ImageUtils.LoadImage(path);

        bmp = ImageUtils.alignImage(bmp, paperWidthDots, startXOffset, invert);

        if (bmp == null) {
            return false;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        byte[] b = ImageUtils.BinarizeBWImage(bmp, invert, pixelThreshold);
        broadcastMessage("Printing...");

        return printRaster(w, h, b);
    }

    /**
     * Works on a mutable ARGB_8888 copy, so the caller's bitmap is not changed. The aligned bitmap
     * is recycled once its bits have been extracted.
     */
    public boolean printBinarizedImage(Bitmap bmp, boolean invert, int pixelThreshold, int startXOffset) {

        Bitmap bAligned = ImageUtils.alignImage(bmp.copy(Bitmap.Config.ARGB_8888, true), paperWidthDots, startXOffset, invert);

        if (bAligned == null) {
            return false;
        }


        int w = bAligned.getWidth();
        int h = bAligned.getHeight();
        byte[] b = ImageUtils.BinarizeBWImage(bAligned, invert, pixelThreshold);
        bAligned.recycle();


        return printRaster(w, h, b);
    }

    /**
     * The load result goes to printGrayBitmap unchecked.
     */
    public boolean printGrayScaleImage(String path, int startXOffset) {
        Bitmap bmp = ImageUtils.LoadImage(path);

        return printGrayBitmap(bmp, startXOffset);
    }

    /**
     * Dither to black and white, align, binarize to one value per pixel, then let printBinaryBytes
     * pack eight pixels into each byte.
     */
    private boolean printGrayBitmap(Bitmap bmp, int startXOffset) {
        Bitmap bDither = ImageUtils.ditherBitmap(bmp);


        Bitmap bAligned = ImageUtils.alignImage(bDither, paperWidthDots, startXOffset, false);
        DebugLog.logTrace("3 bAligned");

        int w = bAligned.getWidth();
        int h = bAligned.getHeight();

        Bitmap bImg = ImageUtils.BinarizeImage(bAligned, true, false, 0);

        byte[] b1 = bitmapToBinaryBytes(bImg);

        DebugLog.logTrace("After compress");
        DebugLog.logTrace("b1 length : " + b1.length);
        DebugLog.logTrace("b1 w : " + w);
        DebugLog.logTrace("b1 h : " + h);

        return printBinaryBytes(w, h, b1);
    }


    /**
     * Same as printGrayBitmap but scales the bitmap first; the caller's bitmap is passed on rather
     * than copied.
     */
    public boolean printGrayScaleImage(Bitmap bmp, int startXOffset) {
        Bitmap bGreyImg = ImageUtils.scaleImage(bmp);
        Bitmap bDither = ImageUtils.ditherBitmap(bGreyImg);


        Bitmap bAligned = ImageUtils.alignImage(bDither, paperWidthDots, startXOffset, false);
        DebugLog.logTrace("3 bAligned");

        int w = bAligned.getWidth();
        int h = bAligned.getHeight();

        Bitmap bImg = ImageUtils.BinarizeImage(bAligned, true, false, 0);

        byte[] b1 = bitmapToBinaryBytes(bImg);

        DebugLog.logTrace("After compress");
        DebugLog.logTrace("b1 length : " + b1.length);
        DebugLog.logTrace("b1 w : " + w);
        DebugLog.logTrace("b1 h : " + h);

        return printBinaryBytes(w, h, b1);
    }

    /**
     * Raw pass-through: the bytes go straight to writeBytes even while batch mode is on.
     */
    public void sendBytes(byte[] bytes) {
        writeBytes(bytes);
    }

    /**
     * Lookup tables indexed by a pixel value of 0 or 1, giving that pixel's bit weight from the
     * high bit down; the lowest bit needs no table because the pixel value itself is added.
     */
    private static int bitWeight7[] = {0, 0x80};
    private static int bitWeight6[] = {0, 0x40};
    private static int bitWeight5[] = {0, 0x20};
    private static int bitWeight4[] = {0, 0x10};
    private static int bitWeight3[] = {0, 0x08};
    private static int bitWeight2[] = {0, 0x04};
    private static int bitWeight1[] = {0, 0x02};


    /**
     * Expects one byte per pixel, each 0 or 1; any other value falls outside the tables. Rows are
     * counted as the data length divided by the width, not taken from height. Each row becomes its
     * own command with an 8-byte header and width/8 data bytes, e.g. 384 pixels give 48 data bytes
     * and 56 bytes per row.
     */
    private static byte[] packMonoRaster(byte[] byteData, int byteDataWidth, int height, int m) {
        final int length = byteData.length / byteDataWidth;
        final int width = byteDataWidth / 8;


        int k = 0;

        DebugLog.logTrace("Length : " + byteData.length);
        DebugLog.logTrace("Height : " + length);
        DebugLog.logTrace("Width  : " + byteDataWidth);
        DebugLog.logTrace("Bytes per line  : " + width);

        byte[] bb = new byte[length * (8 + width)];

        DebugLog.logTrace("Size : " + bb.length);
        DebugLog.logTrace(DebugLog.bytesToHex(bb));


        for (int i = 0; i < length; i++) {
            int offset = i * (8 + width);
            bb[offset] = 0x1D;
            bb[offset + 1] = 0x76;
            bb[offset + 2] = 0x30;

            bb[offset + 3] = (byte) (m & 0x01);

            bb[offset + 4] = (byte) (width % 256);
            bb[offset + 5] = (byte) (width / 256);

            bb[offset + 6] = 1;
            bb[offset + 7] = 0;

            for (int w = 0; w < width; w++) {
                // Packs eight pixels, leftmost in the high bit, e.g. 1,0,1,0,0,0,0,1 gives 0x80 +
                // 0x20 + 0x01 = 0xA1.
                bb[w + offset + 8] =
                        (byte) (
                                bitWeight7[byteData[k]] +
                                        bitWeight6[byteData[k + 1]] +
                                        bitWeight5[byteData[k + 2]] +
                                        bitWeight4[byteData[k + 3]] +
                                        bitWeight3[byteData[k + 4]] +
                                        bitWeight2[byteData[k + 5]] +
                                        bitWeight1[byteData[k + 6]] +
                                        byteData[k + 7]);

                k = k + 8;
            }
        }

        return bb;
    }


    /**
     * Same per-row header as packMonoRaster, but the input is already packed eight pixels per
     * byte, so each row just copies width/8 bytes. The data must hold at least height × width/8
     * bytes.
     */
    private static byte[] buildRasterBytes(byte[] byteData, int byteDataWidth, int height, int m) {

        final int width = byteDataWidth / 8;
        int offset = 0;
        int k = 0;

        DebugLog.logTrace("Length : " + byteData.length);
        DebugLog.logTrace("Height : " + height);
        DebugLog.logTrace("Width  : " + byteDataWidth);
        DebugLog.logTrace("Bytes per line  : " + width);

        byte[] bb = new byte[height * (8 + width)];

        DebugLog.logTrace("Size : " + bb.length);
        DebugLog.logTrace(DebugLog.bytesToHex(bb));


        for (int i = 0; i < height; i++) {
            offset = i * (8 + width);
            bb[offset] = 0x1D;
            bb[offset + 1] = 0x76;
            bb[offset + 2] = 0x30;


            bb[offset + 3] = (byte) (m & 0x01);

            bb[offset + 4] = (byte) (width % 256);
            bb[offset + 5] = (byte) (width / 256);

            bb[offset + 6] = 1;
            bb[offset + 7] = 0;

            for (int w = 0; w < width; w++) {
                bb[w + offset + 8] = byteData[k];

                k++;
            }
        }

        return bb;
    }

    /**
     * Produces one output byte per pixel, in row order, as the input that packMonoRaster expects.
     */
    private static byte[] bitmapToBinaryBytes(Bitmap b) {

        int[] pixels = new int[b.getWidth() * b.getHeight()];
        byte[] bytesOut = new byte[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());

        // convert the pixels to one byte per pixel
        PixelConverter.toBinaryPixels(pixels, b.getWidth(), b.getHeight(), bytesOut);

        return bytesOut;
    }

    /**
     * Defaults to black text at size 32, left-aligned for the reading direction.
     */
    public boolean printUnicodeText(String msg) {
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);//set text color

        textPaint.setTextSize(32);//set text size
        return printUnicodeText(msg, Layout.Alignment.ALIGN_NORMAL, textPaint);
    }

    /**
     * Renders the text to a bitmap with the given paint, so any script that font can draw prints
     * as an image. Empty text and a printer that is not ready are reported as broadcasts and
     * return false before any rendering.
     */
    public boolean printUnicodeText(String msg, Layout.Alignment textAlign, TextPaint textPaint) {
        DebugLog.logTrace();
        if ((msg == null) || msg.length() == 0) {
            broadcastMessage("No text to print");
            return false;
        }
        if (printerState != USBP_STATUS_READY) {
            broadcastError("Not connected to any USB printer");
            return false;
        }

        Bitmap bmp = ImageUtils.textToBitmap(context, msg, textAlign, textPaint);

        if (bmp == null) {
            return false;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        byte[] b = ImageUtils.bitmapToRasterBytes(bmp);

        bmp.recycle();

        return printRasterBuffered(w, h, b);

    }

    /**
     * The invert and threshold arguments are not used here; the copy is binarized with the
     * single-argument form and recycled as soon as its bits are extracted.
     */
    public boolean printDirect(Bitmap bmp, boolean invert, int pixelThreshold) {
        Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, true);


        if (copy == null) {
            return false;
        }

        int w = copy.getWidth();
        int h = copy.getHeight();
        byte[] b = ImageUtils.BinarizeBWImage(copy);

        copy.recycle();

        return printRaster(w, h, b);
    }


    /**
     * Always goes through batchBuffer, whatever batchMode is, so anything already queued is sent
     * ahead of the reset, and the queue is empty afterwards.
     */
    private boolean printBinaryBytes(int w, int h, byte[] b) {
        DebugLog.logTrace();
        DebugLog.logTrace("w  " + w);
        DebugLog.logTrace("h  " + h);
        if (printerState != USBP_STATUS_READY) {
            broadcastError("Not connected to any USB printer");
            return false;
        }
        // The width is the aligned bitmap's width in pixels, so it must be a multiple of eight for
        // the bytes to line up with the rows.
        byte[] byteArray = packMonoRaster(b, w, h, 0);


        // Reset printer, image, then one line feed
        for (byte bTmp : RESET_PRINTER) {
            batchBuffer.add(bTmp);
        }

        for (byte b1 : byteArray) {
            batchBuffer.add(b1);
        }

        for (byte bTmp : LINE_FEED) {
            batchBuffer.add(bTmp);
        }

        // "Print Completed" is broadcast once writeBytes returns, which means the bytes were
        // handed over, not that the printer finished.
        flushBuffer();
        batchBuffer.clear();
        broadcastMessage("Print Completed");
        return true;
    }

    private boolean printRaster(int w, int h, byte[] b) {
        DebugLog.logTrace();
        DebugLog.logTrace("w  " + w);
        DebugLog.logTrace("h  " + h);
        if (printerState != USBP_STATUS_READY) {
            broadcastError("Not connected to any USB printer");
            return false;
        }
        // Same flow as printBinaryBytes, but the input here is already packed eight pixels per
        // byte.
        byte[] byteArray = buildRasterBytes(b, w, h, 0);

        // Reset printer, image, then one line feed
        for (byte bTmp : RESET_PRINTER) {
            batchBuffer.add(bTmp);
        }

        for (byte b1 : byteArray) {
            batchBuffer.add(b1);
        }

        for (byte bTmp : LINE_FEED) {
            batchBuffer.add(bTmp);
        }

        flushBuffer();
        batchBuffer.clear();
        broadcastMessage("Print Completed");
        return true;
    }


    /**
     * Same reset, raster and line feed sequence as printRaster, used for rendered Unicode text.
     */
    private boolean printRasterBuffered(int w, int h, byte[] b) {

        DebugLog.logTrace();
        DebugLog.logTrace("w  " + w);
        DebugLog.logTrace("h  " + h);

        if (printerState != USBP_STATUS_READY) {
            broadcastError("Not connected to any USB printer");
            return false;
        }

        byte[] byteArray = buildRasterBytes(b, w, h, 0);


        // Reset printer, image, then one line feed
        for (byte bTmp : RESET_PRINTER) {
            batchBuffer.add(bTmp);
        }

        for (byte b1 : byteArray) {
            batchBuffer.add(b1);
        }

        for (byte bTmp : LINE_FEED) {
            batchBuffer.add(bTmp);
        }

        flushBuffer();
        batchBuffer.clear();
        broadcastMessage("Print Completed");
        return true;
    }


    /**
     * Sets the width used by the raster, QR and table paths and tells ImageUtils the same limit.
     * It does not touch dotWidth or the stored preferences, and an unknown width returns false
     * without any change.
     */
    public boolean setPrinterWidth(PrinterWidth printerWidth) {
        DebugLog.logTrace();

        switch (printerWidth) {

            case PRINT_WIDTH_48MM:
                paperWidthDots = 384;
                ImageUtils.setMaxImgPrintWidth(paperWidthDots);
                break;
            case PRINT_WIDTH_72MM:
                paperWidthDots = 576;
                ImageUtils.setMaxImgPrintWidth(paperWidthDots);
                break;
            case PRINT_WIDTH_104MM:
                paperWidthDots = 832;
                ImageUtils.setMaxImgPrintWidth(paperWidthDots);
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Renders the two columns into a bitmap as wide as the paper, packs it and prints it as a
     * raster.
     */
    public boolean PrintTable(final PrintColumnParam column1, final PrintColumnParam column2) {
        TableRenderer table = new TableRenderer(paperWidthDots, column1, column2);
        Bitmap bitmap = table.render();
        byte[] bytes = ImageUtils.bitmapToRasterBytes(bitmap);
        bitmap.recycle();

        return printRaster(bitmap.getWidth(), bitmap.getHeight(), bytes);
    }


    /**
     * Three-column form of the same render, pack and print flow.
     */
    public boolean PrintTable(final PrintColumnParam column1, final PrintColumnParam column2, final PrintColumnParam column3) {
        TableRenderer table = new TableRenderer(paperWidthDots, column1, column2, column3);
        Bitmap bitmap = table.render();
        byte[] bytes = ImageUtils.bitmapToRasterBytes(bitmap);
        bitmap.recycle();

        return printRaster(bitmap.getWidth(), bitmap.getHeight(), bytes);
    }



    /**
     * Four-column form; TableRenderer does the column layout within paperWidthDots.
     */
    public boolean PrintTable(final PrintColumnParam column1, final PrintColumnParam column2, final PrintColumnParam column3, final PrintColumnParam column4) {
        TableRenderer table = new TableRenderer(paperWidthDots, column1, column2, column3, column4);
        Bitmap bitmap = table.render();
        byte[] bytes = ImageUtils.bitmapToRasterBytes(bitmap);
        bitmap.recycle();

        return printRaster(bitmap.getWidth(), bitmap.getHeight(), bytes);
    }

    /**
     * Five-column form of the table print.
     */
    public boolean PrintTable(final PrintColumnParam column1, final PrintColumnParam column2, final PrintColumnParam column3, final PrintColumnParam column4, final PrintColumnParam column5) {
        TableRenderer table = new TableRenderer(paperWidthDots, column1, column2, column3, column4, column5);
        Bitmap bitmap = table.render();
        byte[] bytes = ImageUtils.bitmapToRasterBytes(bitmap);
        bitmap.recycle();

        return printRaster(bitmap.getWidth(), bitmap.getHeight(), bytes);
    }

    /**
     * Six-column form; the result is whatever printRaster returns, false when the printer is not
     * ready.
     */
    public boolean PrintTable(final PrintColumnParam column1, final PrintColumnParam column2, final PrintColumnParam column3, final PrintColumnParam column4, final PrintColumnParam column5, final PrintColumnParam column6) {
        TableRenderer table = new TableRenderer(paperWidthDots, column1, column2, column3, column4, column5, column6);
        Bitmap bitmap = table.render();
        byte[] bytes = ImageUtils.bitmapToRasterBytes(bitmap);
        bitmap.recycle();

        return printRaster(bitmap.getWidth(), bitmap.getHeight(), bytes);
    }
}
