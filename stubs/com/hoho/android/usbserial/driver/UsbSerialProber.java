// Stand-in for the USB-serial sign-pad driver (com.hoho.android.usbserial), not the real library: only what DeviceDriver calls.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Gives one driver, with one port, per device Android's UsbManager lists. Each port, once open,
 * has its send line looped back to its receive line: bytes written are read back in order.
 */
public class UsbSerialProber {

    private static final UsbSerialProber defaultProber = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return defaultProber;
    }

    /** One driver per listed device, in device-name order. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        if (usbManager == null || usbManager.getDeviceList() == null) {
            return drivers;
        }
        // Every listed device gets a driver in this stub, whatever its vendor and product id,
        // unlike the library's default prober, which returns drivers only for devices its probe
        // table recognizes.
        for (UsbDevice device : new TreeMap<String, UsbDevice>(usbManager.getDeviceList()).values()) {
            drivers.add(new LoopbackDriver(device));
        }
        return drivers;
    }

    static class LoopbackDriver implements UsbSerialDriver {
        private final UsbDevice device;
        private final List<UsbSerialPort> ports;

        LoopbackDriver(UsbDevice device) {
            this.device = device;
            this.ports = Collections.<UsbSerialPort>singletonList(new LoopbackPort());
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return ports;
        }
    }

    static class LoopbackPort implements UsbSerialPort {
        private final LinkedBlockingQueue<Byte> loopback = new LinkedBlockingQueue<Byte>();
        private volatile boolean open = false;
        private int baudRate;
        private int dataBits;
        private int stopBits;
        private int parity;

        @Override
        public synchronized void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) {
                throw new IOException("no connection");
            }
            if (open) {
                throw new IOException("already open");
            }
            loopback.clear();
            open = true;
        }

        @Override
        public synchronized void close() throws IOException {
            open = false;
            loopback.clear();
        }

        @Override
        public synchronized void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            checkOpen();
            this.baudRate = baudRate;
            this.dataBits = dataBits;
            this.stopBits = stopBits;
            this.parity = parity;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            checkOpen();
            for (byte b : src) {
                loopback.offer(b);
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            checkOpen();
            if (dest.length == 0) {
                return 0;
            }
            Byte first;
            try {
                first = loopback.poll(Math.max(0, timeout), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("read interrupted");
            }
            if (first == null) {
                return 0;
            }
            int count = 0;
            dest[count++] = first;
            Byte b;
            while (count < dest.length && (b = loopback.poll()) != null) {
                dest[count++] = b;
            }
            return count;
        }

        private void checkOpen() throws IOException {
            if (!open) {
                throw new IOException("port not open");
            }
        }
    }
}
