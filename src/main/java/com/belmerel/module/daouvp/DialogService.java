/*
 * Shows one popup as a system overlay window, chosen by the shared MainActivity.dialog_type, and
 * reports the user's answer through the shared MainActivity.dialog_status. onStartCommand picks an
 * init method, which inflates a layout into mWindowLayout, wires its buttons and fills
 * windowParams; only after that is the view added to the WindowManager. The remaining types only
 * retext and restart PopupActivity's static views and timer, with no overlay. A 30 s countdown
 * writes the timeout status and stops the service unless a button cancels it first, and onDestroy
 * removes any overlay still showing. Confirmed digits go to MainActivity.SaveTempBuffer, and a
 * confirmed signature goes to the bitmap converter.
 */
package com.belmerel.module.daouvp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

/**
 * A started-only service; each start rebuilds the popup and replaces mWindowLayout and
 * windowParams.
 */
public class DialogService extends Service {

    /**
     * Set by the sign pad's OK handler, which is the only place that reads it.
     */
    DrawSign mSignView;
    /**
     * Fetched on each start and shared with PopupManager.shared; the button handlers remove the
     * overlay through it.
     */
    WindowManager mWindowManger = null;
    /**
     * Root view of the current popup; each init method replaces it, and onDestroy removes it only
     * while it is shown.
     */
    View mWindowLayout = null;
    ImageView mImageWindowLayout = null;

    /**
     * Static, so the last entry outlives the service instance; written only by the numpad OK
     * handler.
     */
    static String strPassword = "";
    LinearLayout mSignpad;
    /**
     * The numpad's display is the only buffer for the typed digits, and OK reads them back from
     * it.
     */
    TextView tvNumPadDsp = null;
    /**
     * Built by the init method for the current type and passed to addView in onStartCommand.
     */
    WindowManager.LayoutParams windowParams;

    /**
     * Built with the service as its context; the sign pad's OK handler feeds it the scaled
     * signature.
     */
    BmpUtil.BitmapConvertor bmpConv = new BmpUtil.BitmapConvertor(this);
    /**
     * Read once, when the timer below is constructed, so later changes only alter the logged count
     * and not the timeout.
     */
    int CloseTime = 30000;
    /**
     * One 30 000 ms countdown with 1 000 ms ticks, shared by all popup types; every start cancels
     * and restarts it, and the button handlers cancel it.
     */
    public  CountDownTimer cntDownTimer = new CountDownTimer(CloseTime,1000) {
        public void onTick(long millisUntilFinished) {
            // Only feeds the log; for example, after three ticks CloseTime reads 27000.
            CloseTime -= 1000;
            Log.i("DaouVP.Wharf", "CDT_onTick : "+CloseTime);
        }
        public void onFinish() {
            Log.i("DaouVP.Wharf", "CDT_TIME-FINISH");
            cntDownTimer.cancel();
            // time-out result
            MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_TIMEOUT;
            // Stopping the service runs onDestroy, which removes the overlay if it is still shown.
            getBaseContext().stopService(new Intent(getBaseContext(), DialogService.class));

        }
    };

