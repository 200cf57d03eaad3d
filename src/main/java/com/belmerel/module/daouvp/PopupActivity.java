/*
 * Shows a transaction popup that another app starts with a "challenge" string extra; it forwards
 * that string to MainActivity.CommandTransActionForIntent and later hands a result back to the
 * caller through setResult. Replies arrive through the static NativeRecvMsgForPopup, which stores
 * the decoded text in strPrtTransResult_total and posts a code from 0 to 4 to mHandler. The
 * handler then finishes with the result, restarts the countdown, or adds a signature or
 * confirm/cancel overlay window. Buttons, back, pause and timeout each write an outcome code into
 * MainActivity.dialog_status, which NativeCheckDaillogEnd_Act reads and resets. The handler, timer
 * and text views are static, so they point at the most recently created popup.
 */
package com.belmerel.module.daouvp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public  class PopupActivity extends AppCompatActivity {

    /**
     * Reply text decoded by NativeRecvMsgForPopup, or set by the timer when the reader
     * disconnects; handler codes 0 and 3 return it to the caller as the "result" extra.
     */
    static String strPrtTransResult_total;
    FrameLayout FramePopup;
    ImageView imgPopupView;
    public static TextView tvTextPopup;
    public static TextView tvTextPopup_samsungpay;
    public static TextView tvTextPopupTimer;
    /**
     * Holds milliseconds while the timer is being built, then the remaining whole seconds during
     * ticks.
     */
    int CloseTime;
    NetworkReceiver NetRcver;
    /**
     * Static so the static NativeRecvMsgForPopup can post to it; it stays null until onCreate
     * runs, and every post checks for that.
     */
    public static Handler mHandler;
    UsbManager static_UsbManager;
    public static CountDownTimer cntDownTimer;
    TextView tvImgPopupBtn;

    // 전자서명
    WindowManager mWindowManger = null;
    /**
     * Layout parameters for overlay windows; initSignPad and initMessage_all replace them before
     * the handler adds a view.
     */
    WindowManager.LayoutParams windowParams;
    /**
     * The current overlay view, or null when none has been inflated; each removal path checks
     * isShown before calling removeView.
     */
    View mWindowLayout = null;
    DrawSign mSignView;
    LinearLayout mSignpad;
    BmpUtil.BitmapConvertor bmpConv = new BmpUtil.BitmapConvertor(PopupActivity.this);

    /**
     * Builds the countdown but does not start it; the handler's fallback case and the challenge
     * branches in onCreate start it.
     */
    public void CNTDownTimer(){

        //카운트다운 시간 세팅
        if(MainActivity.txt_ReaderTime  != null)
            CloseTime = Integer.parseInt(MainActivity.txt_ReaderTime.getText().toString()) * 1000;
        else
            CloseTime = 30000;

        //카운트다운 타이머 생성
        cntDownTimer = new CountDownTimer(CloseTime, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The cast applies before the division, so remaining milliseconds become seconds
                // rounded up; 14200 ms gives 14 + 1 = 15.
                CloseTime = (int)millisUntilFinished / 1000+1;

                if (!MainActivity.READER_CONNECT_STATUS) {      // 연결이 끊김.
                    // Setting the flag back to true means a disconnect sends its result once, not
                    // on every tick.
                    MainActivity.READER_CONNECT_STATUS = true;
                    strPrtTransResult_total = "K997  거래 종료(리더기 연결 확인!)";
                    // Code 3 returns this text to the calling app and closes the popup.
                    PopupActivity.mHandler.sendEmptyMessage(3); // pos로 데이터 전달
                }

                Log.d("DaouVP.Wharf","CDT_TIME-OUT_POPUP_onTick:"+CloseTime);
                // The label update is posted to the UI thread because it touches a view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvTextPopupTimer.setText("남은시간:"+CloseTime+"초");

                    }
                });
            }

            @Override
            public void onFinish() {

                Log.d("DaouVP.Wharf","CDT_TIME-OUT_POPUP_onFinish");
                cntDownTimer.cancel();

                // A timeout only records its status; the popup itself stays open, and the status
                // is later read by NativeCheckDaillogEnd_Act.
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_TIMEOUT;

                //서명 창 있으면 제거
                if (mWindowLayout != null) {
                    Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY1");
                    // The view is removed only while it is shown; if it exists but is not shown,
                    // the reference is kept and only the window manager is cleared.
                    if (mWindowLayout.isShown()) {
                        Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY2");
                        mWindowManger.removeView(mWindowLayout);
                        mWindowLayout = null;
                    }
                    mWindowManger = null;
                }
            }
        };
    }

    @Override
    protected void onUserLeaveHint() { // HOME 누를때 호출
        Log.d("DaouVP.Wharf", "POPUP1_onUserLeaveHint");
        super.onUserLeaveHint();
    }

    // 다른 화면 가렸을 경우 호출
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("DaouVP.Wharf", "POPUP1_onPause");
        // Any pause records a cancel, overwriting whatever status an earlier step set.
        MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;   //취소

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("DaouVP.Wharf", "POPUP1_onBackPressed");
        MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;   //취소
    }

    //화면 종료 호출
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("DaouVP.Wharf", "POPUP1_onDestroy");
        // The receiver exists only when the app-running branch of onCreate registered it, hence
        // the null check; a single unregister drops both of its filters.
        if(NetRcver != null)    unregisterReceiver(NetRcver);   //USB 감지 리시버 해제
        // A closed popup's timer must not turn its outcome into a timeout later.
        cntDownTimer.cancel();

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Overlay window type depends on the API level, because TYPE_APPLICATION_OVERLAY exists
        // only from Android O.
        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        windowParams.gravity = Gravity.CENTER;// 윈도우 위치 잡기
        // Fixed 700-pixel width, with the height following the content.
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Immersive flags are added to the current ones and applied after setContentView.
        int	FullScreencode = getWindow().getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        boolean App_status = true;
        // When CountService.asyncTask3 is null, the plain dialog layout is shown, no USB receiver
        // is registered and the challenge is not forwarded.
        if (CountService.asyncTask3 == null) {
            Log.d("DaouVP.Wharf", "[App_NOT_Running]");
            setContentView(R.layout.dialog_popup);
            App_status = false;
        }else{
            Log.d("DaouVP.Wharf", "[App_is_Running]");
            setContentView(R.layout.activity_popup);

            static_UsbManager = (UsbManager)getSystemService(Context.USB_SERVICE);
            NetRcver = new NetworkReceiver();
            IntentFilter filterAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            registerReceiver(NetRcver, filterAttached);  //USB 연결 감지

            filterAttached = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(NetRcver, filterAttached);  //USB 해제 감지

        }

        getWindow().getDecorView().setSystemUiVisibility(FullScreencode);//full screen



        // Later code calls these views without null checks, so both layouts are expected to define
        // these ids.
        FramePopup = findViewById(R.id.imageFrameAct);
        imgPopupView = findViewById(R.id.imageView_PopupAct);
        tvImgPopupBtn = findViewById(R.id.tvImgPopupBtnAct);
        tvTextPopup = findViewById(R.id.tvImgPopup_msgAct);
        tvTextPopup_samsungpay = findViewById(R.id.tvImgPopup_msgAct1);
        tvTextPopupTimer = findViewById(R.id.tvImgPopup_timer);

        // The timer must exist before the handler or the challenge branches below use it.
        CNTDownTimer();

        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so posts from other threads run their UI work there.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("DaouVP.Wharf","HANDLER::"+msg.what);
                // Code 0 means a normal reply: the text is returned to the caller and the popup
                // closes.
                if(msg.what==0){        //드라이버를 통해 들어오는 경우
                    Log.d("DaouVP.Wharf","VP -> POS :"+strPrtTransResult_total);
                    Intent intent = new Intent();           // Intent 생성
                    intent.putExtra("result",strPrtTransResult_total); // 결과 저장
                    setResult(RESULT_OK,intent);            // 결과를 저장하고 호출한 Activity로 전달(OK)
                    finish();
                    cntDownTimer.cancel();
                }else if(msg.what==1){  // 폴백일 경우
                    // Code 1 restarts the countdown from its full initial length, because the
                    // timer's duration was fixed when it was built.
                    tvTextPopup.setText("IC삽입 실패(Fall-Back)\r\nMS카드를 읽혀 주세요");
                    cntDownTimer.cancel();
                    cntDownTimer.start();   //카운트다운 재설정
                }
                else if(msg.what==2){   // 서명패드 생성(Popup Message)

                    // Code 2 shows the signature pad; it is added only on API M or later with
                    // overlay permission, so otherwise it is inflated but never shown.
                    final LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    mWindowManger = (WindowManager) getSystemService(WINDOW_SERVICE);
                    PopupManager.shared.setWindowManager(mWindowManger);
                    initSignPad(inflate);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(MainActivity.mContext)) {
                            mWindowManger.addView(mWindowLayout, windowParams);
                        }
                    }
                }
                else if(msg.what==3){        //드라이버를 통해 들어오는 경우(타임 아웃,취소,오류)

                    Log.d("DaouVP.Wharf","3VP -> POS :"+strPrtTransResult_total);
                    Intent intent = new Intent();           // Intent 생성
                    intent.putExtra("result",strPrtTransResult_total); // 결과 저장
                    setResult(RESULT_OK,intent);            // 결과를 저장하고 호출한 Activity로 전달(OK)
                    // Code 3 closes with the stored text and also removes any overlay that is
                    // still shown.
                    cntDownTimer.cancel();
                    finish();
                    if (mWindowLayout != null) {
                        Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY__0");
                        if (mWindowLayout.isShown()) {
                            Log.i("DaouVP.Wharf", "DIALOG_SERVICE_onDESTROY__1");
                            mWindowManger.removeView(mWindowLayout);
                            mWindowLayout = null;
                        }
                        mWindowManger = null;
                    }
                }
                else if(msg.what==4){   // 선택 화면

                    // Code 4 shows the confirm/cancel message under the same permission checks as
                    // code 2.
                    final LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                    mWindowManger = (WindowManager) getSystemService(WINDOW_SERVICE);
                    PopupManager.shared.setWindowManager(mWindowManger);
                    initMessage_all(inflate);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(MainActivity.mContext)) {
                            mWindowManger.addView(mWindowLayout, windowParams);
                        }
                    }
                }
            }
        };


        //VP dll 에서 전달받는 문자열, 드라이버를 통하지 않는 경우
        Bundle extras = getIntent().getExtras();
        // With no extras, the popup keeps its layout defaults and the timer never starts.
        if(extras != null){
            //읽어들인 데이터 메세지 모니터에 뿌려주기
            String tmpStrResult = extras.getString("challenge");

            // Branches on the challenge prefix; a string shorter than 6 characters, or shorter
            // than 104 for the two branches that check index 103, throws
            // StringIndexOutOfBoundsException.
            if(App_status) {
                //********* 화면 보일시간 설정 *******************//
                if (tmpStrResult.substring(0, 6).equals("02009E")) {
                    // These prefixes show a waiting message with the countdown running.
                    cntDownTimer.start();
                    Log.d("DaouVP.Wharf","OFFPG");
                    tvTextPopup.setText("    거래 요청 중입니다.");
                }
                //이전국가, 이전VP
                else if (tmpStrResult.substring(0, 4).equals("C020")) {
                    cntDownTimer.start();
                    Log.d("DaouVP.Wharf","이전거래조회");
                    tvTextPopup.setText("   거래 요청 중입니다.");
                }
                //VP홈화면
                else if (tmpStrResult.substring(0, 6).equals("020090")) {
                    // finish() does not return, so this challenge is still logged and forwarded
                    // below.
                    finish();
                }
                // IC Card 일경우 서명 + 거래고유번호
                else if(tmpStrResult.substring(0, 6).equals("020040") && tmpStrResult.substring(103,104).equals("2")) {
                    // These two prefixes, with '2' at index 103, hide the popup's own views and
                    // leave the screen clear for the signature overlay.
                    cntDownTimer.start();

                    imgPopupView.setVisibility(View.GONE);
                    tvTextPopup.setVisibility(View.GONE);
                    tvTextPopupTimer.setVisibility(View.GONE);
                    tvImgPopupBtn.setVisibility(View.GONE);
            }
                // Triple_Tap
                else if(tmpStrResult.substring(0, 6).equals("042040") && tmpStrResult.substring(103,104).equals("2")) {
                    cntDownTimer.start();

                    imgPopupView.setVisibility(View.GONE);
                    tvTextPopup.setVisibility(View.GONE);
                    tvTextPopupTimer.setVisibility(View.GONE);
                    tvImgPopupBtn.setVisibility(View.GONE);
                }
                else {
                    // Any other challenge asks for a card and starts the countdown.
                    cntDownTimer.start();
                    tvTextPopup.setText("IC 카드를 넣어주세요!");
                    tvTextPopupTimer.setText("남은시간:");
                }

                Log.d("DaouVP.Wharf", "RecvData[" + tmpStrResult.length() + "] = '" + tmpStrResult + "'");
                // The string is sent as bytes in the platform default charset.
                MainActivity.CommandTransActionForIntent(tmpStrResult.getBytes());
            }
            else{
                // When the app is not running, only a notice is shown; nothing is forwarded and no
                // timer starts.
                tvTextPopup.setText("다우VP 앱을 확인해주세요");
            }
        }

         // The cancel button only stops the timer and records the status; the popup closes later
         // through a handler message.
         tvImgPopupBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d("DaouVP.Wharf","[Click Cancel Button]");
            cntDownTimer.cancel();
            MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;   //취소

        }
    });
}
    //수신 메시지 로그 출력
    public static void NativePopupStart(int tmpClientId, int tmpDataLen, byte[] tmpData) {

        // Decodes the data with the default charset for logging only.
        Log.d("DaouVP.Wharf","tmpStrResult(UTF-8):" + new String(tmpData));
    }

    /**
     * Copies up to maxByteCount bytes from offset without splitting a two-byte character, because
     * any byte of 0x80 or more is counted with the next byte. Example: bytes 0x41 0xB0 0xA1 with
     * max 2: 0x41 brings the count to 1, then 0xB0 would bring it to 3 (more than 2), so the loop
     * stops and returns just 0x41. Null, empty, a negative offset or a non-positive count give an
     * empty array.
     */
    private static byte[] parseByteArrayRange(byte[] byteData, int offset, int maxByteCount) {
        // byteData: 원본
        // offset: 자르는 시작 위치
        // maxByteCount: 자를 거리
        if (byteData == null || byteData.length == 0) return new byte[0];
        if (offset < 0) return new byte[0];
        if (maxByteCount <= 0) return new byte[0];

        int readByteCount = 0;
        int byteIndex = offset;

        while( true ) {
            if (readByteCount >= maxByteCount || byteIndex >= byteData.length) break;

            // 한글 첫 바이트 갯수 파악을 위한 변수
            int bitByte = byteData[byteIndex] & 0xff;
            int byteSkip = 1;
            if (bitByte >= 0x80) {
                byteSkip = 2;
            }
            readByteCount += byteSkip;
            if (readByteCount > maxByteCount) {
                break;
            }
            byteIndex += byteSkip;
        }
        return Arrays.copyOfRange(byteData, offset, byteIndex);
    }

    //다이얼로그 상태를 반환하고 초기화
    public static int NativeCheckDaillogEnd_Act(int tmpClientId){
        // Read-and-reset: each status is reported once, and further calls return DLGMSG_RETURN_NON
        // until something writes a new one.
        int system_status = MainActivity.dialog_status;
        MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_NON;

        return system_status;
    }


    public static void NativeRecvMsgForPopup(byte[] RecvData)
    {
        try {
            // Decoded with the default charset only to pick the branch; the stored copy is decoded
            // separately below.
            final String strRecv = new String(RecvData);
            Log.d("DaouVP.Wharf","NativeRecvMsgForPopup:" + strRecv);
            // A leading K, A or 0 selects UTF-8 for the stored result, and other replies use
            // EUC-KR; an empty array throws at charAt(0), which is not caught here.
            if (strRecv.charAt(0) == 'K' || strRecv.charAt(0) == 'A' ||strRecv.charAt(0) == '0' || strRecv.substring(0, 3) == "0072" || strRecv.substring(0, 3) == "0051"){
                try {
                    strPrtTransResult_total = new String(RecvData, "UTF-8" );
                    Log.d("DaouVP.Wharf","strPrtTransResult_total(UTF-8):" + strPrtTransResult_total);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            else {
                // An unsupported charset raises an exception that the outer catch logs.
                strPrtTransResult_total = new String(RecvData, "EUC-KR");
                Log.d("DaouVP.Wharf","strPrtTransResult_total(EUC-KR):" + strPrtTransResult_total);

            }

            // Prefixes are tested in order, and the first match picks the handler code; if
            // mHandler is null the code is dropped, but strPrtTransResult_total is already
            // updated.
            if(strRecv.substring(0, 3).equals("ERR")) {
                if(mHandler != null) {
                    Log.d("DaouVP.Wharf","sendEmptyMessage:FALL-BACK");
                    mHandler.sendEmptyMessage(1); //FALL-BACK
                }
            }
            // Electronic signature
            else if(strRecv.substring(0, 3).equals("SIG")) {

                if(mHandler != null) {
                    Log.d("DaouVP.Wharf","sendEmptyMessage:서명창");
                    // Removes the three-letter tag and the last character, e.g. "SIGhello!"
                    // becomes "hello", which initSignPad shows.
                    MainActivity.dialog_msg = strRecv.substring(3, (strRecv.length() - 1));
                    mHandler.sendEmptyMessage(2); //서명창

                }

            }
            else if(strRecv.substring(0, 3).equals("CAN")) {

                if(mHandler != null) {
                    Log.d("DaouVP.Wharf","sendEmptyMessage:CANCEL & TIME_OUT");
                    mHandler.sendEmptyMessage(3); // pos로 데이터 전달하기 위해 3번 호출
                }

            }
            else if(strRecv.substring(0, 4).equals("K990")) {

                // This prefix, like CAN, closes the popup through code 3.
                if (mHandler != null) {
                    Log.d("DaouVP.Wharf","0sendEmptyMessage:CANCEL & TIME_OUT");
                    mHandler.sendEmptyMessage(3); // pos로 데이터 전달하기 위해 3번 호출
                }

            }
            // 선택 화면 처리
            else if(strRecv.substring(0, 3).equals("SEL")) {

                if (mHandler != null) {
                    Log.d("DaouVP.Wharf","1sendEmptyMessage:SELECT");
                    // The same tag and last-character trimming as SIG; initMessage_all shows the
                    // text.
                    MainActivity.dialog_msg = strRecv.substring(3, (strRecv.length() - 1));
                    mHandler.sendEmptyMessage(4); //선택 화면 출력
                }

            }
            else{
                if(mHandler != null) {
                    Log.d("DaouVP.Wharf","sendEmptyMessage:정상");
                    // Any other reply counts as final and closes the popup through code 0.
                    mHandler.sendEmptyMessage(0);
                }
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    //전자서명
    void initSignPad(final LayoutInflater inflateview) {
        // Builds the signature overlay but does not attach it; handler code 2 adds it with
        // windowParams.
        Log.d("DaouVP.Wharf","initSignPad");
        // Hides the popup's cancel button while the signature pad is in use.
        tvImgPopupBtn.setVisibility(View.INVISIBLE);
            //full screen
            final int FullScreencode = getWindow().getDecorView().getSystemUiVisibility() |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(FullScreencode);


            mWindowLayout = inflateview.inflate(R.layout.dialog_sign, null);
            mSignpad = mWindowLayout.findViewById(R.id.signpad);
            // The drawing view is appended after the layout's existing children, and the OK
            // handler reads child index 1, so it finds this view only if signpad holds exactly one
            // child before it.
            mSignpad.addView(new DrawSign(getBaseContext()));
            mWindowLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            TextView s = mWindowLayout.findViewById(R.id.txt_signpad);
            s.setTextColor(Color.BLACK);
            // dialog_msg is set by NativeRecvMsgForPopup before code 2 is posted.
            s.setText(MainActivity.dialog_msg);
            // 닫기 Btn
            Button closeBtn = mWindowLayout.findViewById(R.id.btn_CloseBtn);
            // Close records a cancel and removes the overlay but leaves the popup itself open.
            closeBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    cntDownTimer.cancel();
                    MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;   //취소
                    if (mWindowLayout != null) {
                        if (mWindowLayout.isShown()) {
                            mWindowManger.removeView(mWindowLayout);
                            mWindowLayout = null;
                        }
                        mWindowManger = null;
                    }


                }
            });
            // Sign save Btn
            Button okBtn = mWindowLayout.findViewById(R.id.btn_okBtn);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSignView = (DrawSign) mSignpad.getChildAt(1);
                    Bitmap bitmap = mSignView.getBitmap();
                    // Scales the signature to 128x64 whatever its aspect ratio, then hands it to
                    // bmpConv under the name "svk_sign" before recording a confirm.
                    Bitmap scaleImg = Bitmap.createScaledBitmap(bitmap, 128, 64, true);
                    bmpConv.convertBitmap(scaleImg, "svk_sign");
                    cntDownTimer.cancel();
                    MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCONFIRM;   //완료
                    if (mWindowLayout != null) {
                        if (mWindowLayout.isShown()) {
                            mWindowManger.removeView(mWindowLayout);
                            mWindowLayout = null;
                        }
                        mWindowManger = null;
                    }
                }
            });

        // These parameters set no flags, unlike the ones built in onCreate, so the signature
        // window uses the default flags.
        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.gravity = Gravity.CENTER;// 윈도우 위치 잡기
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }


    //확인/닫기 메시지 창 (가운데 정렬)
    void initMessage_all(final LayoutInflater inflateview) {

        // Builds the confirm/cancel overlay; the caller attaches it, and both buttons cancel the
        // timer and record their status before removing it.
        mWindowLayout = inflateview.inflate(R.layout.dialog_message_both, null);
        TextView txtDemo = mWindowLayout.findViewById(R.id.textView_msg2);
        txtDemo.setText(MainActivity.dialog_msg);
        Button closeBtn2 = mWindowLayout.findViewById(R.id.btn_CloseBtn);
        closeBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCANCEL;   //취소
                cntDownTimer.cancel();
                // Removes the window but keeps the mWindowLayout reference; the later removal
                // paths check isShown first.
                mWindowManger.removeView(mWindowLayout);
            }
        });

        Button okBtn2 = mWindowLayout.findViewById(R.id.btn_okBtn);
        okBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.dialog_status = MainActivity.DLGMSG_RETURN_BCONFIRM;   //완료
                cntDownTimer.cancel();
                mWindowManger.removeView(mWindowLayout);

            }
        });

        // Unlike the signature window, this one also shows over the lock screen and lays out
        // across the full screen.
        windowParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            windowParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        windowParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION | WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        windowParams.gravity = Gravity.CENTER;// 윈도우 위치 잡기
        windowParams.width = 700;
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
}
