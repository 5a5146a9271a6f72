/*
 * Manages a single USB printer connection through one shared instance. init must run first,
 * because it stores the UsbManager and builds the permission PendingIntent that the lookup,
 * permission and open methods rely on. openUSB opens the device, claims a printer, CDC data or
 * vendor-specific interface, picks its bulk IN and OUT endpoints and, when both exist, starts a
 * USBReadThread on the new connection. The send methods write to the OUT endpoint and therefore
 * need a successful open. closeport tears everything down, including the manager, so init has to
 * run again before reuse.
 */
package com.galnotra.usbprint.util;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.widget.Toast;

import com.galnotra.usbprint.command.Esc;
import com.galnotra.usbprint.command.Label;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * @Description: USB的相关操作
 */
public class USBUtil {

    private UsbManager usbManager;                      //USB 管理类
    /**
     * Null until init runs. requestPermission checks it and shows a toast instead of requesting.
     */
    private PendingIntent mPermissionIntent;

    private Context context;
    private UsbInterface usbInterface;
    private UsbEndpoint usbEndpointIn;                  //读端点
    private UsbEndpoint usbEndpointOut;                 //写端点

    private UsbDeviceConnection usbConnection;          //USB 连接
    /**
     * Grows across refreshes: new devices are added, and devices unplugged since an earlier call
     * stay in the list.
     */
    private List<UsbDevice> usbDevices = new ArrayList<>();                //保存连接的设备列表
    private Toast toast;
    /**
     * Replaced on every successful open and cleared by stopReading while the thread is alive.
     */
    public USBReadThread readThread;

    public static final String Paper = "need_paper";
    public static final String ACTION_USB_PERMISSION = "com.galnotra.usbprint.USB_PERMISSION";

    private static USBUtil instance;

    /**
     * Creates the instance lazily under a class lock on the first call and returns that same
     * object afterwards.
     */
    public static USBUtil getInstance() {
        if (instance == null) {
            synchronized (USBUtil.class) {
                if (instance == null) {
                    instance = new USBUtil();
                }
            }
        }
        return instance;
    }

