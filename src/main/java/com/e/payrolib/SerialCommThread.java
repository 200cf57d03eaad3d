/*
 * Runs an endless background loop that polls the FTDI device in PayroEntry.ftDev and copies each
 * received byte into PayroEntry.ReceiveQueue, publishing progress after each read; ftDev must be
 * open before it starts.
 */
package com.e.payrolib;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class SerialCommThread extends AsyncTask<Void, Void, Void> {
    final int BUFFER_LENGTH = 2048;
    byte[] RcvBytes = new byte[BUFFER_LENGTH];

    @Override
    protected void onProgressUpdate(Void... values) {

        String strReceive;

        try {
            // Decodes the whole 2048-byte buffer as EUC-KR on the main thread.
            strReceive = new String(RcvBytes, "euc-KR");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        super.onProgressUpdate(values);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        int iTotalLength = 0;
        while (true) {
            iTotalLength = PayroEntry.ftDev.getQueueStatus();
            // With nothing pending, it sleeps 100 ms and polls again.
            if(iTotalLength <= 0){

                try {
                    Thread.sleep(100);
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Zeroing first leaves every byte past the read count at 0.
            Arrays.fill(RcvBytes, (byte)0);
            // Read times out after 10 ms. At most a buffer's worth is taken; the rest waits for
            // the next pass, and only the bytes read are queued.
            iTotalLength = PayroEntry.ftDev.read(RcvBytes, Math.min(iTotalLength, BUFFER_LENGTH), 10);

            for(int i=0; i<iTotalLength; i++){
                try {
                    // put does not wait here because the queue is unbounded.
                    PayroEntry.ReceiveQueue.put(RcvBytes[i]);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            publishProgress();
        }
    }
}
