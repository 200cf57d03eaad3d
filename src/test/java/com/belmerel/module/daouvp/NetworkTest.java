/*
 * Checks how MainActivity and ChkNetService turn broadcasts and network callbacks into
 * MainActivity's static status flags and the colour of the network indicator. The broadcast helper
 * sends an intent through a context and then idles the main looper, so the registered receivers
 * have run before any assertion. resetFlags restores the three static flags after each test,
 * because they belong to the class rather than to any one activity and later tests read them.
 */
package com.belmerel.module.daouvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    @After
    public void resetFlags() {
        MainActivity.bNetwork_status = false;
        MainActivity.READER_CONNECT_STATUS = true;
        MainActivity.SCR_STAT = 1;
    }

    private static void broadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action));
        // Robolectric delivers broadcasts through the main looper, so without idling the receivers
        // would not yet have run when the test checks the flags.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int backgroundColor(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void connectivityBroadcastRecoloursNetStatusFromTheActiveNetwork() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View netStatus = activity.findViewById(R.id.tvNetStatus);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Set to true first, so the case with no network has to clear the flag for the assertion
        // to pass.
        MainActivity.bNetwork_status = true;
        // With no active network the flag drops to false and the indicator turns dark gray.
        // Connected Wi-Fi info below turns them back to true and blue.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(activity, ConnectivityManager.CONNECTIVITY_ACTION);
        assertFalse(MainActivity.bNetwork_status);
        assertEquals(activity.getColor(R.color.DARKGRAY), backgroundColor(netStatus));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(activity, ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(MainActivity.bNetwork_status);
        assertEquals(activity.getColor(R.color.BLUE_DAOU), backgroundColor(netStatus));
    }

    @Test
    public void restartedActivityStaysRegisteredOncePerAction() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing, stopping and restarting runs the registration part of the lifecycle again.
        // Exactly five registrations bound to NetRcver afterwards show that the restart added no
        // duplicates.
        main.pause().stop().restart().start().resume();
        MainActivity activity = main.get();

        assertEquals(5, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(registered -> registered.broadcastReceiver == activity.NetRcver).count());
    }

    @Test
    public void usbAndScreenBroadcastsSetReaderAndScreenFlags() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A USB detach clears READER_CONNECT_STATUS and an attach sets it again.
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertFalse(MainActivity.READER_CONNECT_STATUS);
        broadcast(activity, UsbManager.ACTION_USB_DEVICE_ATTACHED);
        assertTrue(MainActivity.READER_CONNECT_STATUS);

        // Screen off sets SCR_STAT to 0 and screen on sets it back to 1, the value that resetFlags
        // restores.
        broadcast(activity, Intent.ACTION_SCREEN_OFF);
        assertEquals(0, MainActivity.SCR_STAT);
        broadcast(activity, Intent.ACTION_SCREEN_ON);
        assertEquals(1, MainActivity.SCR_STAT);
    }

    @Test
    public void chkNetServiceCallbackFollowsNetworkAvailability() {
        // startCommand passes flags 0 and start id 1. By this point the service has registered
        // exactly one network callback.
        ServiceController<ChkNetService> service = Robolectric.buildService(ChkNetService.class).create().startCommand(0, 1);
        ConnectivityManager cm = (ConnectivityManager) service.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);

        MainActivity.bNetwork_status = false;
        // The callback is invoked directly, with no real network change: onAvailable sets the
        // shared flag and onLost clears it.
        callback.onAvailable(network);
        assertTrue(MainActivity.bNetwork_status);
        callback.onLost(network);
        assertFalse(MainActivity.bNetwork_status);

        // Destroying the service unregisters its callback, leaving none registered.
        service.destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
