// Stand-in for the USB-serial sign-pad driver (com.hoho.android.usbserial), not the real library: only what DeviceDriver and PadCommThread call.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** A serial port of a USB device. */
public interface UsbSerialPort {

    int STOPBITS_1 = 1;
    int PARITY_NONE = 0;

    /** Opens the port on the connection; fails when it is null or the port is already open. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** Closes the port; bytes not yet read are dropped. Closing a closed port does nothing. */
    void close() throws IOException;

    /** Fails when the port is not open. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    /** Sends all of src; fails when the port is not open. */
    void write(byte[] src, int timeout) throws IOException;

    /**
     * Waits up to timeout ms (0: no wait) for received bytes, then returns as many as are there,
     * up to dest.length; returns 0 when none came. Fails when the port is not open or the thread
     * is interrupted.
     */
    int read(byte[] dest, int timeout) throws IOException;
}
