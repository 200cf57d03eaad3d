package com.belmerel.module.daouvp;

import android.os.AsyncTask;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;

/**
 * Background reader of the sign pad, as SerialCommThread is for the card reader: until cancelled
 * it reads DeviceDriver.port and copies each received byte into DeviceDriver.PadRcvQue. A read
 * error ends it.
 */
public class PadCommThread extends AsyncTask<Void, Void, Void> {
    final int BUFFER_LENGTH = 512;
    // Each read waits at most this long, so a cancel is seen within it.
    final int READ_TIMEOUT = 100;
    byte[] RcvBytes = new byte[BUFFER_LENGTH];

    @Override
    protected Void doInBackground(Void... voids) {

        int iLength = 0;
        UsbSerialPort port = DeviceDriver.port;
        if(port == null){
            Log.d("DaouVP.Wharf", "PadCommThread : PORT_NULL");
            return null;
        }

        while (!isCancelled()) {
            try {
                iLength = port.read(RcvBytes, READ_TIMEOUT);
            } catch (IOException e) {
                Log.d("DaouVP.Wharf", "PadCommThread : READ_END");
                e.printStackTrace();
                break;
            }

            for(int i=0; i<iLength; i++){
                try {
                    DeviceDriver.PadRcvQue.put(RcvBytes[i]);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        return null;
    }
}
