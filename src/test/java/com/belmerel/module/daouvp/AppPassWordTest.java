/*
 * Drives AppPassWordActivity under Robolectric by clicking its digit buttons, then checks the code
 * it leaves in AppLock's preferences. It covers the "type" extra's four flows (1 set, 2 remove, 3
 * change, 4 check at start), the erase and clear keys, and how MainActivity asks for these
 * screens. Each step is judged by the latest toast, the four passcode boxes and the activity's
 * result code and finishing state.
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
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppPassWordTest {

    /**
     * Indexed by digit value, so press turns the character '7' into DIGITS[7] through c - '0'.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    /**
     * Uses the same "AppLock" preferences as the activity, so a test can store a code beforehand
     * and read back what the activity stored.
     */
    private final AppLock lock = new AppLock(RuntimeEnvironment.getApplication());

    private static AppPassWordActivity start(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppPassWordActivity.class).putExtra("type", type);
        // setup() runs the activity up to resumed, so the buttons can be clicked straight away.
        return Robolectric.buildActivity(AppPassWordActivity.class, intent).setup().get();
    }

    private static void press(Activity activity, String digits) {
        // Only digit strings are passed; any other character would index outside DIGITS.
        for (char c : digits.toCharArray())
            activity.findViewById(DIGITS[c - '0']).performClick();
    }

    private static String boxes(Activity activity) {
        // Appends '|' after each of the four boxes, so all empty gives "||||", and boxes holding
        // "1" and "5" give "1|5|||".
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.etPasscode1, R.id.etPasscode2, R.id.etPasscode3, R.id.etPasscode4})
            text.append(((EditText) activity.findViewById(id)).getText()).append('|');
        return text.toString();
    }

    private static void assertOk(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * A step that wants more input shows a toast, empties all four boxes and keeps the activity
     * open; this checks all three.
     */
    private static void assertAskedAgain(Activity activity, String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals("||||", boxes(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void settingTheLockTakesACodeEnteredTwice() {
        AppPassWordActivity activity = start(1);
        // A fourth digit completes an entry without any OK key. In the set flow, the first entry
        // only asks for a repeat.
        press(activity, "1234");
        assertAskedAgain(activity, "다시 한번 입력.");
        press(activity, "4321");
        // A repeat that does not match shows an error and stores nothing.
        assertAskedAgain(activity, "비밀번호 오류");
        assertFalse(lock.isPassLockSet());

        // The first entry is still held after the mismatch, so repeating 1234 now completes the
        // set.
        press(activity, "1234");
        assertOk(activity);
        assertTrue(lock.checkPassLock("1234"));
    }

    @Test
    public void startCheckRefusesAWrongCodeAndAcceptsTheSetOne() {
        lock.setPassLock("1234");
        AppPassWordActivity activity = start(4);
        press(activity, "4321");
        // A wrong code at the start check asks again instead of finishing with a cancel.
        assertAskedAgain(activity, "비밀번호가 틀립니다.");

        press(activity, "1234");
        assertOk(activity);
    }

    @Test
    public void removingNeedsTheSetCode() {
        lock.setPassLock("1234");
        AppPassWordActivity activity = start(2);
        press(activity, "4321");
        assertAskedAgain(activity, "비밀번호가 틀립니다.");
        // A wrong code leaves the stored code in place.
        assertTrue(lock.isPassLockSet());

        press(activity, "1234");
        assertOk(activity);
        assertFalse(lock.isPassLockSet());
    }

    @Test
    public void removingWithNoCodeSetCancels() {
        AppPassWordActivity activity = start(2);
        press(activity, "1234");
        // With no code stored, the remove flow ends as RESULT_CANCELED once the four digits are
        // in.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changingWalksCurrentCodeThenNewCodeTwice() {
        lock.setPassLock("1234");
        AppPassWordActivity activity = start(3);
        press(activity, "9999");
        // The change flow first asks for the current code; a wrong one asks again with its own
        // toast.
        assertAskedAgain(activity, "비밀번호 틀립니다");
        press(activity, "1234");
        assertAskedAgain(activity, "새로운 비밀번호입력");
        press(activity, "5678");
        assertAskedAgain(activity, "새로운 비밀번호 다시입력");
        // A wrong repeat restarts the walk from the current code.
        press(activity, "5679");
        assertAskedAgain(activity, "현재 비밀번호 다시입력");
        press(activity, "1234");
        press(activity, "2580");
        assertAskedAgain(activity, "새로운 비밀번호 다시입력");
        // The stored code stays 1234 until the second entry of the new code matches.
        assertTrue(lock.checkPassLock("1234"));

        press(activity, "2580");
        assertOk(activity);
        assertTrue(lock.checkPassLock("2580"));
    }

    @Test
    public void eraseStepsBackOneBoxAndClearEmptiesAll() {
        AppPassWordActivity activity = start(1);
        // Trace: "12" fills boxes 1 and 2, erase empties box 2, and "5" refills it. The three
        // erases then empty box 2 and box 1, and the third leaves the empty first box as it is, so
        // 7 lands in box 1.
        press(activity, "12");
        activity.findViewById(R.id.btnErase).performClick();
        press(activity, "5");
        assertEquals("1|5|||", boxes(activity));
        for (int i = 0; i < 3; i++)
            activity.findViewById(R.id.btnErase).performClick();
        press(activity, "7");
        assertEquals("7||||", boxes(activity));

        activity.findViewById(R.id.btnClear).performClick();
        assertEquals("||||", boxes(activity));
        press(activity, "8888");
        // After clear, a full entry still counts as the first entry of the set flow.
        assertAskedAgain(activity, "다시 한번 입력.");
    }

    @Test
    public void mainActivityAsksForASetCodeOnceUntilUnlocked() {
        lock.setPassLock("1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With a code stored, MainActivity starts AppPassWordActivity for result with request code
        // 4 and type 4, the start-check flow.
        ShadowActivity.IntentForResult request = nextLockRequest(controller.get());
        assertNotNull(request);
        assertEquals(4, request.requestCode);
        assertEquals(4, request.intent.getIntExtra("type", 0));

        // receiveResult hands RESULT_OK to MainActivity's onActivityResult, which shows the unlock
        // toast.
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("잠금 해제 됨", ShadowToast.getTextOfLatestToast());
        // After the unlock, a pause and resume must not ask again.
        controller.pause().resume();
        assertNull(nextLockRequest(controller.get()));
    }

    @Test
    public void setupTabButtonsStartTheSetRemoveAndChangeFlows() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.btnSetLock, R.id.btnRemoveLock, R.id.btnChangeLock};
        // The buttons array is ordered so that entry type - 1 starts flow type, which is also sent
        // as the request code.
        for (int type = 1; type <= 3; type++) {
            activity.findViewById(buttons[type - 1]).performClick();
            ShadowActivity.IntentForResult request = nextLockRequest(activity);
            assertEquals(type, request.requestCode);
            assertEquals(type, request.intent.getIntExtra("type", 0));
        }
    }

    @Test
    public void mainActivityDoesNotAskWithNoCodeSet() {
        assertNull(nextLockRequest(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /**
     * getNextStartedActivityForResult removes each request it returns, so this drains requests for
     * other activities and returns the first one for AppPassWordActivity, or null once none is
     * left.
     */
    private static ShadowActivity.IntentForResult nextLockRequest(Activity activity) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null)
            if (request.intent.getComponent() != null
                    && request.intent.getComponent().getClassName().equals(AppPassWordActivity.class.getName()))
                return request;
        return null;
    }
}
