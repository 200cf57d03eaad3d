package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.e.payrolib.PayroEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A request through the engine's TranProcSerial to the FTDI card reader and back. */
@RunWith(RobolectricTestRunner.class)
public class SerialTransactionTest {

    private static final String REQUEST = "\u0002020010DPT12345000000001000\u0003";

    @After
    public void closeReader() {
        PayroEntry.NativeSerialPortClose(0);
    }

    @Test
    public void pushEvtTransationStartReturnsTheReadersAnswerOrEmptyWithoutReader() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity.payroEntry.PayroLib_ContextSync(context);
        PayroEntry.NativeSerialPortClose(0);

        assertEquals("", MainActivity.payroEntry.PushEvtTransationStart(0, 115200, REQUEST));

        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(StatusTabTest.usbDevice("/dev/bus/usb/001/010", 0x0403, 0xADA1), true);

        assertEquals(REQUEST, MainActivity.payroEntry.PushEvtTransationStart(0, 115200, REQUEST));
    }
}
