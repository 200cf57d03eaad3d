/*
 * Runs a full-screen popup activity that shows a message, can close itself on a countdown, and
 * reports its outcome through MainActivity's static dialog_status and dialog_type fields. onCreate
 * builds the timer and a handler, then reads the Popmessage, Poptype and Poptimer extras. It
 * applies the type-specific behavior through DialogType, then either closes at once or shows the
 * message, starts the timer and passes the message bytes to MainActivity.CommandPopDialog. The
 * static handler, timer and text views let code outside the activity drive it while an instance is
 * live, and each onCreate replaces them.
 */
package com.belmerel.module.daouvp;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class PopupDialog extends AppCompatActivity {
    /**
     * Static so other code can post to the live popup; each onCreate replaces it, so it points at
     * the newest instance's handler.
     */
    public static Handler mHandler = null;
    public static CountDownTimer cntDownTimer = null;

    TextView tvImgPopupBtn;
    /**
     * Static and reassigned in onCreate, so outside code can change the text shown by the current
     * popup.
     */
    public static TextView tvTextPopup;
    public static TextView tvTextPopupTimer;

    /**
     * Result text handed back as the "result" extra when the handler gets message 0; it must be
     * set before that message is posted.
     */
    static String strPrtTransResult_total;

    int CloseTime;
    WindowManager.LayoutParams windowParams;

    /**
     * Builds, but does not start, the auto-close timer lasting MainActivity.dialog_timer
     * milliseconds with one tick per second; it must run before anything touches cntDownTimer,
     * including onDestroy.
     */
    public void CntDownTimer(){
        cntDownTimer = new CountDownTimer(MainActivity.dialog_timer,1000){
            public void onTick(long millisUntilFinished){
                // The cast binds before the division, so 4999 ms left gives 4999 / 1000 = 4 whole
                // seconds.
                CloseTime = (int) millisUntilFinished / 1000;
                Log.d("DaouVP.Wharf", "POPUPDLG_onTick:"+CloseTime);
            }
            public void onFinish(){
                Log.d("DaouVP.Wharf", "POPUPDLG_onFinish");
                cntDownTimer.cancel();
                // Expiry records a timeout before closing, while pause and back record a cancel.
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_TIMEOUT;
                finish();
            }
        };
    }

    @Override
    protected void onUserLeaveHint(){
        Log.d("DaouVP.Wharf", "POPUPDLG_onUserLeaveHint");
        super.onUserLeaveHint();
    }
    @Override
    protected void onPause(){
        super.onPause();
        Log.d("DaouVP.Wharf", "POPUPDLG_onPause");
        MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
    }
    @Override
    public void onBackPressed(){
        // The default back handling finishes the activity, and the status is set after that.
        super.onBackPressed();
        Log.d("DaouVP.Wharf", "POPUPDLG_onBackPressed");
        MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.d("DaouVP.Wharf", "POPUPDLG_onDestroy");
        // A closed popup's timer must not turn its outcome into a timeout later.
        cntDownTimer.cancel();
    }
    @Override
    protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);

        setContentView(R.layout.dialog_popup);
        // Adds flags to the current visibility rather than replacing it, hiding the status and
        // navigation bars in sticky immersive mode so a swipe shows them only briefly.
        int options = getWindow().getDecorView().getSystemUiVisibility();
        options |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        options |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        options |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(options);

        tvImgPopupBtn = findViewById(R.id.tvImgPopupBtnAct);
        tvTextPopup = findViewById(R.id.tvImgPopup_msgAct);
        tvTextPopupTimer = findViewById(R.id.tvImgPopup_timer);

        CntDownTimer();

        mHandler = new Handler(){
            public void handleMessage(Message message){
                Log.d("DaouVP.Wharf", "PopupDlgHandler:: "+message.what);
                switch(message.what)
                {
                    // Sets the RESULT_OK reply and closes; setResult must come before finish for
                    // the caller to receive it, and the timer is cancelled so it cannot later mark
                    // a timeout.
                    case 0:
                        Log.d("DaouVP.Wharf", "1VP -> POS :"+strPrtTransResult_total);
                        Intent intent = new Intent();
                        intent.putExtra("result", strPrtTransResult_total);
                        setResult(RESULT_OK, intent);

                        finish();
                        cntDownTimer.cancel();
                        break;
                    default:
                        break;
                }
            }
        };

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String Popupmessage = extras.getString("Popmessage");
            int Poptype = extras.getInt("Poptype");
            int Poptimer = extras.getInt("Poptimer");

            Log.d("DaouVP.Wharf", "GetPopType   :"+Poptype);
            Log.d("DaouVP.Wharf", "CntDownTimer :"+Poptimer);

            // Runs before the timer check, so a DLGMSG_CLOSE type finishes the activity even
            // though the code below may still set the message.
            DialogType(Poptype);
            // A Poptimer of 999 closes the popup at once, skipping the message and
            // CommandPopDialog; any other value is only logged, since the timer length comes from
            // MainActivity.dialog_timer.
            if(Poptimer == 999){
                cntDownTimer.cancel();
                finish();
            }else{
                // For the intent type, PopupActivity's timer is stopped again after DialogType
                // restarted it, so it ends up stopped.
                if(Poptype == MainActivity.DLGMSG_BASEBOX_INTENT){
                    if( PopupActivity.cntDownTimer != null){
                        PopupActivity.cntDownTimer.cancel();
                    }
                }
                // Only a non-empty message starts the timer and sets the text, overriding any
                // prompt DialogType set; an empty one leaves the popup open with no auto-close,
                // yet is still sent to CommandPopDialog.
                if(!Popupmessage.equals("")) {
                    Log.d("DaouVP.Wharf", "Popmessage:" + Popupmessage);
                    cntDownTimer.start();
                    tvTextPopup.setText(Popupmessage);
                }
                Log.d("DaouVP.Wharf", "MainActivity.CommandPopDialog");
                // getBytes uses the platform default charset.
                MainActivity.CommandPopDialog(Popupmessage.getBytes());
            }
        }

        // The button only finishes; the outcome then comes from onPause, which records a cancel.
        tvImgPopupBtn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Log.d("DaouVP.Wharf", "finish();");
                finish();
            }
        });
    }

    void DialogType(int type){
        // Stores the type in MainActivity before switching on it, so other code can read the
        // current type.
        MainActivity.dialog_type = type;
        switch(MainActivity.dialog_type){
            // types 1, 2 and 3 fall through to the sign-input handling
            case MainActivity.DLGMSG_BASEBOX_BCONFIRM :
                Log.d("DaouVP.Wharf", "DLGMSG_BASEBOX_BCONFIRM");
            case MainActivity.DLGMSG_BASEBOX_BCANCEL :
                Log.d("DaouVP.Wharf", "DLGMSG_BASEBOX_BCANCEL");
            case MainActivity.DLGMSG_BASEBOX_BALL :
                Log.d("DaouVP.Wharf", "DLGMSG_BASEBOX_BALL");
            case MainActivity.DLGMSG_INPUT_SIGN :
                Log.d("DaouVP.Wharf", "DLGMSG_INPUT_SIGN");
                // Cancel then start restarts PopupActivity's countdown from its full length;
                // skipped when that timer was never created.
                if(PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;
            case MainActivity.DLGMSG_BASEBOX_BNON :
                Log.d("DaouVP.Wharf", "DLGMSG_BASEBOX_BNON");
                // Only this case and DLGMSG_CLOSE make the close button visible; otherwise its
                // visibility is whatever the layout sets.
                tvImgPopupBtn.setVisibility(View.VISIBLE);
                break;
            case MainActivity.DLGMSG_CLOSE :
                Log.d("DaouVP.Wharf", "DLGMSG_CLOSE");
                tvImgPopupBtn.setVisibility(View.VISIBLE);
                finish();
                break;
            case MainActivity.DLGMSG_BASEBOX_INTENT_SIGN :
                // The sign cases set a fixed prompt, which onCreate replaces when the extra
                // message is non-empty.
                tvTextPopup.setText("패드에 서명해주세요!");
                if(PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;
            case MainActivity.DLGMSG_BASEBOX_INTENT_SIGN_PIN :
                tvTextPopup.setText("사용자정보를 패드에 \r\n입력해주세요!");
                if(PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;
            case MainActivity.DLGMSG_BASEBOX_INTENT :
                Log.d("DaouVP.Wharf", "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                if(PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;
            case MainActivity.DLGMSG_INPUT_PW :
                if(PopupActivity.cntDownTimer != null) {
                    PopupActivity.cntDownTimer.cancel();
                    PopupActivity.cntDownTimer.start();
                }
                break;
            default :
                break;
        }

    }
}
