/*
 * Runs a background loop that reads printer status bytes from a bulk IN endpoint and broadcasts
 * each non-empty read as an Intent. On each pass it checks for interruption, lists the attached
 * USB devices and does one read for every device that matches one of the listed vendor and product
 * ID pairs. USBUtil creates, starts and interrupts it as connections open and close.
 */
package com.galnotra.usbprint.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 循环读取打印机返回的状态数据，并以广播形式发出
 */
public class USBReadThread extends Thread {

    private UsbEndpoint usbEndpointIn;
    private UsbManager usbManager;
    private UsbDeviceConnection usbDeviceConnection;
    private Context context;
    /**
     * Serves as both the broadcast action and the extra key, so receivers filter on this action
     * and read the byte array under the same name.
     */
    private static String PrinterState = "PrinterState";


    public USBReadThread(UsbEndpoint usbEndpointIn, UsbManager usbManager, UsbDeviceConnection usbDeviceConnection, Context context) {
        this.usbEndpointIn = usbEndpointIn;
        this.usbManager = usbManager;
        this.usbDeviceConnection = usbDeviceConnection;
        this.context = context;
    }

    @Override
    public void run() {
        while (true) {

            // Interruption is checked only here, so after interrupt() the loop ends once the
            // current pass finishes, including any read of up to 500 ms.
            if (isInterrupted()) {
                break;
            }
            super.run();
            HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceHashMap.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                // A matching device only gates the read, because the transfer always uses the
                // stored connection and endpoint. With two matching devices attached, one pass
                // reads twice.
                if (usbDevice.getVendorId() == 0x529 && usbDevice.getProductId() == 0xA4A7
                        || usbDevice.getVendorId() == 0x483 && usbDevice.getProductId() == 0x5740
                        || usbDevice.getVendorId() == 0x67b && usbDevice.getProductId() == 0x2303
                        || usbDevice.getVendorId() == 0x28E9 && usbDevice.getProductId() == 0x5812) {
                    byte[] byteTemp = new byte[100];
                    int ret = this.usbDeviceConnection.bulkTransfer(this.usbEndpointIn, byteTemp, byteTemp.length, 500);
                    // bulkTransfer returns the byte count, or a negative value on failure. Only
                    // positive counts are broadcast, trimmed to size: a ret of 3 gives a 3-byte
                    // array.
                    if (byteTemp.length > 0 && ret > 0) {
                        byte[] byteResult = new byte[ret];
                        System.arraycopy(byteTemp, 0, byteResult, 0, ret);
                        try {
                            Intent intentResult = new Intent();
                            intentResult.setAction(PrinterState);
                            intentResult.putExtra(PrinterState, byteResult);
                            context.sendBroadcast(intentResult);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        }
    }
}
