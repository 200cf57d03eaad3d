/*
 * Drives MainActivity's engine-facing static calls (NativeInputDialogStart, NativePopupStart,
 * NativeCheckDaillogEnd and the stop calls) and checks what they open: the DialogService overlay
 * window or the PopupDialog activity. It checks the result code each button or timeout leaves, the
 * DrawSign pad's bitmap, and a full signed card payment answered by CountService's background
 * loop. setUp clears recorded service starts, grants overlay drawing and zeroes dialog_status, so
 * each test begins with no pending dialog result.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The engine's dialogs, the sign pad's BMP and CountService's engine loop. */
@RunWith(RobolectricTestRunner.class)
public class DialogServiceTest {

    private Application app;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = MainActivityTest.start();
        shadowOf(app).clearStartedServices();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity.dialog_status = 0;
    }

    @After
    public void tearDown() {
        // asyncTask3 is static, so it is cleared to keep one test's loop reference out of the next
        // test.
        CountService.asyncTask3 = null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 seconds), and fails by assertion after
        // that. Main-looper work is run between checks so UI updates posted from background
        // threads take effect.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue(i < 100);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds and starts the DialogService that the engine's callback asked Android for. */
    static DialogService startedDialog() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DialogService.class.getName(), started.getComponent().getClassName());
        // Robolectric records a started service but does not run it, so the service is built from
        // the recorded intent and taken through onCreate and onStartCommand. The idle then lets
        // its posted window setup run.
        DialogService service = Robolectric.buildService(DialogService.class, started).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private DialogService open(int type, String message) {
        // 30000 is the dialog's timeout in milliseconds; the message goes in as UTF-8 bytes.
        MainActivity.NativeInputDialogStart(type, 30000, message.getBytes(StandardCharsets.UTF_8));
        return startedDialog();
    }

    private static void press(DialogService dialog, int id) {
        dialog.mWindowLayout.findViewById(id).performClick();
    }

    @Test
    public void pinPadHandsOnTheTypedDigitsOnly() {
        DialogService pad = open(MainActivity.DLGMSG_INPUT_PW, "비밀번호");
        // OK with nothing typed keeps the pad shown and leaves no result (0).
        press(pad, R.id.btnNumPadOK);
        assertTrue(pad.mWindowLayout.isShown());
        assertEquals(0, MainActivity.NativeCheckDaillogEnd(0));

        press(pad, R.id.btnNumPad1);
        press(pad, R.id.btnNumPad2);
        press(pad, R.id.btnNumPad3);
        // Del drops the last digit: 1, 2, 3, Del, 9 leaves "129".
        press(pad, R.id.btnNumPadDel);
        press(pad, R.id.btnNumPad9);
        assertEquals("129", pad.tvNumPadDsp.getText().toString());
        press(pad, R.id.btnNumPadOK);

        assertFalse(pad.mWindowLayout.isShown());
        assertEquals("129", DialogService.strPassword);
        // The result 1 is reported once, and the next check gives 0 again.
        assertEquals(1, MainActivity.NativeCheckDaillogEnd(0));
        assertEquals(0, MainActivity.NativeCheckDaillogEnd(0));
    }

    @Test
    public void messageBoxesReportOkAndCloseAndStop() {
        DialogService box = open(MainActivity.DLGMSG_BASEBOX_BALL, "계속할까요?");
        assertEquals("계속할까요?", ((TextView) box.mWindowLayout.findViewById(R.id.textView_msg2)).getText().toString());
        press(box, R.id.btn_okBtn);
        // On the BALL box OK gives 1 and close gives 2, while close on the BCONFIRM box gives 1.
        assertEquals(1, MainActivity.NativeCheckDaillogEnd(0));
        press(open(MainActivity.DLGMSG_BASEBOX_BALL, "계속할까요?"), R.id.btn_CloseBtn);
        assertEquals(2, MainActivity.NativeCheckDaillogEnd(0));
        press(open(MainActivity.DLGMSG_BASEBOX_BCONFIRM, "확인해 주세요"), R.id.btn_CloseBtn);
        assertEquals(1, MainActivity.NativeCheckDaillogEnd(0));

        DialogService image = open(MainActivity.DLGMSG_BASEBOX_BCANCEL, "카드를 넣어주세요");
        // The image popup's button stops the service. NativeInputDaillogStop then returns 2 and
        // records one more stop.
        image.mWindowLayout.findViewById(R.id.tvImgPopupBtn_msg).performClick();
        assertEquals(DialogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, MainActivity.NativeInputDaillogStop(0));
        assertNotNull(shadowOf(app).getNextStoppedService());

        DialogService plain = open(MainActivity.DLGMSG_BASEBOX_BNON, "처리 중");
        assertTrue(plain.mWindowLayout.isShown());
        // The plain box has no button, so after 31 seconds of looper time its 30-second timeout
        // gives 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(3, MainActivity.NativeCheckDaillogEnd(0));
    }

    @Test
    public void popupStartOpensPopupDialogWithItsMessage() {
        MainActivity.NativePopupStart(MainActivity.DLGMSG_BASEBOX_BNON, 5000, "잠시 기다려 주세요".getBytes(StandardCharsets.UTF_8));
        // The popup start launches PopupDialog as an activity from MainActivity instead of
        // starting a service.
        Intent started = shadowOf(activity).getNextStartedActivity();
        PopupDialog popup = Robolectric.buildActivity(PopupDialog.class, started).setup().get();

        assertEquals("잠시 기다려 주세요", ((TextView) popup.findViewById(R.id.tvImgPopup_msgAct)).getText().toString());
        // Six seconds passes the 5000 ms timeout, so the popup finishes with result 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(popup.isFinishing());
        assertEquals(3, MainActivity.NativeCheckDaillogEnd(0));
    }

    @Test
    public void aClosedPopupKeepsItsCancelAndPopupStopClosesTheOpenOne() {
        MainActivity.NativePopupStart(MainActivity.DLGMSG_BASEBOX_BNON, 5000, "잠시 기다려 주세요".getBytes(StandardCharsets.UTF_8));
        ActivityController<PopupDialog> closed = Robolectric.buildActivity(PopupDialog.class, shadowOf(activity).getNextStartedActivity()).setup();
        // Cancel records 2, and destroying the popup before its timeout keeps that 2 instead of
        // letting it become 3.
        closed.get().findViewById(R.id.tvImgPopupBtnAct).performClick();
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, MainActivity.NativeCheckDaillogEnd(0));

        MainActivity.NativePopupStart(MainActivity.DLGMSG_BASEBOX_BNON, 5000, "잠시 기다려 주세요".getBytes(StandardCharsets.UTF_8));
        PopupDialog open = Robolectric.buildActivity(PopupDialog.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The stop takes effect once the main looper runs.
        MainActivity.NativePopupStop(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.isFinishing());
    }

    @Test
    public void popupManagerRemovesTheShownViewItHolds() {
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View view = new View(app);
        // The view is added first so it is shown; PopupManager needs both the window manager and
        // the view before the delete call.
        windows.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY));
        PopupManager.shared.setWindowManager(windows);
        PopupManager.shared.addWindowmanagerView(view);

        PopupManager.shared.deleteWindowmanagerView();
        assertFalse(view.isShown());
    }

    private static void stroke(DrawSign pad, float x0, float x1, float y) {
        // Down, a move to the midpoint, a move to the end and up, all with one time stamp, draw a
        // horizontal line at height y.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y, 0));
    }

    @Test
    public void signatureOutlivesARelayoutAndClearWipesIt() {
        DrawSign pad = new DrawSign(app);
        pad.layout(0, 0, 200, 100);
        stroke(pad, 50, 150, 50);

        // The relayout shifts the view and grows it from 200x100 to 200x120. The pixel at (100,
        // 50) stays black, so the drawing survives the resize, and clear turns it white.
        pad.layout(0, 20, 200, 140);
        assertEquals(Color.BLACK, pad.getBitmap().getPixel(100, 50));
        pad.clear();
        assertEquals(Color.WHITE, pad.getBitmap().getPixel(100, 50));
    }

    @Test
    public void signedPaymentIsAnsweredByCountServiceWhichThenClosesTheSignPad() throws Exception {
        // The first start posts notification 1 and goes foreground. The second start keeps the
        // same asyncTask3, so a repeat start does not make a second loop.
        ServiceController<CountService> count = Robolectric.buildService(CountService.class).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
        assertEquals(1, shadowOf(count.get()).getLastForegroundNotificationId());
        CountService.AsyncTask_TransationProc loop = CountService.asyncTask3;
        count.startCommand(0, 2);
        assertSame(loop, CountService.asyncTask3);

        ((TextView) activity.findViewById(R.id.txt_money)).setText("50000");
        activity.findViewById(R.id.btn_card_accept).performClick();
        DialogService sign = startedDialog();
        // The DrawSign view is the second child of the signpad layout.
        DrawSign pad = (DrawSign) ((LinearLayout) sign.mWindowLayout.findViewById(R.id.signpad)).getChildAt(1);
        int w = pad.getWidth(), h = pad.getHeight();
        // Draws nine lines, 4 pixels apart from h/2 - 16 to h/2 + 16, each across the middle half
        // of the width.
        for (int y = h / 2 - 16; y <= h / 2 + 16; y += 4) {
            stroke(pad, w / 4f, w * 3 / 4f, y);
        }
        press(sign, R.id.btn_okBtn);

        TextView approval = activity.findViewById(R.id.txt_rep_vp_apprvnum);
        // The loop puts an approval number starting with K998 on screen, and the signature
        // dialog's stop is then awaited separately.
        waitFor(() -> approval.getText().toString().startsWith("K998"));
        waitFor(() -> {
            Intent stopped = shadowOf(app).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(DialogService.class.getName());
        });

        // The signature BMP read here has its size at offset 2, width at 18, height at 22 and bits
        // per pixel at 28: 128, 64 and 1.
        byte[] bmp = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DaouVP/svk_sign.bmp").toPath());
        ByteBuffer header = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(bmp, 0, 2, StandardCharsets.US_ASCII));
        assertEquals(bmp.length, header.getInt(2));
        assertEquals(128, header.getInt(18));
        assertEquals(64, header.getInt(22));
        assertEquals(1, header.getShort(28));
        // Rows are bottom-up, 16 bytes each; bit 7 of a byte is its first pixel, 0 black and 1 white.
        assertEquals(0, bmp[62 + 31 * 16 + 8] & 0x80);
        assertEquals(0x80, bmp[62 + 48 * 16 + 8] & 0x80);

        // Destroying the service clears asyncTask3, after which the loop task runs to FINISHED.
        count.destroy();
        assertNull(CountService.asyncTask3);
        waitFor(() -> loop.getStatus() == AsyncTask.Status.FINISHED);
    }
}
