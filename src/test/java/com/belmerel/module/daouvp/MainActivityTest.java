/*
 * Drives MainActivity through Robolectric's full start-up and checks how the settings screen reads
 * and writes DaouVP/DaouVP_Config.ini under external storage. Each test builds an activity with
 * start() and reads views through small helpers that find and cast them by id. Tab changes, the
 * save button and the lock button write the INI. The ini helper reparses the file on every call,
 * so assertions see what is on disk. setUp zeroes two static mode fields of MainActivity, because
 * static fields are not reset when a new activity is built.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.ini4j.Ini;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Start, settings, options lock and switches, through MainActivity as Android runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Tests such as the save test assert that this file is absent after start(), so each test
     * relies on beginning without it unless the test writes it itself.
     */
    private File iniFile;

    @Before
    public void setUp() {
        // Zeroed before every test so that a mode left by one test cannot change how the next
        // activity starts.
        MainActivity.SERVCE_MODE = 0;
        MainActivity.LAUNCH_MODE = 0;
        iniFile = new File(Environment.getExternalStorageDirectory(), "DaouVP/DaouVP_Config.ini");
    }

    /**
     * setup() runs create, start, postCreate, resume and visible. The returned activity has
     * therefore already run its start-up work, including reading the INI and asking for services.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Assumes the background is a plain ColorDrawable. Any other drawable makes the cast throw,
     * which fails the test before the colour is compared.
     */
    static int background(MainActivity activity, int id) {
        return ((ColorDrawable) activity.findViewById(id).getBackground()).getColor();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Parses the file again on each call, so a value written after an earlier read is still seen.
     */
    private String ini(String section, String key) throws Exception {
        return new Ini(iniFile).get(section, key);
    }

    /**
     * TabHost.setCurrentTab does nothing when the index is already current, so callers must pick a
     * tab other than the one showing for the activity's tab-change handling to run.
     */
    private static void switchTab(MainActivity activity, int tab) {
        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(tab);
    }

    @Test
    public void startWithoutIniShowsTabsAndNoticeAndStartsServices() {
        MainActivity activity = start();

        TabHost tabhost = activity.findViewById(R.id.tabhost);
        assertEquals(4, tabhost.getTabWidget().getTabCount());
        assertEquals(View.GONE, tabhost.getTabWidget().getChildTabViewAt(3).getVisibility());
        assertTrue(text(activity, R.id.tv_vpstatus).startsWith("INI 파일이 없습니다"));
        assertEquals(activity.getColor(R.color.DARKGRAY), background(activity, R.id.tvIniFile));

        // getNextStartedService returns started intents in the order they were started, so these
        // two lines also check that ChkNetService starts before CountService.
        assertEquals(ChkNetService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals(CountService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // The overlay permission screen is opened with startActivityForResult, so it is read from
        // the started-for-result queue rather than the plain started-activity queue.
        Intent overlay = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
    }

    @Test
    public void startWithIniFillsTheFieldsFromIt() throws Exception {
        // The DaouVP directory may not exist yet, and FileWriter cannot create a file in a missing
        // directory.
        iniFile.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(iniFile)) {
            // Written before start() so that the activity finds it on start-up. For example,
            // TERMINAL_ID=DPT12345 appears in txt_DevNum0, READER_TIMEOUT=20 in tv_opt_readertime,
            // and MULTI_REGIST=Y shows the multi-store panel with MULTI_TERMINAL_ID_1 in
            // etTIDNum1.
            out.write("[CONFIG]\nSERVER_PORT=6000\nREADER_PORT=3\nSIGN_PORT=4\nREGIST_NUMB=1234567890\n"
                    + "TERMINAL_ID=DPT12345\nREADER_TIMEOUT=20\nLOCKING_STATUS=N\nIS_KIOSK=Y\nSVK_SYSTEM=REAL\n"
                    + "INTERNAL_SIGN=2\nDUAL_DEVICE=N\nLOG_FLAG=N\nIS_HIDDEN_TRANSACTION=N\nAUTO_RUN=N\nMULTI_REGIST=Y\n"
                    + "[MULTI_USER]\nMULTI_TERMINAL_ID_1=DPT00001\n");
        }
        MainActivity activity = start();

        assertEquals("DPT12345", text(activity, R.id.txt_DevNum0));
        assertEquals("6000", text(activity, R.id.txt_ServerPortNum));
        assertEquals("20", text(activity, R.id.tv_opt_readertime));
        assertEquals("DPT00001", text(activity, R.id.etTIDNum1));
        assertTrue(((CompoundButton) activity.findViewById(R.id.rb_vpad)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.sw_opt_mode)).isChecked());
        assertEquals("운영 서버", text(activity, R.id.sw_opt_mode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llmultistorereg).getVisibility());
        // The INI indicator is blue once a file has been read, against dark gray in the test
        // without a file.
        assertEquals(activity.getColor(R.color.BLUE_DAOU), background(activity, R.id.tvIniFile));
    }

    @Test
    public void tabChangeWritesThenReadsTheIni() throws Exception {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.txt_DevNum0)).setText("DPT99999");

        // No save button is pressed here: moving to tab 2 alone writes the edited terminal id to
        // the file.
        switchTab(activity, 2);

        assertEquals("DPT99999", ini("CONFIG", "TERMINAL_ID"));
        // Nothing locked the settings, so the written LOCKING_STATUS is N.
        assertEquals("N", ini("CONFIG", "LOCKING_STATUS"));
        // The field still holds the edited value after the file is read back, so what was written
        // and what was read agree.
        assertEquals("DPT99999", text(activity, R.id.txt_DevNum0));
        assertEquals(activity.getColor(R.color.BLUE_DAOU), background(activity, R.id.tvIniFile));
    }

    @Test
    public void saveSetupRefusesAnEmptyFieldAndAsksBeforeRestarting() {
        MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.txt_StoreRegNum)).setText("");

        activity.findViewById(R.id.btn_save_setup).performClick();

        // An empty store registration number stops the save at a toast. No confirmation dialog
        // opens and no file is written.
        assertEquals("단말기정보 및 설정을 확인해주세요", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(iniFile.exists());

        ((TextView) activity.findViewById(R.id.txt_StoreRegNum)).setText("1234567890");
        activity.findViewById(R.id.btn_save_setup).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("설정정보를 저장 후 재시작 합니다.", shadowOf(dialog).getMessage().toString());
        // With the field filled, saving first asks for confirmation. Declining with the negative
        // button leaves no file, so nothing is written before the user agrees.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(iniFile.exists());
    }

    @Test
    public void settingsPasswordUnlocksTheLockRadiosAndLockingIsKept() throws Exception {
        MainActivity activity = start();
        Button lockup = activity.findViewById(R.id.btnLockup);
        TextView password = activity.findViewById(R.id.etPassword);
        // The lock button starts disabled until the settings password is accepted.
        assertFalse(lockup.isEnabled());

        password.setText("wrong");
        activity.findViewById(R.id.btnChangePassword).performClick();
        assertEquals("설정 패스워드가 틀립니다. 다시 확인해주세요",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(lockup.isEnabled());
        // A wrong password shows an alert, leaves the lock button disabled and clears the password
        // field.
        assertEquals("", password.getText().toString());

        password.setText("daou");
        activity.findViewById(R.id.btnChangePassword).performClick();
        assertTrue(lockup.isEnabled());

        // Locking writes LOCKING_STATUS=Y at once and disables editable settings such as the
        // terminal id field and the payments-tab switch.
        lockup.performClick();
        assertEquals("Y", ini("CONFIG", "LOCKING_STATUS"));
        assertFalse(activity.findViewById(R.id.txt_DevNum0).isEnabled());
        assertFalse(activity.findViewById(R.id.sw_opt_usetab).isEnabled());

        // A second activity built in the same test reads the file written above. The checked lock
        // button and the disabled fields show that the lock is kept across a restart.
        MainActivity restarted = start();
        assertTrue(((CompoundButton) restarted.findViewById(R.id.btnLockup)).isChecked());
        assertFalse(restarted.findViewById(R.id.txt_DevNum0).isEnabled());
        assertFalse(restarted.findViewById(R.id.btnUnfasten).isEnabled());
    }

    @Test
    public void switchesShowPaymentsTabAndMultiStorePanelAndAreKept() throws Exception {
        MainActivity activity = start();
        TabHost tabhost = activity.findViewById(R.id.tabhost);
        CompoundButton useTab = activity.findViewById(R.id.sw_opt_usetab);
        CompoundButton multiStore = activity.findViewById(R.id.swOptMultiStore);

        // Each click toggles the switch. This first click shows the fourth tab and relabels the
        // switch, and the second click below hides the tab again.
        useTab.performClick();
        assertEquals(View.VISIBLE, tabhost.getTabWidget().getChildTabViewAt(3).getVisibility());
        assertEquals("사용", useTab.getText().toString());
        multiStore.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llmultistorereg).getVisibility());
        // The switch values are read from the file after a tab change, which is what writes them.
        switchTab(activity, 1);
        assertEquals("Y", ini("CONFIG", "IS_HIDDEN_TRANSACTION"));
        assertEquals("Y", ini("CONFIG", "MULTI_REGIST"));

        useTab.performClick();
        assertEquals(View.GONE, tabhost.getTabWidget().getChildTabViewAt(3).getVisibility());
        assertEquals("숨김", useTab.getText().toString());
        multiStore.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.llmultistorereg).getVisibility());
        // Moves to tab 2 because tab 1 is already current, and setCurrentTab on the current tab
        // would not trigger a write.
        switchTab(activity, 2);
        assertEquals("N", ini("CONFIG", "IS_HIDDEN_TRANSACTION"));
        assertEquals("N", ini("CONFIG", "MULTI_REGIST"));
        // The write also adds a CommInfo section. Only the presence of ANDROID_ID is checked,
        // since its value depends on the device.
        assertNotNull(new Ini(iniFile).get("CommInfo", "ANDROID_ID"));
    }
}
