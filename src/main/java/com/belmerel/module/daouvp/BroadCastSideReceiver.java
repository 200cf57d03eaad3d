/*
 * Reacts to a broadcast carrying a CREDIT_SEND_MSG extra shorter than 200 characters: it brings up
 * DialogService, starts a 15-second timer that stops that service when it runs out, and calls the
 * native method through a MainActivity it constructs itself. onReceive stores the Context that the
 * timer's onFinish later uses, so the timer must only be started after that assignment.
 */
package com.belmerel.module.daouvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

public class BroadCastSideReceiver extends BroadcastReceiver {

    Context context;
    MainActivity mainActivity;

    public BroadCastSideReceiver()
    {
        mainActivity = new MainActivity();
    }

    /**
     * Counts 15 s in 1 s ticks; only the finish matters, stopping DialogService.
     */
    public CountDownTimer cntDownTimer = new CountDownTimer(15000, 1000){
        @Override
        public void onTick(long millisUntilFinished){}

        @Override
        public void onFinish(){
            Log.i("super","BROAD_TIME-OUT");
            cntDownTimer.cancel();
            context.stopService(new Intent(context, DialogService.class));
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept for the timer's onFinish, which runs later without a Context argument.
        this.context = context;

        String msg = intent.getStringExtra("CREDIT_SEND_MSG");
        if (msg != null && msg.length() < 200) {
            Log.i("super", "recv len : "+ msg.length());
            checkPermission(context);
            cntDownTimer.start();
            mainActivity.stringFromJNI();
        }
    }

    /**
     * From API 24, without overlay permission the settings screen opens instead and DialogService
     * is not started on this broadcast.
     */
    void checkPermission (Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!Settings.canDrawOverlays(context)) {
                context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName())));
            } else {
                context.startService(new Intent(context, DialogService.class));
            }
        }
        else {
            context.startService(new Intent(context, DialogService.class));
        }
    }
}
