package com.galnotra.usbprint.example;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;

import com.galnotra.usbprint.command.Esc;
import com.galnotra.usbprint.command.Label;
import com.galnotra.usbprint.stub.StandInPrinter;
import com.galnotra.usbprint.util.USBUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The library as an app uses it, on the stand-in printer from stubs/, printing what each step gives
 * back. It asserts nothing: JUnit only hosts it, since Robolectric runs through JUnit.
 * mvn -q -B test -Pexample -Dtext="Hello"
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Pass -Dtext to change what both the receipt and the label print; without it, "Hello" is
        // used.
        String text = System.getProperty("text", "Hello");
        USBUtil usbUtil = USBUtil.getInstance();
        usbUtil.init(context);

        // Attached without permission, so that the request and allow steps below show both
        // outcomes.
        StandInPrinter.attach(context, false);
        List<String> names = new ArrayList<>();
        for (UsbDevice device : usbUtil.getDeviceList(context)) {
            names.add(device.getDeviceName());
        }
        System.out.println("getDeviceList: " + names);
        UsbDevice printer = usbUtil.getUsbDevice(StandInPrinter.VENDOR_ID, StandInPrinter.PRODUCT_ID);
        System.out.println("getUsbDevice(0x28E9, 0x5812): " + (printer == null ? null : printer.getDeviceName()));

        usbUtil.requestPermission(printer);
        System.out.println("requestPermission: toast " + ShadowToast.getTextOfLatestToast());
        StandInPrinter.allow(context, printer);
        System.out.println("permission after allow: " + usbUtil.hasPermission(printer));
        System.out.println("IsOpen: " + usbUtil.IsOpen(printer, context));

        List<byte[]> states = new ArrayList<>();
        // Registered before any command is sent, so the status answer to DLE EOT 4 cannot be
        // broadcast while nothing listens.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getByteArrayExtra("PrinterState"));
            }
        }, new IntentFilter("PrinterState"), Context.RECEIVER_NOT_EXPORTED);

        Esc esc = new Esc();
        esc.addInitializePrinter();
        esc.addText(text);
        esc.addPrintAndLineFeed();
        System.out.println("CommandEsc: " + usbUtil.CommandEsc(esc));
        Label label = new Label();
        label.addSize(40, 30);
        label.addCls();
        label.addText(10, 10, text);
        label.addPrint(1);
        System.out.println("CommandLabel: " + usbUtil.CommandLabel(label));
        System.out.println("sendMessage(DLE EOT 4): " + usbUtil.sendMessage(new byte[]{0x10, 0x04, 0x04}));

        // Broadcasts are delivered only when the main looper is idled, so this idles it every 10
        // ms and stops after 500 rounds, about 5 seconds, leaving "none" if nothing came.
        for (int i = 0; i < 500 && states.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // control bytes are shown by their hex value
        String received = new String(StandInPrinter.received(), Charset.forName("GB18030"));
        // For example, ESC @ and "Hello" show as "<1B>@Hello", and each CR of a label line shows
        // as <0D>, while LF is kept as a real line break.
        System.out.println("printer received:\n" + Pattern.compile("[\\p{Cntrl}&&[^\\n]]").matcher(received)
                .replaceAll(m -> String.format("<%02X>", (int) m.group().charAt(0))));
        System.out.println("PrinterState: "
                + (states.isEmpty() ? "none" : HexFormat.ofDelimiter(" ").withPrefix("0x").formatHex(states.get(0))));
        usbUtil.closeport(0);
        System.out.println("closeport: done");
    }
}
