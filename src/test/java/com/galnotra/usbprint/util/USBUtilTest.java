package com.galnotra.usbprint.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;

import com.galnotra.usbprint.command.Esc;
import com.galnotra.usbprint.command.Label;
import com.galnotra.usbprint.stub.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class USBUtilTest {

    private static final Charset GB18030 = Charset.forName("GB18030");

    private final USBUtil usbUtil = USBUtil.getInstance();
    private Context context;

    @Before
    public void init() {
        context = RuntimeEnvironment.getApplication();
        usbUtil.init(context);
    }

    @After
    public void close() {
        // This runs even when a test fails, so a connection or reader thread opened by one test
        // does not outlive it.
        usbUtil.closeport(0);
    }

    @Test
    public void getDeviceListListsEveryAttachedDevice() {
        UsbDevice printer = StandInPrinter.attach(context, true);
        // This device has the printer's interface and endpoints but other ids and no permission,
        // so the listing must include it regardless of ids or permission.
        UsbDevice other = StandInPrinter.attach(context, "/dev/bus/usb/001/003", 0x483, 0x5740, false);
        // Starting from an empty list means the expected count of 2 covers only the two devices
        // attached here.
        usbUtil.setDeviceList(new ArrayList<>());

        List<UsbDevice> devices = usbUtil.getDeviceList(context);

        assertEquals(2, devices.size());
        assertTrue(devices.contains(printer));
        assertTrue(devices.contains(other));
    }

    @Test
    public void getUsbDeviceFindsThePrinterByItsIds() {
        UsbDevice printer = StandInPrinter.attach(context, true);

        assertEquals(printer, usbUtil.getUsbDevice(StandInPrinter.VENDOR_ID, StandInPrinter.PRODUCT_ID));
        // Product 0x1234 matches nothing attached, so the lookup gives null and shows the
        // no-device toast.
        assertNull(usbUtil.getUsbDevice(StandInPrinter.VENDOR_ID, 0x1234));
        assertEquals("没有对应的设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void requestPermissionAsksOnlyWithoutPermission() {
        UsbDevice printer = StandInPrinter.attach(context, false);
        usbUtil.requestPermission(printer);
        assertEquals("请求USB权限", ShadowToast.getTextOfLatestToast());

        // The two toasts tell apart a device without permission, which is asked for, from one that
        // already has it.
        StandInPrinter.allow(context, printer);
        usbUtil.requestPermission(printer);
        assertEquals("已经获取到权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isOpenOpensThePrinterOnlyWithPermission() {
        UsbDevice printer = StandInPrinter.attach(context, false);
        assertFalse(usbUtil.IsOpen(printer, context));
        assertEquals("无该设备的权限", ShadowToast.getTextOfLatestToast());

        StandInPrinter.allow(context, printer);
        assertTrue(usbUtil.IsOpen(printer, context));
        assertTrue(StandInPrinter.isConnected());
    }

    @Test
    public void sendMessageReachesThePrinter() {
        open();
        byte[] bytes = {0x1B, 0x40, 'A', 0x0A};

        // The return value is the byte count sent, 4 here.
        assertEquals(4, usbUtil.sendMessage(bytes));
        assertArrayEquals(bytes, StandInPrinter.received());
    }

    @Test
    public void writeDataImmediatelySendsEveryPacketInOrder() throws IOException {
        open();
        Vector<Byte> data = data(150);

        assertTrue(usbUtil.writeDataImmediately(data, 0, data.size()));
        assertArrayEquals(usbUtil.convertVectorByteToBytes(data), StandInPrinter.received());
    }

    @Test
    public void writeDataImmediatelyFailsWhenThePrinterStopsAnswering() throws Exception {
        open();
        // Once 64 bytes are recorded, every transfer fails, so the send must give up and return
        // false rather than retry forever.
        StandInPrinter.unplugAfter(64);

        // Robolectric ignores @Test(timeout): the send runs apart, so that a hang fails the test
        Future<Boolean> sent = Executors.newSingleThreadExecutor()
                .submit(() -> usbUtil.writeDataImmediately(data(150), 0, 150));
        assertFalse(sent.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void commandsReachThePrinterByteForByte() throws IOException {
        open();
        Esc esc = new Esc();
        esc.addInitializePrinter();
        esc.addText("小票 Receipt");
        esc.addPrintAndLineFeed();
        Label label = new Label();
        label.addSize(40, 30);
        label.addCls();
        label.addText(10, 10, "标签");
        label.addPrint(1);

        assertTrue(usbUtil.CommandEsc(esc));
        assertTrue(usbUtil.CommandLabel(label));

        // Both command sets arrive as one stream with nothing between them; Esc's line feed
        // appears as "\n" and each label line ends with CRLF.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{0x1B, 0x40});
        expected.write("小票 Receipt\n".getBytes(GB18030));
        expected.write(("SIZE 40 mm,30 mm\r\nCLS\r\nTEXT 10,10,\"TSS24.BF2\",0,1,1,\"标签\"\r\nPRINT 1\r\n")
                .getBytes(GB18030));
        assertArrayEquals(expected.toByteArray(), StandInPrinter.received());
    }

    @Test
    public void readerBroadcastsThePrinterStatus() throws InterruptedException {
        open();

        assertArrayEquals(new byte[]{0x12}, requestStatus());
    }

    @Test
    public void closeportClosesTheConnectionAndStopsTheReader() throws InterruptedException {
        open();
        // The reader thread is taken before closing, so the test joins the very thread that was
        // running.
        Thread reader = usbUtil.readThread;

        usbUtil.closeport(0);
        // The join waits at most 2 seconds; the reader must have ended by then.
        reader.join(2000);

        assertFalse(reader.isAlive());
        assertFalse(StandInPrinter.isConnected());
    }

    @Test
    public void printerOpensAgainWhileOpenAndAfterClose() throws InterruptedException {
        UsbDevice printer = open();
        assertTrue(usbUtil.IsOpen(printer, context));
        usbUtil.closeport(0);
        // After closeport the util needs init again, as @Before does, before it opens a printer.
        usbUtil.init(context);

        assertTrue(usbUtil.IsOpen(printer, context));
        assertArrayEquals(new byte[]{0x12}, requestStatus());
        // Only the status request was recorded since attach, so neither the second open nor the
        // reopen wrote anything to the printer.
        assertArrayEquals(new byte[]{0x10, 0x04, 0x04}, StandInPrinter.received());
    }

    private UsbDevice open() {
        UsbDevice printer = StandInPrinter.attach(context, true);
        assertTrue(usbUtil.IsOpen(printer, context));
        return printer;
    }

    private static Vector<Byte> data(int size) {
        Vector<Byte> data = new Vector<>();
        for (int i = 0; i < size; i++) {
            // The cast wraps past 127, so 128 becomes -128; values stay distinct for sizes up to
            // 256.
            data.add((byte) i);
        }
        return data;
    }

    /** Sends DLE EOT 4 and returns the first "PrinterState" broadcast that follows, or null. */
    private byte[] requestStatus() throws InterruptedException {
        List<byte[]> states = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getByteArrayExtra("PrinterState"));
            }
        }, new IntentFilter("PrinterState"), Context.RECEIVER_NOT_EXPORTED);
        usbUtil.sendMessage(new byte[]{0x10, 0x04, 0x04});
        // The broadcast arrives only when the main looper is idled, polled every 10 ms for at most
        // 500 rounds.
        for (int i = 0; i < 500 && states.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Null when no status came within about 5 seconds, which fails the callers'
        // assertArrayEquals.
        return states.isEmpty() ? null : states.get(0);
    }
}
