// Stand-in for the FTDI D2XX card-reader driver (com.ftdi.j2xx), not the real library: only what PayroEntry calls.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Finds the devices Android's UsbManager lists with the vendor and product id given to setVIDPID,
 * and opens them as loopback devices (see FT_Device).
 */
public class D2xxManager {

    public static final byte FT_BITMODE_RESET = 0x00;
    public static final byte FT_DATA_BITS_8 = 8;
    public static final byte FT_STOP_BITS_1 = 0;
    public static final byte FT_PARITY_NONE = 0;
    public static final short FT_FLOW_NONE = 0x0000;

    public static class D2xxException extends Exception {
        public D2xxException(String message) {
            super(message);
        }
    }

    private static D2xxManager instance = null;

    private int vendorId = -1;
    private int productId = -1;

    private D2xxManager() {
    }

    /** One manager for the process; fails when no Context is given. */
    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (context == null) {
            throw new D2xxException("no context");
        }
        if (instance == null) {
            instance = new D2xxManager();
        }
        return instance;
    }

    /** Limits the device list to this vendor and product id. */
    public synchronized boolean setVIDPID(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
        return true;
    }

    /** Counts the listed devices with the vendor and product id set. */
    public synchronized int createDeviceInfoList(Context context) {
        return matchingDevices(context).size();
    }

    /** Opens the index-th matching device (in device-name order), or returns null. */
    public synchronized FT_Device openByIndex(Context context, int index) {
        List<UsbDevice> devices = matchingDevices(context);
        if (index < 0 || index >= devices.size()) {
            return null;
        }
        return new FT_Device();
    }

    private List<UsbDevice> matchingDevices(Context context) {
        List<UsbDevice> result = new ArrayList<UsbDevice>();
        if (context == null) {
            return result;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return result;
        }
        for (UsbDevice device : new TreeMap<String, UsbDevice>(usbManager.getDeviceList()).values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                result.add(device);
            }
        }
        return result;
    }
}
