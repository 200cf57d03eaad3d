/*
 * Drives a USB serial sign pad through the usb-serial-for-android library, keeping the open port,
 * the pad thread and a received-byte queue in static fields shared by every method. DriverOpen
 * must return 1 before DriveWrite or DriveRead run, because both use the port directly. It scans
 * the drivers seen by MainActivity.static_UsbManager, opens the device with vendor id 0x10C4,
 * configures port 0 and starts PadCommThread. DriveReadThread and ReadGetCount work only on
 * PadRcvQue and never touch the port.
 */
package com.belmerel.module.daouvp;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.os.AsyncTask;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceDriver {
    static {
        // Runs once, when the class is first initialised; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown at that point.
        System.loadLibrary("native-lib");
    }

    static List<UsbSerialDriver> availableDrivers;
    static UsbSerialPort port;
    /**
     * An unbounded queue of single received bytes, drained by DriveReadThread and measured by
     * ReadGetCount.
     */
    static BlockingQueue<Byte> PadRcvQue = new LinkedBlockingQueue<Byte>();
    static PadCommThread signpadThead;
    private Context mContext;

    public void ContextSync(Context inContest){
        mContext=inContest;
    }

    /**
     * An argument of 1 closes the pad; any other value opens it. Closing relies on an earlier
     * successful open, since port and signpadThead are used without checks. Opening returns 0 when
     * there are no drivers, no 0x10C4 device, no connection, or when open or setParameters throws.
     */
    public static int DriverOpen(int open_close) {
        int cnt = 0;

        Log.d("DaouVP.Wharf", "DriverOpen: " + open_close);

        if(open_close == 1) {
            Log.d("DaouVP.Wharf" , "DRV_PORT_CLOSE \r\n");

            try {
                port.close();
                // This runs only if port.close did not throw; cancel(true) also interrupts the pad
                // thread if it is running.
                signpadThead.cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return 1;
        }

        availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(MainActivity.static_UsbManager);
        if (availableDrivers.isEmpty()) {
            Log.d("DaouVP.Wharf", "DEVICE_EMPTY");

            return 0;
        } else {
            Log.d("DaouVP.Wharf", "ATTACH_DEVICE_CNT:" + availableDrivers.size());

            UsbSerialDriver driver = null;
            boolean isDaouDevice = false;

            // the sign pad is recognised by its USB vendor id
            for (int i = 0; i < availableDrivers.size(); i++) {
                if (availableDrivers.get(i).getDevice().getVendorId() == 0x10C4) {
                    driver = availableDrivers.get(i);
                    isDaouDevice = true;

                    cnt++;

                    Log.d("DaouVP.Wharf", "SELECT_SIGNPAD_DRV");
                }
            }

            if (!isDaouDevice) {
                Log.d("DaouVP.Wharf", "CANT_FIND_SIGNPAD_DRV");

                return 0;
            }

            Log.d("DaouVP.Wharf", "SelectDrive    : " + driver.getDevice().toString());
            Log.d("DaouVP.Wharf", "getDeviceName  : " + driver.getDevice().getDeviceName());
            Log.d("DaouVP.Wharf", "getVendorId    : " + driver.getDevice().getVendorId());

            UsbDeviceConnection connection = MainActivity.static_UsbManager.openDevice(driver.getDevice());

            if (connection == null) {
                Log.d("DaouVP.Wharf", "CONNECT_NULL");

                return 0;
            }

            // The sign pad is port 0 of the last matching driver.
            port = driver.getPorts().get(0);
            try {
                port.open(connection);
                // 38400 baud, 8 data bits, 1 stop bit, no parity; the pad must use the same
                // framing.
                port.setParameters(38400, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
                e.printStackTrace();
                return 0;
            }

            Log.d("DaouVP.Wharf", "PAD_CONNECT_SUCCESS");

            // Started only after the port is configured. THREAD_POOL_EXECUTOR lets it run
            // alongside other AsyncTasks rather than on the serial default executor.
            signpadThead = new PadCommThread();
            signpadThead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            return 1;
        }
    }

    /**
     * Sends the whole array with a 2500 ms timeout. An IOException is only printed, so the caller
     * cannot tell that the write failed.
     */
    public static void DriveWrite(byte[] write_data) {
        availableDrivers = UsbSerialProber.getDefaultProber().findAllDrivers(MainActivity.static_UsbManager);
        if(availableDrivers.isEmpty()){
            Log.d("DaouVP.Wharf", "availableDrivers EMPTY ");
        }
        try {
            Log.d("DaouVP.Wharf", "write_data:"+ new String(write_data,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < availableDrivers.size(); i++) {
            if (availableDrivers.get(i).getDevice().getVendorId() == 0x10C4) {
                UsbSerialDriver driver = availableDrivers.get(i);
            }
        }

        try {
            Log.d("DaouVP.Wharf", "\n"+HexDump.dumpHexString(write_data) + "\n");
            port.write(write_data, 2500);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads repeatedly into a 512-byte buffer, each read waiting up to TimeOut. It stops on a
     * zero-length read, when inBytes is full, after an ETX (0x03), or on the 0xFF case. Example: a
     * read returns 02 41 03. After 03 at index 2, numRead becomes 8, so indices 3 to 7 are copied
     * as well and 8 is returned, provided inBytes has room and none of those bytes is 0x03.
     */
    public static int DriveRead(byte[] inBytes, int TimeOut) {
        int numRead = 0;
        byte[] rread;
        boolean wait_flg = true;
        boolean rstx_flg = false;
        int recvlen = 0;
        int nLength = 0;
        Log.d("DaouVP.Wharf", "DriveRead() : " + TimeOut);

        try {
            rread = new byte[512];
            // Zeroed only before the first read; later reads leave any older bytes past the new
            // count in place.
            for (int i = 0; i < 512; i++) rread[i] = 0;
            for(;wait_flg;) {
                numRead = port.read(rread, TimeOut);
                Log.d("DaouVP.Wharf", "lenth:" + numRead);
                // A zero-length read is the pad's timeout: nothing more came, so stop waiting.
                if(numRead == 0) {
                    Log.d("DaouVP.Wharf", "PAD_TIMEOUT");
                    wait_flg = false;
                }
                for(int i = 0 ; i < numRead && i < rread.length; i++) {
                    // Once inBytes is full, the rest of the current read is dropped.
                    if (nLength >= inBytes.length) {
                        wait_flg = false;
                        break;
                    }
                    recvlen++;
                    inBytes[nLength++] = rread[i];

                    // ETX: keep copying the trailing bytes that follow it
                    if(rread[i] == 3) {
                        Log.d("DaouVP.Wharf" , "PAD_READ_ETX");
                        // Together with the next line numRead grows by 5, so the copy loop runs up
                        // to five indices past the received count, still capped by the 512-byte
                        // buffer.
                        numRead = numRead + 4;
                        numRead++;
                        wait_flg = false;
                    }
                    // A 3-byte read containing 0xFF ends the loop.
                    if(numRead == 3 && HexDump.toHexString(rread[i]).equals("FF")) {
                        Log.d("DaouVP.Wharf", "\n" + HexDump.dumpHexString(inBytes) + "\n");
                        Log.d("DaouVP.Wharf", "cnt="+nLength);
                        Log.d("DaouVP.Wharf", "bBytes_length="+inBytes.length);

                        wait_flg = false;
                        rstx_flg = true;
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop, and the count of bytes copied so far is still
            // returned.
            e.printStackTrace();
        }

        // The count of bytes copied into inBytes, over all reads.
        if(rstx_flg)
            return recvlen;
        else
            Log.d("DaouVP.Wharf", "RETURN_LEN:"+recvlen);
        return recvlen;
    }

    /**
     * Moves up to out_size queued bytes into inBytes, stopping as soon as the queue is empty, and
     * returns how many slots were filled.
     */
    public static int DriveReadThread(byte[] inBytes, int out_size){
        int nLength = 0,i=0;

        for (i = 0; i < out_size; i++) {
            if (PadRcvQue.isEmpty()){
                Log.e("Payro.Debug","PadRcvQue empty");
                break;
            }
            try {
                // The index is advanced before take runs, so if take is interrupted, that slot
                // keeps its old content but is still counted.
                inBytes[nLength++] = PadRcvQue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return nLength;
    }
    public static int ReadGetCount(){
        // Only a snapshot, since the queue may change straight after this call.
        return PadRcvQue.size();
    }
}
