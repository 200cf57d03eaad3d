/*
 * Exercises the status tab's buttons for the opening transaction, the integrity check and the hash
 * review, and the payments tab's approve and cancel buttons, reading the replies from the views.
 * Each test starts MainActivity with the network and integrity flags cleared. The text and click
 * helpers idle the main looper so posted UI updates land before anything is read. Integrity
 * results are appended to DaouVP/DaouVP_HashResult.txt. tearDown closes serial port 0 so that a
 * reader opened in one test does not stay open into the next.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.e.payrolib.PayroEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The status and payments tabs through the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StatusTabTest {

    private MainActivity activity;
    private File hashFile;

    /**
     * Builds a UsbDevice with the given path and ids and no configurations. The ids 0x0403 and
     * 0xADA1 are the ones both this class and the serial test use for the attached reader.
     */
    static UsbDevice usbDevice(String name, int vendorId, int productId) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "device", "1.0",
                new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Before
    public void setUp() {
        MainActivity.bNetwork_status = false;
        MainActivity.bIntergrity_status = false;
        activity = MainActivityTest.start();
        hashFile = new File(Environment.getExternalStorageDirectory(), "DaouVP/DaouVP_HashResult.txt");
    }

    @After
    public void tearDown() {
        PayroEntry.NativeSerialPortClose(0);
        MainActivity.bNetwork_status = false;
    }

    private String text(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openingTransactionNeedsNetworkAndShowsEngineVersions() {
        // With no network and no reader, the opening transaction fails.
        click(R.id.btn_srv_start);
        assertEquals("개시거래 실패", text(R.id.tv_vpstatus));

        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // With a reader attached and the network flag set, the second attempt succeeds. The
        // versions come back into the version labels, and both indicators turn blue.
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x0403, 0xADA1), true);
        MainActivity.bNetwork_status = true;
        click(R.id.btn_srv_start);

        assertEquals("SW VER : STAND-IN SW 1.0", text(R.id.tv_sw_ver));
        assertEquals("HW VER : STAND-IN HW 1.0", text(R.id.tv_hw_ver));
        assertEquals(activity.getColor(R.color.BLUE_DAOU), MainActivityTest.background(activity, R.id.tvStartvp));
        assertEquals(activity.getColor(R.color.BLUE_DAOU), MainActivityTest.background(activity, R.id.tvNetStatus));
        assertTrue(text(R.id.tv_vpstatus).contains("개시거래 완료"));
    }

    @Test
    public void integrityCheckRecordsTheHashAndReviewShowsIt() throws Exception {
        // Reviewing before any integrity check is refused with a toast.
        click(R.id.btn_srv_get);
        assertEquals("무결성 상태를 확인하세요", ShadowToast.getTextOfLatestToast());

        // A passing check turns the indicator blue and writes exactly one line. Review then shows
        // that line followed by a newline.
        click(R.id.btn_srv_stop);
        assertEquals(activity.getColor(R.color.BLUE_DAOU), MainActivityTest.background(activity, R.id.tvIntegrity));
        List<String> lines = Files.readAllLines(hashFile.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        click(R.id.btn_srv_get);
        assertEquals(lines.get(0) + "\n", text(R.id.tv_vpstatus));

        // Replacing the CRC32 value with zeros makes the next check fail. The indicator turns dark
        // gray, and a second line is appended rather than the file being rewritten.
        lines.set(0, lines.get(0).replaceFirst("CRC32=\\w+", "CRC32=00000000"));
        Files.write(hashFile.toPath(), lines, StandardCharsets.UTF_8);
        click(R.id.btn_srv_stop);
        assertEquals(activity.getColor(R.color.DARKGRAY), MainActivityTest.background(activity, R.id.tvIntegrity));
        assertEquals(2, Files.readAllLines(hashFile.toPath(), StandardCharsets.UTF_8).size());
    }

    @Test
    public void reviewShowsTheLastTenLinesNewestFirst() throws Exception {
        // Writes twelve lines, 1 to 12. Review keeps the last ten, 3 to 12, and lists them in
        // reverse order.
        StringBuilder file = new StringBuilder();
        for (int i = 1; i <= 12; i++)
            file.append(i).append('\n');
        hashFile.getParentFile().mkdirs();
        Files.write(hashFile.toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        // Marks integrity as confirmed so that review shows the file instead of refusing.
        MainActivity.bIntergrity_status = true;

        click(R.id.btn_srv_get);
        assertEquals("12\n11\n10\n9\n8\n7\n6\n5\n4\n3\n", text(R.id.tv_vpstatus));
        // Pressing review a second time gives the same text, so the view's content is replaced
        // rather than appended to.
        click(R.id.btn_srv_get);
        assertEquals("12\n11\n10\n9\n8\n7\n6\n5\n4\n3\n", text(R.id.tv_vpstatus));
    }

    @Test
    public void paymentsTabRequestsShowTheEngineReply() {
        ((TextView) activity.findViewById(R.id.txt_money)).setText("1000");
        // Approving amount 1000 gives a reply starting 01001000000000K9981000. The approval number
        // field trims to K998, and the whole reply also appears in tv_buffer.
        click(R.id.btn_card_accept);
        assertTrue(text(R.id.txt_rep_vp_total).startsWith("01001000000000K9981000"));
        assertEquals("K998", text(R.id.txt_rep_vp_apprvnum).trim());
        assertTrue(text(R.id.txt_rep_vp_msg).startsWith("승인 거절"));
        assertTrue(text(R.id.tv_buffer).startsWith("01001000000000K9981000"));
        assertTrue(text(R.id.tv_buffer).contains("승인 거절"));

        // Cancelling gives a reply starting 0400 in place of 0100, with the rest of the prefix
        // unchanged.
        click(R.id.btn_card_cancel);
        assertTrue(text(R.id.txt_rep_vp_total).startsWith("04001000000000K9981000"));

        ((TextView) activity.findViewById(R.id.txt_money)).setText("");
        // With an empty amount the reply's approval number is K999 and a different message is
        // shown.
        click(R.id.btn_card_accept);
        assertEquals("K999", text(R.id.txt_rep_vp_apprvnum).trim());
        assertTrue(text(R.id.txt_rep_vp_msg).startsWith("전문 오류"));
    }
}
