/*
 * Maps system broadcasts onto MainActivity's static status fields: USB detach and attach set
 * READER_CONNECT_STATUS to false or true, a connectivity change recomputes bNetwork_status and
 * recolours the status view, and screen on or off sets SCR_STAT to 1 or 0. Any other action is
 * only logged.
 */
package com.belmerel.module.daouvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Keeps MainActivity's reader, network and screen flags up to date from system broadcasts.
 */
public class NetworkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.i("DaouVP.Wharf", "NetworkReceiver:" + action);

        if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            MainActivity.READER_CONNECT_STATUS = false;
        else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            MainActivity.READER_CONNECT_STATUS = true;
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
            // getActiveNetworkInfo gives null when no network is active, so the null check makes
            // that case count as offline.
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            MainActivity.bNetwork_status = info != null && info.isConnected();
            // tv_NetStatus is a static view that may not exist yet; the flag is still updated even
            // when the recolouring is skipped.
            if (MainActivity.tv_NetStatus != null)
                MainActivity.tv_NetStatus.setBackgroundResource(MainActivity.bNetwork_status ? R.color.BLUE_DAOU : R.color.DARKGRAY);
        }
        else if (Intent.ACTION_SCREEN_ON.equals(action))
            MainActivity.SCR_STAT = 1;
        else if (Intent.ACTION_SCREEN_OFF.equals(action))
            MainActivity.SCR_STAT = 0;
    }
}
