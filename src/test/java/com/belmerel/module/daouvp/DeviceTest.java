/*
 * Plugs simulated USB devices into Robolectric's UsbManager and checks two serial paths. The card
 * reader is reached through PayroEntry's Native serial calls and read in the background by
 * SerialCommThread. The sign pad is reached through DeviceDriver, with PadCommThread filling
 * PadRcvQue. Each test checks which vendor and product ids open, then writes bytes that the
 * simulated device echoes back and reads them. setUp publishes the UsbManager and context before
 * any open, and closeDevices shuts both paths so no port stays open into the next test.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import com.e.payrolib.PayroEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private static final byte[] FRAME = {2, 'A', 'B', 3};

    private UsbManager usbManager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The UsbManager is published through MainActivity's static field, and PayroEntry gets the
        // context, before any open call.
        MainActivity.static_UsbManager = usbManager;
        MainActivity.payroEntry.PayroLib_ContextSync(context);
        // PadRcvQue is static, so bytes left by an earlier test would otherwise count in
        // ReadGetCount.
        DeviceDriver.PadRcvQue.clear();
    }

    @After
    public void closeDevices() {
        PayroEntry.NativeSerialPortClose(0);
        // DriverOpen(1) closes the pad, as the frame test shows, and runs only if a pad thread was
        // ever started.
        if (DeviceDriver.signpadThead != null)
            DeviceDriver.DriverOpen(1);
    }

    /** Lists a USB device the way Android does when one is plugged in. */
    private void plugIn(String name, int vendorId, int productId) {
        // The second argument grants permission for the device, so opening it needs no permission
        // request.
        shadowOf(usbManager).addOrUpdateUsbDevice(StatusTabTest.usbDevice(name, vendorId, productId), true);
    }

    @Test
    public void cardReaderOpensOnlyTheFtdiReaderId() throws Exception {
        // With no device plugged in the open gives 0, and product 0x6001 still gives 0. Product
        // 0xADA1 opens in the next test.
        assertEquals(0, PayroEntry.NativeSerialPortOpen(115200));
        plugIn("/dev/bus/usb/001/002", 0x0403, 0x6001);
        assertEquals(0, PayroEntry.NativeSerialPortOpen(115200));
        PayroEntry.NativeSerialWrite(FRAME, FRAME.length);
        assertEquals(0, PayroEntry.NativeSerialPortCheckOpen(0));
        Thread.sleep(200);
        // With the port closed, a written frame is not counted even after 200 ms.
        assertEquals(0, PayroEntry.NativeSerialGetCount());
    }

    @Test
    public void cardReaderLoopsWritesBackThroughSerialCommThread() throws Exception {
        plugIn("/dev/bus/usb/001/003", 0x0403, 0xADA1);
        assertEquals(1, PayroEntry.NativeSerialPortOpen(115200));
        assertEquals(1, PayroEntry.NativeSerialPortCheckOpen(0));

        PayroEntry.NativeSerialWrite("ABCDE".getBytes(), 5);
        // The count rises in the background, so it is polled until all five echoed bytes are in.
        DialogServiceTest.waitFor(() -> PayroEntry.NativeSerialGetCount() == 5);
        byte[] read = new byte[10];
        assertEquals(3, PayroEntry.NativeSerialRead(read, 3));
        assertEquals("ABC", new String(read, 0, 3));

        // A write drops what was left unread ("DE"); a read stops when the queue runs dry.
        PayroEntry.NativeSerialWrite("XY".getBytes(), 2);
        DialogServiceTest.waitFor(() -> PayroEntry.NativeSerialGetCount() == 2);
        // Asking for up to 10 bytes returns the 2 that are queued.
        assertEquals(2, PayroEntry.NativeSerialRead(read, 10));
        assertEquals("XY", new String(read, 0, 2));

        // A burst longer than the reader's 2048-byte buffer arrives whole and in order.
        byte[] burst = new byte[5000];
        // The (byte) cast wraps i, so the values cycle 0 to 255 and any reordering or loss changes
        // the array.
        for (int i = 0; i < burst.length; i++)
            burst[i] = (byte) i;
        PayroEntry.NativeSerialWrite(burst, burst.length);
        DialogServiceTest.waitFor(() -> PayroEntry.NativeSerialGetCount() == burst.length);
        byte[] all = new byte[burst.length];
        assertEquals(burst.length, PayroEntry.NativeSerialRead(all, all.length));
        assertArrayEquals(burst, all);

        // Closing an open port gives 1, after which CheckOpen reports 0.
        assertEquals(1, PayroEntry.NativeSerialPortClose(0));
        assertEquals(0, PayroEntry.NativeSerialPortCheckOpen(0));
    }

    @Test
    public void signPadOpensOnlyTheSignPadVendor() {
        // DriverOpen(0) opens the pad. It gives 0 with no device and with the 0x0403:0xADA1
        // reader, and 1 with 0x10C4:0xEA60 below.
        assertEquals(0, DeviceDriver.DriverOpen(0));
        plugIn("/dev/bus/usb/001/004", 0x0403, 0xADA1);
        assertEquals(0, DeviceDriver.DriverOpen(0));
    }

    @Test
    public void signPadFrameComesBackThroughPadCommThreadUntilClosed() throws Exception {
        plugIn("/dev/bus/usb/001/005", 0x10C4, 0xEA60);
        assertEquals(1, DeviceDriver.DriverOpen(0));

        DeviceDriver.DriveWrite(FRAME);
        DialogServiceTest.waitFor(() -> DeviceDriver.ReadGetCount() == FRAME.length);
        byte[] head = new byte[3];
        byte[] rest = new byte[5];
        // DriveReadThread takes up to the asked number of bytes from the queue and returns how
        // many it took: 3, then the last 1 of the 4-byte frame.
        assertEquals(3, DeviceDriver.DriveReadThread(head, 3));
        assertEquals(1, DeviceDriver.DriveReadThread(rest, 5));
        assertArrayEquals(FRAME, new byte[] {head[0], head[1], head[2], rest[0]});
        assertEquals(0, DeviceDriver.ReadGetCount());

        // The thread is kept before the close so the test can wait for it to finish. Once it has
        // finished, an echoed frame no longer reaches the queue.
        PadCommThread thread = DeviceDriver.signpadThead;
        assertEquals(1, DeviceDriver.DriverOpen(1));
        DialogServiceTest.waitFor(() -> thread.getStatus() == AsyncTask.Status.FINISHED);
        DeviceDriver.DriveWrite(FRAME);
        assertEquals(0, DeviceDriver.ReadGetCount());
    }

    @Test
    public void driveReadReturnsAFrameUpToItsEtxPlusFive() throws Exception {
        plugIn("/dev/bus/usb/001/006", 0x10C4, 0xEA60);
        assertEquals(1, DeviceDriver.DriverOpen(0));
        PadCommThread thread = DeviceDriver.signpadThead;
        // PadCommThread is stopped first so it does not take the echoed bytes off the port before
        // DriveRead reads them.
        thread.cancel(true);
        DialogServiceTest.waitFor(() -> thread.getStatus() == AsyncTask.Status.FINISHED);

        DeviceDriver.DriveWrite(FRAME);
        byte[] read = new byte[16];
        // The frame ends in byte 3, and DriveRead reports 4 + 5 = 9 while copying the four frame
        // bytes into the buffer.
        assertEquals(FRAME.length + 5, DeviceDriver.DriveRead(read, 500));
        assertArrayEquals(FRAME, Arrays.copyOf(read, FRAME.length));

        // A reply split over two reads comes back whole, with the count of all bytes copied.
        DeviceDriver.DriveWrite(Arrays.copyOf(FRAME, 2));
        // The second half arrives about 100 ms later, inside the 500 ms timeout, and the result is
        // still 9.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            DeviceDriver.DriveWrite(Arrays.copyOfRange(FRAME, 2, FRAME.length));
        }).start();
        read = new byte[16];
        assertEquals(FRAME.length + 5, DeviceDriver.DriveRead(read, 500));
        assertArrayEquals(FRAME, Arrays.copyOf(read, FRAME.length));

        // A read that times out with nothing received gives 0.
        assertEquals(0, DeviceDriver.DriveRead(new byte[4], 50));
    }
}
