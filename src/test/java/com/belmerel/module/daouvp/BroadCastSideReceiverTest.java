/*
 * Calls BroadCastSideReceiver.onReceive directly with a CREDIT_SEND_MSG extra of a chosen length.
 * It checks what the application starts: the overlay permission screen when overlays are refused,
 * DialogService for 15 seconds when they are allowed, and nothing at 200 characters or more.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Another app's broadcast with extra CREDIT_SEND_MSG. */
@RunWith(RobolectricTestRunner.class)
public class BroadCastSideReceiverTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Each test begins with overlay drawing refused; the service test grants it itself.
        ShadowSettings.setCanDrawOverlays(false);
    }

    private void receive(int length) {
        // With length 199 the pattern is "%0199d", so 0 is zero-padded to a string exactly length
        // characters long; length must be at least 1.
        String msg = String.format("%0" + length + "d", 0);
        new BroadCastSideReceiver().onReceive(application, new Intent().putExtra("CREDIT_SEND_MSG", msg));
    }

    @Test
    public void shortMessageWithoutOverlayPermissionOpensTheOverlaySettings() {
        receive(199);

        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        // The settings screen is opened for this app's own package through a "package:" data URI.
        assertEquals("package:" + application.getPackageName(), started.getDataString());
    }

    @Test
    public void shortMessageWithOverlayPermissionRunsDialogServiceFor15Seconds() {
        ShadowSettings.setCanDrawOverlays(true);
        receive(10);
        assertEquals(DialogService.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());

        // After 14 seconds of main-looper time the service is still running and the 15th second
        // stops it, so the stop is posted 15 seconds after the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertNull(shadowOf(application).getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(DialogService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void messageOf200CharactersOrMoreStartsNothing() {
        // 200 is the first length that starts nothing; 199 in the first test still acts.
        receive(200);

        assertNull(shadowOf(application).getNextStartedActivity());
        assertNull(shadowOf(application).getNextStartedService());
    }
}
