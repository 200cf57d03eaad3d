/*
 * Sends a POS request to PopupActivity as the "challenge" intent extra and checks the answer the
 * popup returns as its result. setUp builds MainActivity, marks the reader as connected, grants
 * the overlay permission and starts CountService, whose loop supplies the answer. tearDown
 * destroys the service and restores the static fields. request() builds each request, and its sign
 * flag decides whether a signature pad overlay opens first. Results are read once the popup is
 * finishing, using a bounded wait because the answer comes from CountService's loop.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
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

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** A POS request through PopupActivity, the engine and CountService's loop, also with the reader unplugged. */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    /**
     * The tail of every refused answer. Expected results put the request's code and terminal id in
     * front of it, for example 020010DPT12345 followed by this text.
     */
    private static final String REFUSED = "K998000000051000K998        승인 거절(대체 엔진)";

    private ServiceController<CountService> countService;
    private ActivityController<PopupActivity> popup;

    @Before
    public void setUp() {
        // Built first so that MainActivity's broadcast receivers are registered; the
        // unplugged-reader test depends on its USB receiver.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.dialog_status = 0;
        MainActivity.READER_CONNECT_STATUS = true;
        ShadowSettings.setCanDrawOverlays(true);
        // Starts the loop that answers requests. The test without the service destroys it to reach
        // the popup's other path.
        countService = Robolectric.buildService(CountService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        countService.destroy();
        // Clears the static task reference left by the service so it cannot carry into the next
        // test.
        CountService.asyncTask3 = null;
        MainActivity.READER_CONNECT_STATUS = true;
        ShadowSettings.setCanDrawOverlays(false);
    }

    /** A 144-character request: code, terminal id, amount 51000 at 34, sign flag at 103. */
    private static String request(String code, char signFlag) {
        // 6-character code + 8-character id + 20 spaces + 12-digit amount + 98 spaces gives 144
        // characters. The amount 000000051000 starts at index 34 (6 + 8 + 20), and index 103 lies
        // in the trailing spaces, where the sign flag is written.
        char[] rec = String.format("%s%s%20s%012d%98s", code, "DPT12345", "", 51000, "").toCharArray();
        rec[103] = signFlag;
        return new String(rec);
    }

    private PopupActivity popup(String challenge) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PopupActivity.class);
        // Idling after setup lets posted work run, such as laying out the sign pad overlay, before
        // the test inspects anything.
        popup = Robolectric.buildActivity(PopupActivity.class, intent.putExtra("challenge", challenge)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return popup.get();
    }

    /** Opens a popup for a signature request; the overlay is laid out when the looper idles. */
    private PopupActivity awaitingSignature() {
        // Code 020040 with sign flag '2' is the request that opens the pad. The plain request uses
        // 020010 with '1'.
        PopupActivity activity = popup(request("020040", '2'));
        View pad = activity.mWindowLayout;
        assertTrue(pad.isShown());
        // The second child of signpad is the DrawSign view. A non-null bitmap shows that its
        // drawing surface exists.
        assertNotNull(((DrawSign) ((LinearLayout) pad.findViewById(R.id.signpad)).getChildAt(1)).getBitmap());
        return activity;
    }

    /** Waits (bounded) for the popup to hand its result back, while CountService's loop runs. */
    private static String result(PopupActivity activity) throws InterruptedException {
        DialogServiceTest.waitFor(activity::isFinishing);
        // The result code is RESULT_OK even for cancel answers; the kind of answer is carried only
        // in the "result" extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("result");
    }

    @Test
    public void plainChallengeReturnsTheRefusalBuiltFromIt() throws Exception {
        PopupActivity activity = popup(request("020010", '1'));

        assertEquals("020010DPT12345" + REFUSED, result(activity));
    }

    @Test
    public void signatureChallengeOpensTheSignPadAndOkReturnsTheFinalRefusal() throws Exception {
        PopupActivity activity = awaitingSignature();
        // While the pad is showing, the popup's own message view is gone and its button is
        // invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.tvImgPopup_msgAct).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvImgPopupBtnAct).getVisibility());
        assertEquals("서명 후 확인을 눌러 주세요", ((TextView) activity.mWindowLayout.findViewById(R.id.txt_signpad)).getText().toString());
        View pad = activity.mWindowLayout;

        // Pressing OK on the pad closes it, and the engine's final answer follows as the result.
        pad.findViewById(R.id.btn_okBtn).performClick();

        assertFalse(pad.isShown());
        assertEquals("020040DPT12345" + REFUSED, result(activity));
    }

    @Test
    public void signPadCloseReturnsTheCancelAnswer() throws Exception {
        PopupActivity activity = awaitingSignature();
        View pad = activity.mWindowLayout;

        // Closing the pad produces the user-cancel answer instead of the engine's reply.
        pad.findViewById(R.id.btn_CloseBtn).performClick();

        assertFalse(pad.isShown());
        assertEquals("CANK990  사용자 취소", result(activity));
    }

    @Test
    public void signatureTimesOutAfterTheReaderTimeWithTheCancelAnswer() throws Exception {
        PopupActivity activity = awaitingSignature();
        View pad = activity.mWindowLayout;

        // At 29 seconds the popup has not finished. Two more seconds, 31 in all, pass the reader
        // time, which closes the pad and returns the time-out answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertFalse(pad.isShown());
        assertEquals("CANK991  입력 시간 초과", result(activity));
    }

    @Test
    public void backKeepsTheCancelWhenTheTimeRunsOutLater() throws Exception {
        PopupActivity activity = awaitingSignature();
        // The service is destroyed first so that nothing takes the cancel. dialog_status staying
        // at 2 after 31 seconds shows that the time-out did not replace the back-key cancel.
        countService.destroy();

        activity.onBackPressed();
        popup.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(2, MainActivity.dialog_status);
        // The engine still waits for this request: a new loop takes the cancel, so no later test
        // finds it waiting.
        countService = Robolectric.buildService(CountService.class).create().startCommand(0, 1);
        // Waits until the new loop has taken the cancel and dialog_status has returned to 0.
        DialogServiceTest.waitFor(() -> MainActivity.dialog_status == 0);
    }

    @Test
    public void readerUnpluggedAnswersK997OnTheNextTickAndClosesTheSignPad() throws Exception {
        PopupActivity activity = awaitingSignature();
        View pad = activity.mWindowLayout;

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.READER_CONNECT_STATUS);
        // The detach answer is not immediate: the popup stays open until the looper advances one
        // more second.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("K997  거래 종료(리더기 연결 확인!)", result(activity));
        assertFalse(pad.isShown());
        // The engine still waits for this request: Android pauses the finished popup, whose
        // cancel the engine then takes, so no later test finds it waiting.
        popup.pause();
        DialogServiceTest.waitFor(() -> MainActivity.dialog_status == 0);
    }

    @Test
    public void engineFallBackPadPromptAndSelectionReachTheWaitingPopup() throws Exception {
        PopupActivity activity = awaitingSignature();
        TextView message = activity.findViewById(R.id.tvImgPopup_msgAct);

        // Engine messages arrive as UTF-8 bytes. One beginning with ERR puts the fall-back prompt
        // into the popup's message view.
        PopupActivity.NativeRecvMsgForPopup("ERR;".getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("IC삽입 실패(Fall-Back)\r\nMS카드를 읽혀 주세요", message.getText().toString());

        // Clearing the recorded services means only the DialogService started by the next call is
        // recorded.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        MainActivity.NativeInputDialogStart(MainActivity.DLGMSG_BASEBOX_INTENT_SIGN, 30000, new byte[0]);
        DialogService update = DialogServiceTest.startedDialog();
        assertEquals("패드에 서명해주세요!", message.getText().toString());
        // While a popup is waiting, the sign prompt goes into the popup's message view, and the
        // started DialogService builds no overlay of its own.
        assertNull(update.mWindowLayout);

        // A SEL message opens a choice box in the popup's overlay, showing the text between SEL
        // and the semicolon.
        PopupActivity.NativeRecvMsgForPopup("SEL일시불로 할까요?;".getBytes(StandardCharsets.UTF_8));
        shadowOf(Looper.getMainLooper()).idle();
        View box = activity.mWindowLayout;
        assertEquals("일시불로 할까요?", ((TextView) box.findViewById(R.id.textView_msg2)).getText().toString());
        box.findViewById(R.id.btn_okBtn).performClick();
        assertEquals("020040DPT12345" + REFUSED, result(activity));
    }

    @Test
    public void withoutCountServiceItSaysTheAppIsNotRunning() {
        // Without CountService running, the popup shows the message saying the app is not running
        // and stays open, with no result returned.
        countService.destroy();
        PopupActivity activity = popup(request("020010", '1'));

        assertEquals("다우VP 앱을 확인해주세요", ((TextView) activity.findViewById(R.id.tvImgPopup_msgAct)).getText().toString());
        assertFalse(activity.isFinishing());
    }
}
