// Stand-in for the FTDI D2XX card-reader driver (com.ftdi.j2xx), not the real library: only what PayroEntry and SerialCommThread call.
package com.ftdi.j2xx;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An opened device with its send line looped back to its receive line: bytes written are read
 * back in order. The setters only keep their value.
 */
public class FT_Device {

    private final LinkedBlockingQueue<Byte> loopback = new LinkedBlockingQueue<Byte>();
    private volatile boolean open = true;

    private byte bitMask;
    private byte bitMode;
    private int baudRate;
    private byte dataBits;
    private byte stopBits;
    private byte parity;
    private short flowControl;
    private byte xon;
    private byte xoff;
    private byte latency;

    FT_Device() {
    }

    public boolean isOpen() {
        return open;
    }

    /** Closes the device; bytes not yet read are dropped. */
    public void close() {
        open = false;
        loopback.clear();
    }

    /** Sends the first length bytes of data; returns the count sent (0 when closed). */
    public int write(byte[] data, int length) {
        if (!open) {
            return 0;
        }
        int count = Math.min(length, data.length);
        for (int i = 0; i < count; i++) {
            loopback.offer(data[i]);
        }
        return count;
    }

    /**
     * Reads up to length bytes into data, waiting up to wait_ms for them in all; returns the
     * count read.
     */
    public int read(byte[] data, int length, long wait_ms) {
        int wanted = Math.min(length, data.length);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0, wait_ms));
        int count = 0;
        try {
            while (open && count < wanted) {
                Byte b = loopback.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (b == null) {
                    break;
                }
                data[count++] = b;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return count;
    }

    /** Number of received bytes waiting to be read. */
    public int getQueueStatus() {
        return loopback.size();
    }

    public boolean setBitMode(byte mask, byte mode) {
        bitMask = mask;
        bitMode = mode;
        return open;
    }

    public boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return open;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
        return open;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        this.flowControl = flowControl;
        this.xon = xon;
        this.xoff = xoff;
        return open;
    }

    public boolean setLatencyTimer(byte latency) {
        this.latency = latency;
        return open;
    }
}