    public void setUsbManager(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    @SuppressLint("WrongConstant")
    public void init(Context context) {
        this.context = context;
        setUsbManager((UsbManager) context.getSystemService(Context.USB_SERVICE));
        // The explicit package limits the permission result broadcast to this app. FLAG_MUTABLE
        // lets the system add the device and grant extras when it fills in the reply.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION)
                .setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
    }

    public void setDeviceList(List<UsbDevice> deviceList) {
        this.usbDevices = deviceList;
    }

    /**
     * Returns null if init has not run. Otherwise it merges the currently attached devices into
     * usbDevices and returns that shared list, not a copy.
     */
    public List<UsbDevice> getDeviceList(Context context) {
        if (usbManager == null) {
            Log.i("刷新设备时", "未获得设备！");
            return null;
        } else {
            // 获取USB设备
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            Iterator<UsbDevice> iterator = deviceList.values().iterator();
            while (iterator.hasNext()) {
                UsbDevice usbDevice = iterator.next();
                if (!usbDevices.contains(usbDevice)) {
                    usbDevices.add(usbDevice);
                }
                Log.e("USBUtil", "getDeviceList: " + usbDevice.getDeviceName());
            }
            return usbDevices;
        }
    }

    @SuppressLint("WrongConstant")
    public UsbDevice getUsbDevice(int vendorId, int productId) {
        // 获取USB设备
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        while (iterator.hasNext()) {
            UsbDevice usbDevice = iterator.next();
            if (usbDevice.getVendorId() == vendorId
                    && usbDevice.getProductId() == productId) {
                Log.e("USBUtil", "getDeviceList: " + usbDevice.getDeviceName());
                return usbDevice;
            }
        }
        // Uses the stored context from init or openUSB, and returns null after the toast.
        Toast.makeText(context, "没有对应的设备", Toast.LENGTH_SHORT).show();
        return null;
    }

    public boolean hasPermission(UsbDevice usbDevice) {
        return usbManager.hasPermission(usbDevice);
    }

    @SuppressLint({"WrongConstant", "ShowToast"})
    public void requestPermission(UsbDevice usbDevice) {
        // A null device is ignored silently. The grant result arrives later as an
        // ACTION_USB_PERMISSION broadcast, not as a return value.
        if (usbDevice != null) {
            if (usbManager.hasPermission(usbDevice)) {
                showToast("已经获取到权限");
            } else {
                if (mPermissionIntent != null) {
                    usbManager.requestPermission(usbDevice, mPermissionIntent);
                    showToast("请求USB权限");
                } else {
                    showToast("请注册USB广播");
                }
            }
        }
    }

    public void openUSB(UsbDevice usbDevice, Context context) {

        // Clears the endpoints first, so any early return leaves them null, which IsOpen reads as
        // failure.
        usbEndpointIn = null;
        usbEndpointOut = null;
        usbInterface = null;
        this.context = context;

        if (usbDevice == null) {
            showToast("获取的usb设备为空，请检查确认！");
            return;
        }

        if (!hasPermission(usbDevice)) {
            showToast("无该设备的权限");
            return;
        }

        int interfaceCount = usbDevice.getInterfaceCount();
        Log.i("Interface数量：", String.valueOf(interfaceCount));

        if (interfaceCount < 1) {
            showToast("该usb设备无可用接口");
            return;
        }

        //创建设备的连接
        if (usbConnection != null) {
            stopReading();
            usbConnection.close();
        }
        usbConnection = usbManager.openDevice(usbDevice);
        if (null == usbConnection) {
            showToast("无法建立连接，请检查Usb连接是否稳定");
            return;
        }

        //过滤并获取可用的usb接口
        UsbInterface usbInterface;
        // Keeps the last matching interface. For example, if interface 0 is CDC data and interface
        // 1 is vendor-specific, interface 1 is used.
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            usbInterface = usbDevice.getInterface(i);

            int classId = usbInterface.getInterfaceClass();
            if (classId == UsbConstants.USB_CLASS_PRINTER               //打印机
                    || classId == UsbConstants.USB_CLASS_CDC_DATA       //CDC 数据
                    || classId == UsbConstants.USB_CLASS_VENDOR_SPEC) { //厂商自定义
                this.usbInterface = usbInterface;
            }

        }

        //无可用接口退出
        if (null == this.usbInterface) {
            showToast("USB接口不可用，请选择其他USB");
            return;
        }


        // Forcing the claim detaches any kernel driver bound to the interface. Only bulk endpoints
        // count, and the last one found in each direction wins.
        if (usbConnection.claimInterface(this.usbInterface, true)) {
            for (int i = 0; i < this.usbInterface.getEndpointCount(); i++) {
                UsbEndpoint usbEndpoint = this.usbInterface.getEndpoint(i);
                if (usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        usbEndpointIn = usbEndpoint;
                    } else if (usbEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        usbEndpointOut = usbEndpoint;
                    }
                }

            }
        }