    /**
     * Each call rebuilds the popup from the current dialog_type, so callers must set dialog_type
     * and dialog_msg before starting the service.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DaouVP.Wharf", " !_onStartCommand");

        // On Android 8+ a min-importance channel is created and the service goes foreground with
        // notification id 13 before any UI is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.noti_channel_id);
            String CHANNEL_NAME = getString(R.string.app_name) + "!";

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);

            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .build();

            startForeground(13, notification);

        }

        final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mWindowManger = (WindowManager) getSystemService(WINDOW_SERVICE);
        PopupManager.shared.setWindowManager(mWindowManger);

        // Each overlay case leaves mWindowLayout and windowParams ready for addView below; the
        // PopupActivity cases set neither.
        switch(MainActivity.dialog_type)
        {
            case MainActivity.DLGMSG_BASEBOX_BALL: // message with OK and close buttons
                initMessage_all(inflater);
                break;

            case MainActivity.DLGMSG_BASEBOX_BCONFIRM: // message with a single button
                initMessage_ok(inflater);
                break;

            case MainActivity.DLGMSG_BASEBOX_BNON: // plain message
                initMessage_plain(inflater);
                break;

            case MainActivity.DLGMSG_BASEBOX_BCANCEL: // image popup with a cancel label
                Log.i("DaouVP.Wharf", "DLGMSG_BASEBOX_BCANCEL");
                initMessage_image(inflater);
                break;

            case MainActivity.DLGMSG_INPUT_PW: // number pad
                // PopupActivity's own timer, when it exists, is cancelled and started again so it
                // gets a fresh full period along with this service's timer.
                if (PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                initPassword(inflater);
                break;

            case MainActivity.DLGMSG_INPUT_SIGN: // sign pad
                if (PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                initSignPad(inflater);
                break;

            case MainActivity.DLGMSG_BASEBOX_INTENT:
                // This case and the two after it write straight into PopupActivity's static
                // TextView, so that view must exist; the null check covers only the timer.
                PopupActivity.tvTextPopup.setTextSize(32);
                PopupActivity.tvTextPopup.setText("IC삽입 실패(Fall-Back)\r\nMS카드를 읽혀 주세요");
                if (PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;

            case MainActivity.DLGMSG_BASEBOX_INTENT_SIGN:
                PopupActivity.tvTextPopup.setText("패드에 서명해주세요!");
                if (PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;

            case MainActivity.DLGMSG_BASEBOX_INTENT_SIGN_PIN:
                PopupActivity.tvTextPopup.setText("사용자정보를 패드에 \r\n입력해주세요!");
                if (PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;


            default:
                break;
        }

        // Below API 23, or without the overlay permission, the popup is built but never added, so
        // only the timer runs and ends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                // types 4-6 only update the popup activity and have no overlay
                if (MainActivity.dialog_type != MainActivity.DLGMSG_BASEBOX_INTENT
                    && MainActivity.dialog_type != MainActivity.DLGMSG_BASEBOX_INTENT_SIGN
                    && MainActivity.dialog_type != MainActivity.DLGMSG_BASEBOX_INTENT_SIGN_PIN)
                {
                    mWindowManger.addView(mWindowLayout, windowParams);
                    Log.i("DaouVP.Wharf", "Dialog_ADDVIEW()");
                }
            }
        }

        // Each start gives the dialog the timer's full 30 s.
        cntDownTimer.cancel();
        cntDownTimer.start();

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Builds the 600 x 500 numpad; the digit, clear and delete keys share one listener keyed on
     * view id, while OK and cancel have their own handlers.
     */
    void initPassword(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_input, null);

