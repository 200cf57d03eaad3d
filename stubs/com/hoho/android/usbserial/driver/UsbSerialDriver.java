// Stand-in for the USB-serial sign-pad driver (com.hoho.android.usbserial), not the real library: only what DeviceDriver calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** The driver for one listed USB device. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    /** The device's serial ports (one here). */
    List<UsbSerialPort> getPorts();
}