        // Reading starts only when both directions were found. Otherwise any running reader is
        // stopped and the connection stays open.
        if (usbEndpointIn != null && usbEndpointOut != null
                && usbConnection.claimInterface(this.usbInterface, true)) {
            startReading();
        } else {
            stopReading();
        }
    }

    /**
     * Performs a full openUSB each time it is called. It reports true only when both bulk
     * endpoints were found, and closes the connection on failure.
     */
    public boolean IsOpen(UsbDevice usbDevice, Context context) {
        openUSB(usbDevice, context);
        boolean isOpenStatus = usbEndpointIn != null && usbEndpointOut != null;

        Log.i("是否打开", String.valueOf(isOpenStatus));
        if (!isOpenStatus && usbConnection != null) {
            usbConnection.close();
        }
        return isOpenStatus;
    }

    public int sendMessage(byte[] bytes) {
        // Sends the whole array in one bulk transfer with a 500 ms timeout. It returns the byte
        // count or a negative value, and fails if no connection is open.
        return usbConnection.bulkTransfer(usbEndpointOut, bytes, bytes.length, 500);
    }

    public void closeport(int time) {
        if (usbConnection != null) {
            try {
                // Waits time milliseconds before stopping the reader and closing the connection.
                Thread.sleep(time);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopReading();
            try {
                usbConnection.close();
                usbConnection.releaseInterface(usbInterface);
                usbConnection = null;
                usbEndpointIn = null;
                usbEndpointOut = null;
                // Dropping the manager means init must be called again before any lookup or open.
                usbManager = null;
                usbInterface = null;
                Log.d("DemoKit", "Device closed. ");
            } catch (Exception e) {
                Log.e("DemoKit", "Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Splits data into packets of the OUT endpoint's max packet size, filling bytes at i % max.
     * With max 64 and 150 bytes, full packets go out at i = 63 and i = 127, and the last 22 bytes
     * go out after the loop. The retry count resets per packet, allowing up to four failed
     * transfers each. Returns true only when the running count n equals data.size(). Exceptions,
     * such as a missing endpoint before openUSB, are logged and give false.
     */
    public boolean writeDataImmediately(Vector<Byte> data, int offset, int numberOfByteToWrite) throws IOException {
        boolean result = false;
        byte[] bytes;
        try {
            int retry = 0, n = 0;
            Vector<Byte> tmpBuffer = new Vector<>();
            int max = usbEndpointOut.getMaxPacketSize();
            bytes = new byte[max];
            for (int i = 0; i < data.size(); i++) {
                tmpBuffer.add(data.get(i));
                bytes[i % max] = data.get(i);
                if (tmpBuffer.size() >= max) {
                    // 缓冲区满一个包时发送，失败次数按包计算
                    retry = 0;
                    do {
                        int sent = usbConnection.bulkTransfer(usbEndpointOut, bytes, tmpBuffer.size(), 1000);
                        n += sent;
                        if (sent < 0) {
                            retry++;
                        }
                        if (n <= i) {
                            n++;
                        }
                    } while (n != i + 1 && retry <= 3);
                    tmpBuffer.clear();
                    // A fresh buffer for the next packet. Only tmpBuffer.size() bytes of it are
                    // ever transferred.
                    bytes = new byte[max];
                }
            }
            // Sends the tail of fewer than max bytes left over from the loop. An empty vector
            // skips it, so n stays 0 and the call succeeds.
            if (tmpBuffer.size() > 0) {
                retry = 0;
                do {
                    int sent = usbConnection.bulkTransfer(usbEndpointOut, bytes, tmpBuffer.size(), 1000);
                    n += sent;
                    Log.d("TAG", "result = " + n);
                    if (sent < 0) {
                        retry++;
                    }
                    if (n < data.size()) {
                        n++;
                    }
                } while (n != data.size() && retry <= 3);
            }
            if (n != data.size()) {
                return result;
            }
            result = true;
            Log.i("TAG", "send success");
        } catch (Exception e) {
            Log.e("TAG", "Exception occured while sending data immediately: " + e.getMessage());
        }
        return result;
    }

    /**
     * Converting the vector data into bytes array.
     *
     * @param data
     * @return bytes
     */
    protected byte[] convertVectorByteToBytes(Vector<Byte> data) {
        // An empty vector yields a zero-length array; the size check only skips the loop.
        byte[] sendData = new byte[data.size()];

        if (data.size() > 0) {
            for (int i = 0; i < data.size(); ++i) {
                sendData[i] = data.get(i);
            }
        }

        return sendData;
    }

    public boolean CommandEsc(Esc command) throws IOException {

        Vector<Byte> data = command.getCommand();
        // Writes through the shared instance rather than this object.
        return getInstance().writeDataImmediately(data, 0, data.size());
    }

    public boolean CommandLabel(Label command) throws IOException {

        Vector<Byte> data = command.getCommand();
        return getInstance().writeDataImmediately(data, 0, data.size());
    }

    private void showToast(String text) {
        // Cancels the previous toast, so a new message replaces it. Without a context nothing is
        // shown.
        if (toast != null) {
            toast.cancel();
        }
        if (context != null) {
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private static String normal = "normal";

    private void startReading() {
        if (usbEndpointIn != null) {
            // A Thread can be started only once, so each open stops the old reader and starts a new
            // one on the new connection.
            stopReading();
            // The new reader gets the current connection and manager, so this must run after
            // openDevice and the endpoint scan.
            readThread = new USBReadThread(usbEndpointIn, usbManager, usbConnection, context);
            readThread.start();
        }
    }

    private void stopReading() {
        if (readThread != null && readThread.isAlive()) {
            // interrupt only sets the flag the reader polls. The thread exits after its current
            // pass. A thread that already ended stays referenced here.
            readThread.interrupt();
            readThread = null;
        }
    }
}