        tvNumPadDsp = mWindowLayout.findViewById(R.id.tvNumPadDisplay);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                String strNumPadDsp;
                switch(view.getId()){
                    case R.id.btnNumPad0:
                        tvNumPadDsp.append("0");
                        break;
                    case R.id.btnNumPad1:
                        tvNumPadDsp.append("1");
                        break;
                    case R.id.btnNumPad2:
                        tvNumPadDsp.append("2");
                        break;
                    case R.id.btnNumPad3:
                        tvNumPadDsp.append("3");
                        break;
                    case R.id.btnNumPad4:
                        tvNumPadDsp.append("4");
                        break;
                    case R.id.btnNumPad5:
                        tvNumPadDsp.append("5");
                        break;
                    case R.id.btnNumPad6:
                        tvNumPadDsp.append("6");
                        break;
                    case R.id.btnNumPad7:
                        tvNumPadDsp.append("7");
                        break;
                    case R.id.btnNumPad8:
                        tvNumPadDsp.append("8");
                        break;
                    case R.id.btnNumPad9:
                        tvNumPadDsp.append("9");
                        break;

                    case R.id.btnNumPadClear:
                        tvNumPadDsp.setText("");
                        break;

                    // Drops the last character, so "123" becomes "12"; on an empty display nothing
                    // changes, which keeps substring from getting an end index of -1.
                    case R.id.btnNumPadDel:
                        strNumPadDsp=tvNumPadDsp.getText().toString();
                        if(!strNumPadDsp.equals("")) {
                            tvNumPadDsp.setText(strNumPadDsp.substring(0, strNumPadDsp.length() - 1));
                        }
                        break;
                }
            }
        };

        //*** Numberic_Button_Event ***//
        mWindowLayout.findViewById(R.id.btnNumPad0).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad1).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad2).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad3).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad4).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad5).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad6).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad7).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad8).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPad9).setOnClickListener(listener);

        //*** Control_Button_Event ***//
        mWindowLayout.findViewById(R.id.btnNumPadDel).setOnClickListener(listener);
        mWindowLayout.findViewById(R.id.btnNumPadClear).setOnClickListener(listener);

        // *** Return_Button_Event ***
        mWindowLayout.findViewById(R.id.btnNumPadOK).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Written before the length check, so an empty OK still sets strPassword to "" but
                // leaves the popup, the timer and the status untouched.
                strPassword=tvNumPadDsp.getText().toString();

                if(strPassword.length() > 0) {
                    cntDownTimer.cancel();
                    // The timer was just cancelled, so the service stays up after the overlay goes
                    // until it is stopped from elsewhere.
                    mWindowManger.removeView(mWindowLayout);
                    MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCONFIRM;
                    Log.i("DaouVP.Wharf", "strPassword___:"+strPassword.length());
                    // The digits are passed on as UTF-8 bytes, one byte per digit, so "1234" gives
                    // 4 bytes.
                    MainActivity.SaveTempBuffer(strPassword.getBytes(StandardCharsets.UTF_8));
                }
            }
        });

        mWindowLayout.findViewById(R.id.btnNumPadCacel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel clears the display, so nothing typed is kept, and it reports
                // DLGMSG_RETURN_BCANCEL without saving a buffer.
                tvNumPadDsp.setText(null);
                cntDownTimer.cancel();
                mWindowManger.removeView(mWindowLayout);
                cntDownTimer.cancel();
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
            }
        });

        // TYPE_APPLICATION_OVERLAY is the overlay type Android 8+ accepts from apps, and older
        // releases use TYPE_SYSTEM_ALERT; every init method repeats this choice.
        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        // A fixed size in pixels, not scaled by screen density.
        windowParams.width = 600;
        windowParams.height = 500;
    }



    /**
     * A message with no buttons, so it closes only on timeout or when the service is stopped.
     */
    public void initMessage_plain(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_message_plain, null);
        ((TextView)mWindowLayout.findViewById(R.id.textView_msg0)).setText(MainActivity.dialog_msg);

        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        windowParams.width = 700;
        // 700 px wide, with the height following the text.
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    /**
     * An image popup whose text label also serves as its cancel button.
     */
    public void initMessage_image(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_message_image, null);
        ImageView iv = mWindowLayout.findViewById(R.id.imageView_Popup);
        iv.setBackgroundResource(R.color.TRANSPARENT);
        iv.setImageResource(R.drawable.popup_bg);

        ((TextView)mWindowLayout.findViewById(R.id.tvImgPopup_msg)).setText(MainActivity.dialog_msg);
        mWindowLayout.findViewById(R.id.tvImgPopupBtn_msg).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Log.i("DaouVP.Wharf", "SIGNPAD_CANCEL_BTN_0");
                // Fetches the window manager again before the overlay is removed through it.
                mWindowManger = (WindowManager) getSystemService(WINDOW_SERVICE);
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
                cntDownTimer.cancel();
                // Unlike the other popups' buttons, this one also stops the service.
                getBaseContext().stopService(new Intent(getBaseContext(), DialogService.class));
                mWindowManger.removeView(mWindowLayout);
                return;
            }
        });

        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        // Sized by the image and text content in both directions.
        windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    /**
     * A layout with one close button that reports DLGMSG_RETURN_BCANCEL.
     */
    public void initMessage_cancel(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_message_cancel, null);
        ((TextView)mWindowLayout.findViewById(R.id.textView_msg1)).setText(MainActivity.dialog_msg);

        mWindowLayout.findViewById(R.id.btn_CloseBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
                cntDownTimer.cancel();
                mWindowManger.removeView(mWindowLayout);
            }
        });

        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    /**
     * Uses the same close-button id as the cancel variant, but this button reports
     * DLGMSG_RETURN_BCONFIRM.
     */
    public void initMessage_ok(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_message_ok, null);
        ((TextView)mWindowLayout.findViewById(R.id.textView_msg1)).setText(MainActivity.dialog_msg);

        mWindowLayout.findViewById(R.id.btn_CloseBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCONFIRM;
                Log.i("DaouVP.Wharf", "SIGNPAD_CANCEL_BTN_1");
                cntDownTimer.cancel();
                mWindowManger.removeView(mWindowLayout);
                return;
            }
        });

        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

    }

    /**
     * Close reports DLGMSG_RETURN_BCANCEL and OK reports DLGMSG_RETURN_BCONFIRM; both cancel the
     * timer and remove the overlay, and the service keeps running.
     */
    public void initMessage_all(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_message_both, null);
        ((TextView)mWindowLayout.findViewById(R.id.textView_msg2)).setText(MainActivity.dialog_msg);

        mWindowLayout.findViewById(R.id.btn_CloseBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
                cntDownTimer.cancel();
                mWindowManger.removeView(mWindowLayout);
                return;
            }
        });

        mWindowLayout.findViewById(R.id.btn_okBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCONFIRM;
                cntDownTimer.cancel();
                mWindowManger.removeView(mWindowLayout);
                return;
            }
        });

        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    /**
     * A new DrawSign is added to the signpad layout, and OK turns its bitmap into the saved
     * signature.
     */
    void initSignPad(final LayoutInflater inflater)
    {
        mWindowLayout = inflater.inflate(R.layout.dialog_sign, null);
        mSignpad = mWindowLayout.findViewById(R.id.signpad);
        // Added after the layout's existing children, which is why the OK handler looks it up by
        // index.
        mSignpad.addView(new DrawSign(getBaseContext()));

        TextView notice = mWindowLayout.findViewById(R.id.txt_signpad);
        notice.setTextColor(Color.BLACK);
        notice.setText(MainActivity.dialog_msg);

        mWindowLayout.findViewById(R.id.btn_CloseBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Close only reports cancel and stops the timer; removing the overlay is left to
                // onDestroy.
                cntDownTimer.cancel();
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
            }
        });

        mWindowLayout.findViewById(R.id.btn_okBtn).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // The DrawSign must sit at index 1 of the pad; any other view there makes this
                // cast throw.
                mSignView = (DrawSign)mSignpad.getChildAt(1);
                // Scales the whole pad bitmap, frame included, to 128 x 64 with filtering; for
                // example, a 700 x 350 pad shrinks by about 5.47 in each direction.
                Bitmap sign = Bitmap.createScaledBitmap(mSignView.getBitmap(), 128, 64, true);
                // Hands the scaled image to the converter under the name "svk_sign".
                bmpConv.convertBitmap(sign, "svk_sign") ;
                cntDownTimer.cancel();
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCONFIRM;
            }
        });

        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        windowParams.gravity = Gravity.CENTER;
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Removes the overlay only while it is shown, because removing a view that is not attached
     * throws; then it drops the window manager reference.
     */
    public void onDestroy() {
        super.onDestroy();
        Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY__1");
        if (mWindowLayout != null) {
            Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY__2");
            if(mWindowLayout.isShown()) {
                Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY__3");
                mWindowManger.removeView(mWindowLayout);
                mWindowLayout = null;
            }
            mWindowManger = null;
        }
    }
}
