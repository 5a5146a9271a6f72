/*
 * Stand-in USB printer for Robolectric: not the real device, only enough of one for the library
 * to run against. It is a shadow of UsbDeviceConnection (registered in robolectric.properties)
 * plus attach, which plugs a printer with vendor 0x28E9 and product 0x5812 into the UsbManager.
 * It keeps every byte written to its bulk OUT endpoint and answers the real-time status request
 * DLE EOT n with one status byte (0x12: online, paper present) on its bulk IN endpoint.
 */
package com.galnotra.usbprint.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

@Implements(UsbDeviceConnection.class)
public class StandInPrinter {

    public static final int VENDOR_ID = 0x28E9;
    public static final int PRODUCT_ID = 0x5812;
    private static final byte ONLINE_WITH_PAPER = 0x12;

    private static final Object lock = new Object();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static final ArrayDeque<Byte> answers = new ArrayDeque<>();
    private static final byte[] lastTwo = new byte[2];
    private static int unplugAfter = Integer.MAX_VALUE;
    private static StandInPrinter lastClaimed;

    private boolean closed;

    /** Plugs a fresh printer, with nothing received yet, into the context's UsbManager. */
    public static UsbDevice attach(Context context, boolean permission) {
        synchronized (lock) {
            received.reset();
            answers.clear();
            lastTwo[0] = lastTwo[1] = 0;
            unplugAfter = Integer.MAX_VALUE;
            lastClaimed = null;
        }
        return attach(context, "/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, permission);
    }

    /** Plugs a device of the printer's shape, under other ids, into the context's UsbManager. */
    public static UsbDevice attach(Context context, String name, int vendorId, int productId, boolean permission) {
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{printer});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "stand-in", "printer",
                "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** What a user's tap on "allow" in the system's permission dialog does. */
    public static void allow(Context context, UsbDevice device) {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
    }

    /** From the moment the printer holds this many bytes, every transfer fails. */
    public static void unplugAfter(int bytes) {
        synchronized (lock) {
            unplugAfter = bytes;
        }
    }

    /** Every byte written to the OUT endpoint, in order. */
    public static byte[] received() {
        synchronized (lock) {
            return received.toByteArray();
        }
    }

    /** Whether the connection that last claimed the printer is still open. */
    public static boolean isConnected() {
        synchronized (lock) {
            return lastClaimed != null && !lastClaimed.closed;
        }
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Ignores the interface and force arguments and only records this connection for isConnected,
     * whereas the platform method claims the given interface on the device.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        synchronized (lock) {
            lastClaimed = this;
            return !closed;
        }
    }

    /**
     * Always true and does nothing, whereas the platform method reports whether the release
     * succeeded.
     */
    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (lock) {
            if (closed || received.size() >= unplugAfter) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                for (int i = 0; i < length; i++) {
                    if (lastTwo[0] == 0x10 && lastTwo[1] == 0x04) {
                        answers.add(ONLINE_WITH_PAPER);
                        lock.notifyAll();
                    }
                    lastTwo[0] = lastTwo[1];
                    lastTwo[1] = buffer[i];
                    received.write(buffer[i]);
                }
                return length;
            }
            // A timeout of 0 makes this read fail at once with -1, whereas the platform's
            // bulkTransfer treats 0 as no timeout.
            long end = System.currentTimeMillis() + timeout;
            while (answers.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (closed || left <= 0) {
                    return -1;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // the reader stopping: end the wait, and keep the flag for its own check
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            int count = 0;
            while (count < length && !answers.isEmpty()) {
                buffer[count++] = answers.poll();
            }
            return count;
        }
    }
}
