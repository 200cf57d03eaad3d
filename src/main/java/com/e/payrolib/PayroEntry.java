/*
 * Bridges a native library to an FTDI USB serial device through the D2xx driver, keeping the
 * device, the driver instance and a received-byte queue in static fields. PayroLib_ContextSync
 * must run first, since opening and enumeration use the saved Context. Opening configures the
 * device and starts a SerialCommThread that moves incoming bytes into ReceiveQueue. Reads only
 * drain that queue, and writes go straight to the device. PushEvtTransationStart hands a request
 * string to the native TranProcSerial and decodes its reply.
 */
package com.e.payrolib;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PayroEntry {

    public PayroEntry() {
    }

    public String PayroMsg() {
        return stringFromJNI();
    }

    private static  Context mContext;

    public static D2xxManager ftD2xx = null;
    public static FT_Device ftDev = null;
    /**
     * Number of matching devices found by the last enumeration; writes are refused while it is 0.
     */
    public static int DevCnt = 0;

    public static int iPortStatus = 0;

    /**
     * Unbounded queue filled by SerialCommThread and drained by PayroLib_SerialRead; it is kept
     * across each open and close.
     */
    static BlockingQueue<Byte> ReceiveQueue = new LinkedBlockingQueue<Byte>();
    static SerialCommThread serialThread = null;

    public void PayroLib_ContextSync(Context context)
    {
        mContext = context;
    }

    /**
     * Returns 1 on success and 0 on failure; a failed getInstance leaves ftD2xx as it was, null on
     * the first call, which the next check catches.
     */
    public static int PayroLib_SerialPortOpen(int baudrate)
    {
        try {
            ftD2xx = D2xxManager.getInstance(mContext);
        } catch (D2xxManager.D2xxException ex) {
            ex.printStackTrace();
        }
        if(ftD2xx == null) {
            Log.e("Payro.Debug", "SerialCheckQueue : Fail-> (ftD2xx == null)");
            return 0;
        }
        else if(SetupD2xxLibrary(baudrate) == false) {
            Log.e("Payro.Debug", "SerialCheckQueue : Fail->(SetupD2xxLibrary == false)");
            return 0;
        }

        Log.e("Payro.Debug", "SerialCheckQueue : OK");
        return 1;
    }

    public static int PayroLib_SerialPortCheckOpen()
    {
        if(ftDev != null){
            if(ftDev.isOpen() == true){
                return 1;
            }
        }

        return 0;
    }
    public  static int PayroLib_SerialPortClose()
    {
        if(ftDev != null){
            ftDev.close();
            return 1;
        }

        return 0;
    }

    public static boolean PayroLib_SerialWrite(byte[] txData, int txLen)
    {
        if(PayroLib_SerialPortCheckOpen() == 0){
            Log.i("Payro.Debug", "PayroLib_SerialPortCheckOpen(): false");
            return false;
        }

        if(DevCnt > 0 ){
            ftDev.write(txData, txLen);
            return true;
        }

        return false;
    }

    public static int PayroLib_SerialRead(byte[] rxData, int rxLen)
    {
        int Cnt = 0;
        // Stops at the first empty check rather than waiting, so it returns how many bytes were
        // ready, for example 4 when rxLen is 10 and 4 are queued; rxData must hold at least rxLen
        // bytes.
        for( int i = 0; i < rxLen; i++ ){
            try {
                if( ReceiveQueue.isEmpty( ) ){
                    Log.e("Payro.Debug", "ReceiveQueue empty");
                    break;
                }

                rxData[Cnt++] = ReceiveQueue.take();

            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }

        return Cnt;
    }

    static public boolean SetupD2xxLibrary(int baudrate)
    {
        // Restricts enumeration to this vendor and product ID pair; a failure here is only logged
        // and enumeration goes on.
        int vid = 0x0403;
        int pid = 0xADA1;


        if(!ftD2xx.setVIDPID(vid, pid))
            Log.i("Payro.Debug", "setVIDPID Error");

        DevCnt = ftD2xx.createDeviceInfoList(mContext);

        Log.i("Payro.Debug", "DevCnt: " + DevCnt);

        // Closes any earlier handle before reopening, so repeated opens do not hold the device
        // twice.
        if(ftDev != null){
            Log.i("DaouVP.Wharf", "ftDev.close()");
            ftDev.close();
        };

        // Only the first listed device, index 0, is opened, then set to 8 data bits, 1 stop bit,
        // no parity, no flow control and a 16 ms latency timer.
        if(DevCnt > 0) {
            ftDev = ftD2xx.openByIndex(mContext, 0);
            if(ftDev != null) {
                if (ftDev.isOpen() == true) {
                    Log.i("Payro.Debug", " FTDEV_OPEN");
                    ftDev.setBitMode((byte) 0, D2xxManager.FT_BITMODE_RESET);
                    ftDev.setBaudRate(baudrate);
                    ftDev.setDataCharacteristics (D2xxManager.FT_DATA_BITS_8,  D2xxManager.FT_STOP_BITS_1, D2xxManager.FT_PARITY_NONE );
                    ftDev.setFlowControl(D2xxManager.FT_FLOW_NONE, (byte)0x0b, (byte)0x0d);
                    ftDev.setLatencyTimer((byte)16);

                    // Each successful open starts a new reader thread on the shared serial
                    // executor.
                    serialThread = new SerialCommThread();
                    serialThread.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                }
                else {
                    Log.i("Payro.Debug", " FTDEV_OPEN_FAIL");
                    return false;
                }
            }
            else{
                Log.i("Payro.Debug", "FTDEV_NULL");
                return false;
            }
        }
        else {
            Log.i("Payro.Debug : ", " DevCnt_0");
            return false;
        }

        return true;
    }

    // 데이터 문자열로 출력
    public static String byteArrayToHex(byte[] ba) {
        StringBuilder sb = new StringBuilder();
        for(byte temp : ba)
            sb.append(String.format("%02x ", temp&0xff));

        Log.e("Payro.Debug", "byteArrayToHex:"+sb.toString());
        return sb.toString();
    }
    public static void  NativeSerialWrite(byte[] txData, int txLen)
    {
        Log.e("Payro.Debug", "NativeSerialWrite&Buffer CLEAR");
        byteArrayToHex(txData);
        // Clearing before the write drops bytes received before this request.
        ReceiveQueue.clear();
        PayroLib_SerialWrite(txData, txLen);
    }

    public static int NativeSerialRead(byte[] rxData, int rxLen)
    {
        return PayroLib_SerialRead(rxData, rxLen);
    }

    public static int NativeSerialGetCount()
    {
        return ReceiveQueue.size( );
    }

    public static int NativeSerialPortOpen(int baudrate)
    {
        return PayroLib_SerialPortOpen(baudrate);
    }
    public static int NativeSerialPortCheckOpen(int port)
    {
        Log.e("Payro.Debug", "NativeSerialPortCheckOpen ENTER()");
        return PayroLib_SerialPortCheckOpen();
    }
    public static int NativeSerialPortClose(int port)
    {
        return PayroLib_SerialPortClose();
    }

    public native String stringFromJNI();
    public native byte[] TranProcSerial(int baudrate, byte[] data);

    public String PushEvtTransationStart(int Index, int baudrate, String strWrite){
        Log.e("Payro.Debug", "!!PushEvtTransationStart_strWrite:" + strWrite+ " // Baudrate: " + baudrate);
        // getBytes uses the platform default charset while the reply is decoded as UTF-8; res
        // stays null if decoding throws.
        byte[] byteWrite = strWrite.getBytes();
        Log.e("Payro.Debug", "PushEvtTransationStart_strWrite:" + strWrite+ " // Baudrate: " + baudrate + " // Byte: "+byteWrite);
        byte[] Temp = TranProcSerial(baudrate,byteWrite);
        String res = null;
        try {
            res = new String(Temp, "utf-8");
            Log.e("Payro.Debug", "TranProcSerial :" + res);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;
    }

    static { System.loadLibrary("native-lib"); }
}
