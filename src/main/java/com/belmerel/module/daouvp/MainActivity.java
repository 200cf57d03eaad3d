/*
 * Runs the main screen of a card payment module. It keeps its settings in an INI file on external
 * storage, shows status lights and transaction results, and passes transaction requests to native
 * code through the JNI methods declared here. onCreate finds the views, starts background
 * services, reads the INI file into the setup tabs and wires the listeners; setting changes go
 * back to the file through InIFileWrite followed by InIFileRead. The static Native* methods take
 * byte arrays and reach the UI through static view and context fields, which each onCreate points
 * at its own instance, and most of them post their view changes to the UI thread. Dialog requests
 * are kept in the static dialog_* fields, and onResume shows an app lock screen until a lock
 * result clears bPasswordLocking.
 */
package com.belmerel.module.daouvp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.e.payrolib.PayroEntry;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.ini4j.Ini;
import org.ini4j.Wini;

public class MainActivity extends AppCompatActivity
{

    String strAndroidID;
    /**
     * Holds lines read by ReadTextFile, starting at index iBuf_Cnt.
     */
    String[] buf = new String[MAX_DATA_LEN];
    /**
     * Next free slot in buf. It is static, so its value lasts for the process, while buf belongs
     * to each instance. ReadTextFile advances it by one per line read, and the review button
     * resets it to 0 after showing the lines, so the next read fills buf from index 0 again.
     */
    static int iBuf_Cnt = 0;
    /**
     * Sent back as the "result" extra of this activity's RESULT_OK result whenever mHandler
     * handles message 0 or 1; it starts as an empty string.
     */
    static String strSendReplyMsgToPOS = "";
    /**
     * Last text decoded by the matching NativePrtTransResult* method. The posted Runnable reads
     * the static field when it runs, not when it is posted, so if two calls arrive before the
     * first Runnable runs, both posts show the later text.
     */
    static String strPrtTransResult;
    static String strPrtTransResult_total;
    static String strPrtTransResult_apprvno;
    static String strPrtTransResult_msg;
    /**
     * Request code for the overlay permission settings page opened by checkPermission;
     * onActivityResult starts DialogService under this code once the permission is given.
     */
    public static final int ENABLE_OVERLAY_DRAW = 5469;
    /**
     * Version texts decoded as UTF-8 by NativeCtrlReadVersion and read by the Runnables it posts
     * to the version labels.
     */
    static String strMsg_SW;
    static String strMsg_HW;

    static Boolean bStatusTvSecurity = false;


    /**
     * Used once in onCreate, where it formats now, the creation time, as eight digits (year,
     * month, day) into txt_OrgDate.
     */
    Date date;
    SimpleDateFormat CurDateFormat;


    /**
     * Set to the activity in onCreate. The static callbacks start activities and services and show
     * toasts through it, so they need an onCreate to have run first, and they use whichever
     * instance ran onCreate last.
     */
    static Context mContext;

    /**
     * Status kinds that NativeCtrlStatusBar understands, each tied to one status light view; the
     * switch there ignores any other number.
     */
    static final int CONDITION_TYPE_LAUNCH = 0;
    static final int CONDITION_TYPE_NETWORK = 1;
    static final int CONDITION_TYPE_INTEGRITY = 2;
    static final int CONDITION_TYPE_INIFILE = 3;
    static final int CONDITION_TYPE_SECCURITY = 4;

    /**
     * Only GOOD turns a light blue; every other value, not only FAIL, turns it dark gray.
     */
    static final int CONDITION_VALUE_GOOD = 0;
    static final int CONDITION_VALUE_FAIL = 1;

    /**
     * Stays true until an app lock result with RESULT_OK under request code 1, 3 or 4 clears it.
     * While it is true, onResume opens the lock screen each time AppLock reports that a code is
     * set. It is an instance field, so a newly created activity asks again.
     */
    private boolean bPasswordLocking = true;

    /**
     * Values of dialog_status. The native dialog start calls reset it to DLGMSG_RETURN_NON before
     * a dialog opens, and NativeCheckDaillogEnd resets it after each read.
     */
    static final int DLGMSG_RETURN_NON = 0;
    static final int DLGMSG_RETURN_BCONFIRM = 1;
    static final int DLGMSG_RETURN_BCANCEL = 2;
    static final int DLGMSG_RETURN_TIMEOUT = 3;
    static final int DLGMSG_CLOSE = 7;

    static final int DLGMSG_BASEBOX_BNON = 0;
    static final int DLGMSG_BASEBOX_BCONFIRM = 1;
    static final int DLGMSG_BASEBOX_BCANCEL = 2;
    static final int DLGMSG_BASEBOX_BALL = 3;
    static final int DLGMSG_BASEBOX_INTENT = 4;
    static final int DLGMSG_BASEBOX_INTENT_SIGN = 5;
    static final int DLGMSG_BASEBOX_INTENT_SIGN_PIN = 6;
    static final int DLGMSG_INPUT_PW = 2000;
    static final int DLGMSG_INPUT_SIGN = 1000;

    /**
     * Number of lines buf can hold across all ReadTextFile calls until iBuf_Cnt is reset.
     */
    static final int MAX_DATA_LEN = 8192;

    /**
     * These paths are built once per instance, when it is constructed, from the external storage
     * root.
     */
    String filepath_hash = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DaouVP/DaouVP_HashResult.txt";
    String filpath_log = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DaouVP/log.txt";
    String filepath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DaouVP/DaouVP_Config.ini";
    Ini ini;

    File iniFile = new File(filepath);
    /**
     * Creation time of the instance in milliseconds. Because onCreate formats this value and not
     * the current clock, the date shown does not roll over while the activity stays alive.
     */
    long now = System.currentTimeMillis();
    AsyncTask_ServerSocketRcv asyncTask2;

    /**
     * Main message area. It is static so the static callbacks can append to it, and its text is
     * saved and restored under KEY_DATA across configuration changes.
     */
    static TextView tv_msgbox;

    /**
     * When onResume finds 2 here, it sets the value back to 1 and closes every activity of the
     * task.
     */
    static int RCONN_STAT = 1;
    /**
     * Stays 0 until the first onPause or onDestroy sets it to 1. onCreate starts CountService only
     * while it is 0, and a static keeps its value for the life of the process, so activities
     * created after any pause do not start the service again.
     */
    static int SERVCE_MODE = 0;
    /**
     * When this is 1, onCreate sets up the screen, then finishes the new activity and sets this
     * back to 0.
     */
    static int LAUNCH_MODE = 0;
    static int SCR_STAT = 1;
    /**
     * One payroEntry and one DevDrv serve the whole process; onCreate passes each the current
     * context before they are used.
     */
    static final PayroEntry payroEntry = new PayroEntry();
    static DeviceDriver DevDrv = new DeviceDriver();

    /**
     * Read when onCreate colors the network light, by the start button, and by
     * NativeCheckInternet, which returns it as is.
     */
    static boolean bNetwork_status;
    /**
     * A good integrity status in NativeCtrlStatusBar sets this to true, and a failing status does
     * not clear it; the review button shows hash file lines only while it is true.
     */
    static boolean bIntergrity_status;
    static boolean READER_CONNECT_STATUS = true;

    /**
     * Holds the setup password under the key "password". onCreate writes a default only when the
     * key is missing, so a stored value survives restarts.
     */
    static SharedPreferences sharedPref = null;
    /**
     * dialog_status, dialog_type, dialog_timer and dialog_msg hold the current dialog request. The
     * service Intent in NativeInputDialogStart carries no extras, so these statics are the only
     * place that request is kept.
     */
    static int dialog_status;
    static int dialog_type;
    static int dialog_timer;
    static String dialog_msg;
    /**
     * Created in onCreate with the no-argument Handler constructor, which binds it to the main
     * thread's Looper, so its messages are handled on the UI thread; NativePrtTransResult_ApprvNum
     * sends message 0.
     */
    static Handler mHandler;

    /**
     * Only logs whether the app folder exists and never creates it; HashFileWrite, InIFileWrite
     * and makeLogFile create it when needed. The field initializers, storage paths included, have
     * already run at this point.
     */
    public MainActivity()
    {
        ExistPathDir(new File(Environment.getExternalStorageDirectory(), "DaouVP"));
    }

    /**
     * Keeps the message area text across a configuration change; onRestoreInstanceState puts it
     * back under the same key.
     */
    @Override
    protected void onSaveInstanceState( final Bundle outState )
    {
        Log.i("DaouVP.Wharf","onSAVE SCREEN");
        outState.putString( KEY_DATA, tv_msgbox.getText().toString() );
        super.onSaveInstanceState( outState );

    }

    /**
     * Runs after onCreate has pointed tv_msgbox at the new view, so the restored text lands on the
     * current screen.
     */
    @Override
    protected void onRestoreInstanceState( final Bundle savedInstanceState )
    {
        Log.i("DaouVP.Wharf","onLOAD SCREEN");
        tv_msgbox.setText( savedInstanceState.getString(KEY_DATA ) );
        super.onRestoreInstanceState( savedInstanceState );
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("DaouVP.Wharf","onResume()");
        Log.i("DaouVP.Wharf","RCONN_STAT:" + RCONN_STAT);
        if(RCONN_STAT==2)
        {
            RCONN_STAT = 1;
            // finishAffinity closes this activity and those below it in the task. The method does
            // not return here, so the lock check below still runs.
            finishAffinity();
        }
        // While no lock result has cleared bPasswordLocking, a set app lock code is asked for
        // first (AppPassWordActivity type 4), and onActivityResult handles request code 4.
        if(bPasswordLocking && new AppLock(this).isPassLockSet())
        {
            Intent intent = new Intent(this, AppPassWordActivity.class);
            intent.putExtra("type", 4);
            startActivityForResult(intent, 4);
        }
    }
    @Override
    protected void onStart()
    {
        Log.i("DaouVP.Wharf","onStart()");
        // Both branches leave rbLockup and rbUnfasten disabled, because DisOptStatus disables them
        // too. A correct entry in btnChangePassword's handler, or a later AbleOptStatus call,
        // enables them again.
        if(rbLockup.isChecked())
            DisOptStatus();
        else
        {
            AbleOptStatus();
            rbLockup.setEnabled( false );
            rbUnfasten.setEnabled( false );
        }
        // The receiver stays registered while stopped; its earlier registrations are dropped
        // first, so each broadcast is handled once.
        if(NetRcver != null)
            unregisterReceiver(NetRcver);
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        registerReceiver(NetRcver, filter);

        IntentFilter filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(NetRcver, filter1);

        IntentFilter filter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(NetRcver, filter2);

        IntentFilter filter3 = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(NetRcver, filter3);

        IntentFilter filter4 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(NetRcver, filter4);
        super.onStart();
    }

    /**
     * Back is consumed: a toast asks the user to close the app with the Home button, and the
     * default finish never runs.
     */
    @Override
    public void onBackPressed()
    {
        Toast.makeText( mContext, "홈 버튼으로 닫아주세요" , Toast.LENGTH_LONG ).show();
    }

    public native String stringFromJNI();
    public static native String CommandTransActionForIntent(byte[] TransData);
    /**
     * Takes the 144-character request built by the card accept and cancel buttons; those callers
     * ignore the returned String.
     */
    public static native String CommandTransAction(byte[] TransData);
    public static native void SaveTempBuffer(byte[] TransData);
    public native boolean TransationProc();
    /**
     * Only checks and logs whether the path exists; it never creates anything.
     */
    private void ExistPathDir(File path)
    {
        boolean result = path.exists();
        Log.d("DaouVP.Wharf",path.getAbsolutePath()+ " ExistPathDir():" + result);
    }
    /**
     * Logs whether the file exists and then deletes it. The delete call is evaluated inside the
     * second log statement, so removing that log line would also stop the file from being deleted.
     */
    private void RemovePathfile(File path)
    {
        Log.d("DaouVP.Wharf",path.getAbsolutePath() + "  FILE_EXIST():" + path.exists());
        Log.d("DaouVP.Wharf",path.getAbsolutePath() + "  FILE_DELETE_SUCUESS():" + path.delete());
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        Log.d("DaouVP.Wharf","onRestart()");
    }
    final static String KEY_DATA = "KEY_DATA";
    /**
     * The static view fields are set in onCreate and replaced by each new instance; the static
     * callbacks post to whichever views they hold at call time.
     */
    static TextView swverTextView;
    static TextView hwverTextView;
    static TextView appverTextView;
    Button btn_Start;
    Button btn_Check_Intergrity;
    Button btn_Review_Intergrity;
    Button btn_Card_Accept;
    Button btn_Card_Cancel;
    Switch swOptMode;
    RadioButton rbNone;
    RadioButton rbSignpad;
    RadioButton rbVpad;
    RadioButton rbMultipad;
    RadioButton rbLockup;
    RadioButton rbUnfasten;
    /**
     * Static, unlike most setting fields here; its text is saved as READER_TIMEOUT and must be
     * non-empty for setup and saving to go ahead.
     */
    static EditText txt_ReaderTime;

    Switch swOptUseTab;
    Switch swOptDriver;
    Switch swOptMultipad;
    Switch swOptSignpad;
    Switch swOptWriteLog;
    Switch swOptAutoRun;
    Switch swOptMultiStore;

    /**
     * txt_DevNum, txt_ServPortNum, txt_ReaderNum, txt_SignPortNum and txt_StoreRegNum, together
     * with txt_ReaderTime, are the six fields that onCreate and the save button require to be
     * non-empty.
     */
    TextView txt_DevNum;
    TextView txt_ServPortNum;
    TextView txt_ReaderNum;
    TextView txt_SignPortNum;
    TextView txt_StoreRegNum;
    /**
     * Nine pairs of store registration number and terminal id, saved as MULTI_REGIST_NUMB_n and
     * MULTI_TERMINAL_ID_n in the MULTI_USER section. The rows are shown only while swOptMultiStore
     * is on.
     */
    EditText etStoreRegNum1;
    EditText etStoreRegNum2;
    EditText etStoreRegNum3;
    EditText etStoreRegNum4;
    EditText etStoreRegNum5;
    EditText etStoreRegNum6;
    EditText etStoreRegNum7;
    EditText etStoreRegNum8;
    EditText etStoreRegNum9;
    EditText etTIDNum1;
    EditText etTIDNum2;
    EditText etTIDNum3;
    EditText etTIDNum4;
    EditText etTIDNum5;
    EditText etTIDNum6;
    EditText etTIDNum7;
    EditText etTIDNum8;
    EditText etTIDNum9;

    /**
     * Test payment inputs copied field by field into the fixed-width card accept and cancel
     * requests.
     */
    TextView txt_Money;
    TextView txt_ServiceFee;
    TextView txt_TaxFree;
    TextView txt_Addon;

    TextView txt_InstallMent;
    TextView txt_OrgDate;
    TextView txt_Orgnum;
    /**
     * Result views filled by the NativePrtTransResult* callbacks through posted Runnables.
     */
    static TextView txt_BUFFER;
    static TextView txt_Result_VP_total;
    static TextView txt_Result_VP_apprvnum;
    static TextView txt_Result_VP_msg;
    Button bntSave_Setup;
    Button btnChangePassword;
    EditText etPassword;

    static UsbSerialPort port;
    /**
     * Status lights: blue means good, dark gray means failing or not yet reported.
     */
    static TextView tv_IniStatus;
    static TextView tv_StartVP;
    static TextView tv_NetStatus;
    static TextView tv_Intergrity;
    static TextView tv_Sercurity;
    LinearLayout llMultiStoreReg;

    /**
     * Set in onCreate from the USB system service.
     */
    static UsbManager static_UsbManager;
    UsbDevice device;
    /**
     * Registered in onCreate and again in onStart for USB attach and detach, connectivity change,
     * and screen on and off broadcasts, and unregistered in onDestroy.
     */
    NetworkReceiver NetRcver;
    Button btnSave_Storeinfo;
    /**
     * CountService Intent. onCreate starts the service while SERVCE_MODE is 0, and the save dialog
     * stops it before the restart.
     */
    Intent service;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super .onCreate(savedInstanceState);
        Log.d("DaouVP.Wharf","onCreate()");
        // Low profile, layout stable, fullscreen, hidden navigation and immersive sticky are ORed
        // onto the current flags, so the system bars stay hidden and reappear only briefly after a
        // swipe.
        int flag = getWindow().getDecorView().getSystemUiVisibility();
        flag = flag | View .SYSTEM_UI_FLAG_LOW_PROFILE;
        flag  = flag | View .SYSTEM_UI_FLAG_LAYOUT_STABLE;
        flag  = flag | View . SYSTEM_UI_FLAG_FULLSCREEN;
        flag  = flag | View . SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        flag  = flag | View .SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(flag);
        setContentView( R . layout .activity_main);

        // Must be set before any static callback runs, since they start activities and services
        // from it.
        mContext =this;

            Intent it_server= new Intent(getApplicationContext(), ChkNetService.class);
            it_server.setPackage("com.belmerel.module.daouvp.ChkNetService");

        // From Android 8.0 the service is started as a foreground service, which then has to call
        // startForeground itself within a few seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(it_server);
        else
            startService(it_server);


        Log.d("DaouVP.Wharf","file create >" + ":" + filepath);

        sharedPref = getSharedPreferences("Password", Context.MODE_PRIVATE);
        if (!sharedPref.contains("password"))
            sharedPref.edit().putString("password", "daou").apply();
        Log.d("DaouVP.Wharf","sharedPref:" + sharedPref.toString());

        tv_msgbox = findViewById(R.id.tv_vpstatus);
        tv_msgbox.setMovementMethod(ScrollingMovementMethod.getInstance());

        swverTextView = findViewById( R.id.tv_sw_ver );
        hwverTextView = findViewById( R.id.tv_hw_ver );
        appverTextView = findViewById( R.id.tv_ver_app );


        btn_Start = findViewById( R.id.btn_srv_start );
        btn_Check_Intergrity = findViewById( R.id.btn_srv_stop );
        btn_Review_Intergrity= findViewById( R.id.btn_srv_get );

        bntSave_Setup = findViewById( R.id.btn_save_setup );

        btn_Card_Accept = findViewById( R.id.btn_card_accept );
        btn_Card_Cancel = findViewById( R.id.btn_card_cancel );


        txt_DevNum = findViewById( R.id.txt_DevNum0 );
        txt_ServPortNum= findViewById( R.id.txt_ServerPortNum );
        txt_ReaderNum = findViewById( R.id.txt_ReaderPortNum );
        txt_SignPortNum = findViewById( R.id.txt_SignPortNum );
        txt_StoreRegNum = findViewById( R.id.txt_StoreRegNum );
        txt_ReaderTime = findViewById( R.id.tv_opt_readertime );
        rbLockup = findViewById( R.id.btnLockup );
        rbUnfasten = findViewById( R.id.btnUnfasten );
        btnChangePassword = findViewById( R.id.btnChangePassword );
        etPassword = findViewById( R.id.etPassword );


        swOptMode = findViewById( R.id.sw_opt_mode );
        swOptDriver = findViewById( R.id.sw_opt_driver );
        swOptMultipad = findViewById( R.id.sw_opt_multipad );
        swOptSignpad = findViewById( R.id.sw_opt_signpad );
        swOptUseTab = findViewById( R.id.sw_opt_usetab );
        swOptWriteLog = findViewById( R.id.sw_opt_writelog );
        swOptAutoRun = findViewById( R.id.sw_opt_autorun );
        swOptMultiStore = findViewById( R.id.swOptMultiStore );

        rbNone = findViewById( R.id.rb_nopad );
        rbSignpad = findViewById( R.id.rb_signpad );
        rbVpad = findViewById( R.id.rb_vpad );
        rbMultipad = findViewById( R.id.rb_muitipad );


        txt_Money = findViewById( R.id.txt_money );
        txt_ServiceFee = findViewById( R.id.txt_service_fee );
        txt_Addon = findViewById( R.id.txt_addon );
        txt_TaxFree = findViewById( R.id.txt_taxfree );
        txt_InstallMent = findViewById( R.id.txt_installment );

        txt_OrgDate = findViewById( R.id.txt_orgdate );
        txt_Orgnum = findViewById( R.id.txt_orgapprvnum );

        txt_BUFFER = findViewById( R.id.tv_buffer );
        txt_Result_VP_total = findViewById( R.id.txt_rep_vp_total );
        txt_Result_VP_apprvnum = findViewById( R.id.txt_rep_vp_apprvnum);
        txt_Result_VP_msg = findViewById( R.id.txt_rep_vp_msg );

        tv_IniStatus = findViewById( R.id.tvIniFile );
        tv_StartVP = findViewById( R.id.tvStartvp );
        tv_NetStatus = findViewById( R.id.tvNetStatus );
        tv_Intergrity = findViewById( R.id.tvIntegrity );
        tv_Sercurity  = findViewById( R.id.tvSecurity );

        etStoreRegNum1 = findViewById(R.id.etStoreRegNum1);
        etTIDNum1 = findViewById(R.id.etTIDNum1);
        etStoreRegNum2 = findViewById(R.id.etStoreRegNum2);
        etTIDNum2 = findViewById(R.id.etTIDNum2);
        etStoreRegNum3 = findViewById(R.id.etStoreRegNum3);
        etTIDNum3 = findViewById(R.id.etTIDNum3);
        etStoreRegNum4 = findViewById(R.id.etStoreRegNum4);
        etTIDNum4 = findViewById(R.id.etTIDNum4);
        etStoreRegNum5 = findViewById(R.id.etStoreRegNum5);
        etTIDNum5 = findViewById(R.id.etTIDNum5);
        etStoreRegNum6 = findViewById(R.id.etStoreRegNum6);
        etTIDNum6 = findViewById(R.id.etTIDNum6);
        etStoreRegNum7 = findViewById(R.id.etStoreRegNum7);
        etTIDNum7 = findViewById(R.id.etTIDNum7);
        etStoreRegNum8 = findViewById(R.id.etStoreRegNum8);
        etTIDNum8 = findViewById(R.id.etTIDNum8);
        etStoreRegNum9 = findViewById(R.id.etStoreRegNum9);
        etTIDNum9 = findViewById(R.id.etTIDNum9);

        llMultiStoreReg = findViewById( R.id.llmultistorereg );

        // Both message codes set the same reply. setResult only stores it; the caller receives it
        // when this activity finishes.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0) {
                    Intent it = new Intent();
                    it.putExtra("result", strSendReplyMsgToPOS);
                    setResult(RESULT_OK, it);
                }
                else if(msg.what==1)
                {
                    Intent it = new Intent();
                    it.putExtra("result", strSendReplyMsgToPOS);
                    setResult(RESULT_OK, it);
                }
            }
        };

        // init runs before the INI file is read, so its rbLockup test sees the radio state from
        // the layout, not from the file.
        init();
        // InIFileRead runs only inside this branch, so the six fields are tested with the text the
        // layout gives them. If any of them is empty, nothing below runs: no tabs, no listeners
        // and no receiver, only a toast.
        if(!txt_DevNum.getText().toString().isEmpty() &&
                !txt_ServPortNum.getText().toString().isEmpty() &&
                !txt_ReaderNum.getText().toString().isEmpty() &&
                !txt_SignPortNum.getText().toString().isEmpty() &&
                !txt_StoreRegNum.getText().toString().isEmpty() &&
                !txt_ReaderTime.getText().toString().isEmpty())
        {
            Log.d("DaouVP.Wharf","<MAKE HASH FILE>");
            // Makes sure the hash file exists, then logs the APK's SHA-256. The HASH_VALUE
            // preference is read with "false" as its default and only logged, never compared.
            HashFileWrite();
            Log.d("DaouVP.Wharf","HASH KEY > " + Check_APP_Intergrity());
            SharedPreferences prefs = getSharedPreferences("HashKey", Context.MODE_PRIVATE);
            String strHash = prefs.getString("HASH_VALUE","false");
            Log.d("DaouVP.Wharf","strHash > " + strHash);

            Log.i("DaouVP.Wharf"," payroEntry.PayroLib_ContextSync");
            payroEntry.PayroLib_ContextSync( mContext );
            DevDrv.ContextSync( mContext );

            Log.i("DaouVP.Wharf","onCHECK "+ ContextCompat.checkSelfPermission(
                    MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            // Asks for storage write access with request code 1001 when it is not granted; the INI
            // read below runs without waiting for the answer.
            if(ContextCompat.checkSelfPermission(
                    MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                Log.i("DaouVP.Wharf", "PERMISSION OK");
                ActivityCompat.requestPermissions(
                        MainActivity.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1001);
            }

            // Loads the saved settings into the views. On a first run with no file, it grays the
            // INI light and only appends a red notice.
            InIFileRead();
            // 현재 날짜 표시
            CurDateFormat = new SimpleDateFormat("yyyyMMdd");
            // Uses the creation time, so the original date field shows the day the activity was
            // created.
            date = new Date(now);
            txt_OrgDate.setText(CurDateFormat.format(date));

            final TabHost tabhost = findViewById(R.id.tabhost);

            tabhost.setup();

            // Four tabs: status, setup, store info, and a test payment tab at index 3 that starts
            // hidden and that swOptUseTab shows or hides.
            TabHost.TabSpec ts = tabhost.newTabSpec("status");
            ts.setIndicator("",getResources().getDrawable(R.drawable.outline_description_black_18dp));
            ts.setContent(R.id.tab2);
            tabhost.addTab(ts);

            final TabHost.TabSpec ts2 = tabhost.newTabSpec("setup");
            ts2.setIndicator("",getResources().getDrawable(R.drawable.outline_settings_applications_black_18dp));
            ts2.setContent(R.id.tab3);
            tabhost.addTab(ts2);

            TabHost.TabSpec ts3 = tabhost.newTabSpec("storeinfo");
            ts3.setIndicator("",getResources().getDrawable(R.drawable.baseline_device_unknown_black_18dp));
            ts3.setContent(R.id.tab4);
            tabhost.addTab(ts3);

            TabHost.TabSpec ts4 = tabhost.newTabSpec("payments");
            ts4.setIndicator("        단 독 결 제 \n\r      (테스트용)");
            ts4.setContent(R.id.tab1);
            tabhost.addTab(ts4);
            tabhost.getTabWidget().getChildTabViewAt(3).setVisibility( View.GONE);
            for(int i=0; i<tabhost.getTabWidget().getChildCount(); i++)
            {
                tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.BLUE_DAOU);
            }
            // The selected tab is gray and the rest are blue; the change listener repeats this
            // after each switch.
            tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundResource(R.color.GRAY);
            final InputMethodManager manager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            tabhost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
                @Override
                public void onTabChanged(String tabId) {
                    for(int i=0; i<tabhost.getTabWidget().getChildCount(); i++)
                    {
                        tabhost.getTabWidget().getChildAt(i).setBackgroundResource(R.color.BLUE_DAOU);
                    }
                    tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundResource(R.color.GRAY);
                    // ts2's tag is the same "setup" literal, so this test holds on every tab
                    // change, whichever tab was picked. Each switch therefore hides the keyboard
                    // and saves and reloads the settings.
                    if(ts2.getTag()=="setup")
                    {
                        manager.hideSoftInputFromWindow(tabhost.getCurrentTabView().getWindowToken(), 0);
                        Log.d("DaouVP.Wharf","CHANGE TAB CLICK");
                        InIFileWrite();
                        InIFileRead();

                    }
                }
            });

            tabhost.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });


            static_UsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);

            // The receiver is created and registered here for five broadcasts; onStart, which runs
            // next, drops these registrations and registers the receiver again.
            NetRcver = new NetworkReceiver();
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            registerReceiver(NetRcver, filter);

            IntentFilter filter1 = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            registerReceiver(NetRcver, filter1);

            IntentFilter filter2 = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(NetRcver, filter2);

            IntentFilter filter3 = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(NetRcver, filter3);

            IntentFilter filter4 = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(NetRcver, filter4);

            // The network light starts from whatever bNetwork_status already holds; the integrity,
            // security and start lights stay gray until a status call changes them.
            if (bNetwork_status)
                tv_NetStatus.setBackgroundResource(R.color.BLUE_DAOU);
            else
                tv_NetStatus.setBackgroundResource(R.color.DARKGRAY);

            tv_Intergrity.setBackgroundResource(R.color.DARKGRAY);
            tv_Sercurity.setBackgroundResource(R.color.DARKGRAY);
            tv_StartVP.setBackgroundResource(R.color.DARKGRAY);

            // The "A" prefix is kept in the value that every InIFileWrite stores under
            // CommInfo/ANDROID_ID.
            strAndroidID = "A" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            Log.d("DaouVP.Wharf","Set_AndroidID:" + strAndroidID);

            // Android 6.0 added the draw-over-other-apps permission; without it the user is sent
            // to its settings page with request code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (!Settings.canDrawOverlays(this))
                {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 1);
                }
            }

            if (LAUNCH_MODE == 1)
            {
                Log.d("DaouVP.Wharf","APP FINISH()");
                LAUNCH_MODE = 0;
                finish();
            }

            service = new Intent(getApplicationContext(), CountService.class);
            service.setPackage("com.belmerel.module.daouvp.CountService");

            if(SERVCE_MODE==0)
            {
                Log.d("DaouVP.Wharf","start_CountService");
                startService(service);
            }
            // Shows or hides the test payment tab at once. The INI file records the switch as
            // IS_HIDDEN_TRANSACTION only on the next write, and loading the file sets the switch
            // but not the tab, so after a load the tab changes only through this click.
            swOptUseTab.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptUseTab.isChecked()) {
                        swOptUseTab.setText("사용");
                        tabhost.getTabWidget().getChildTabViewAt(3).setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        swOptUseTab.setText("숨김");
                        tabhost.getTabWidget().getChildTabViewAt(3).setVisibility( View.GONE);

                    }
                }
            });

            // This switch handler and the similar ones below only relabel their switch; the value
            // reaches the INI file on the next InIFileWrite.
            swOptAutoRun.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptAutoRun.isChecked()) {
                        swOptAutoRun.setText("사용");

                    }
                    else
                    {
                        swOptAutoRun.setText("미사용");

                    }
                }
            });

            // Besides relabeling, shows or hides the nine store and terminal id rows.
            swOptMultiStore.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptMultiStore.isChecked()) {
                        swOptMultiStore.setText("사용");
                        llMultiStoreReg.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        swOptMultiStore.setText("미사용");
                        llMultiStoreReg.setVisibility(View.GONE);
                    }
                }
            });

            // On is saved as REAL in SVK_SYSTEM and off as TEST.
            swOptMode.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptMode.isChecked()) {
                        swOptMode.setText("운영 서버");
                    }
                    else
                    {
                        swOptMode.setText("테스트 서버");

                    }
                }
            });

            // Saved as IS_KIOSK, Y when on.
            swOptDriver.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptDriver.isChecked()) {
                        swOptDriver.setText("사용");
                    }
                    else
                    {
                        swOptDriver.setText("미사용");

                    }
                }
            });

            // Only its label changes; InIFileWrite stores no key for this switch, and DisOptStatus
            // leaves it enabled.
            swOptSignpad.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptSignpad.isChecked()) {
                        swOptSignpad.setText("서명패드");
                    }
                    else
                    {
                        swOptSignpad.setText("가상서명패드");
                    }
                }
            });

            // Saved as DUAL_DEVICE, Y when on.
            swOptMultipad.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptMultipad.isChecked()) {
                        swOptMultipad.setText("사용");
                    }
                    else
                    {
                        swOptMultipad.setText("미사용");

                    }
                }
            });

            // Saved as LOG_FLAG, Y when on.
            swOptWriteLog.setOnClickListener(new Switch.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (swOptWriteLog.isChecked()) {
                        swOptWriteLog.setText("사용");
                    }
                    else
                    {
                        swOptWriteLog.setText("미사용");

                    }
                }
            });

            // Saving and reloading before CommandLaunch makes the file match the screen when the
            // native launch starts. Without a network, no launch is tried, and the light goes gray
            // with a failure message.
            btn_Start.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("DaouVP.Wharf","btn_Start :  " + bNetwork_status );
                    if(bNetwork_status)
                    {
                        InIFileWrite();
                        InIFileRead();
                        CommandLaunch();
                    }
                    else
                    {
                        tv_NetStatus.setBackgroundResource(R.color.DARKGRAY);
                        tv_msgbox.setText("개시거래 실패");
                    }
                }
            });

            // The pad radio handlers only log; the chosen pad reaches the file as INTERNAL_SIGN on
            // the next write.
            rbNone.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("DaouVP.Wharf","CLICK_RADIO_NONE");
                }
            });
            rbSignpad.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("DaouVP.Wharf","CLICK_RADIO_SIGNPAD");

                }
            });

            rbVpad.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("DaouVP.Wharf","CLICK_RADIO_VPAD");
                }
            });

            // Runs the native integrity check; its String result is not used here.
            btn_Check_Intergrity.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckIntegrity();
                }
            });


            // Saves first, so LOCKING_STATUS becomes Y, then disables the option views, the lock
            // radios included.
            rbLockup.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("DaouVP.Wharf","CLICK_LOCKUP");
                    InIFileWrite();
                    InIFileRead();

                    DisOptStatus();

                }
            });

            // Saves LOCKING_STATUS as N, then enables the option views again.
            rbUnfasten.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InIFileWrite();
                    InIFileRead();

                    AbleOptStatus();
                }
            });

            // Compares the entry with the stored setup password. A match enables rbLockup and
            // rbUnfasten, which onStart and init leave disabled, and a mismatch shows an alert;
            // the entry is cleared either way.
            btnChangePassword.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder;
                    Log.i("DaouVP.Wharf","CLICK_CHANGEPASSWORD");
                    manager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    if(etPassword.getText().toString().equals(sharedPref.getString("password","")))
                    {
                        Log.i("DaouVP.Wharf","PASSWORD_OK");
                        rbLockup.setEnabled(true);
                        rbUnfasten.setEnabled(true);
                    }
                    else
                    {
                        builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("알   림");
                        builder.setMessage("설정 패스워드가 틀립니다. 다시 확인해주세요");
                        builder .setPositiveButton( "확인" , new DialogInterface . OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                        builder .show();
                    }
                    etPassword.setText("");
                }
            });

            // The app lock buttons start AppPassWordActivity with types 1 to 3, each under the
            // same request code, which onActivityResult handles.
            final int[] lockButtons = { R.id.btnSetLock, R.id.btnRemoveLock, R.id.btnChangeLock };
            for(int i=0; i<lockButtons.length; i++)
            {
                // type is the button's position plus one (btnSetLock 1, btnRemoveLock 2,
                // btnChangeLock 3) and also serves as the request code.
                final int type = i + 1;
                findViewById( lockButtons[i] ).setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MainActivity.this, AppPassWordActivity.class);
                        intent.putExtra("type", type);
                        startActivityForResult(intent, type);
                    }
                });
            }

            // Needs a good integrity status first. ReadTextFile adds the hash file's lines to buf
            // starting at iBuf_Cnt, and the text is rebuilt from buf.
            btn_Review_Intergrity.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(bIntergrity_status) {
                        ReadTextFile(filepath_hash);
                        String strTemp = "";
                        tv_msgbox.setText(strTemp);
                        // Ten or fewer lines are shown in file order; with more, only the last ten
                        // are shown, newest first. For 15 lines, i runs from 14 down to 5.
                        if(iBuf_Cnt <11) {
                            for (int i = 0; i < iBuf_Cnt; i++)
                                strTemp = strTemp + buf[i];
                        }
                        else {
                            for (int i = iBuf_Cnt - 1; i > iBuf_Cnt - 11; i--)
                                strTemp = strTemp + buf[i];
                        }

                        tv_msgbox.append(strTemp);
                        // The reset makes the next ReadTextFile fill buf from index 0, so earlier
                        // lines are not shown twice.
                        iBuf_Cnt = 0;
                    }
                    else
                    {
                        Toast.makeText( mContext, "무결성 상태를 확인하세요", Toast.LENGTH_LONG ).show();
                    }
                }
            });

            // Refuses to save until all six required fields have text, then asks for confirmation
            // before restarting.
            bntSave_Setup.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(txt_DevNum.getText().toString().isEmpty() ||
                            txt_ServPortNum.getText().toString().isEmpty() ||
                            txt_ReaderNum.getText().toString().isEmpty() ||
                            txt_SignPortNum.getText().toString().isEmpty() ||
                            txt_StoreRegNum.getText().toString().isEmpty() ||
                            txt_ReaderTime.getText().toString().isEmpty())
                    {
                        Toast.makeText( mContext, "단말기정보 및 설정을 확인해주세요", Toast.LENGTH_LONG ).show();
                    }
                    else {
                        AlertDialog.Builder builder;
                        builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("알   림");
                        builder.setMessage("설정정보를 저장 후 재시작 합니다.");
                        // Saves, stops CountService, closes the task, starts a fresh MainActivity
                        // and then ends the process with System.exit. Every static here,
                        // SERVCE_MODE included, therefore starts from its initial value in the
                        // process that runs the next MainActivity.
                        builder .setPositiveButton( "재시작" , new DialogInterface . OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                InIFileWrite();
                                InIFileRead();
                                stopService(service);
                                finishAffinity();
                                Intent intent = new Intent(mContext, MainActivity.class);
                                startActivity(intent);

                                System.exit(0);
                            }
                        });
                        builder.setNegativeButton("아니오", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                            }

                        });
                        AlertDialog dlg = builder.create();
                        dlg.show();
                    }
                }
            });

            // Builds a fixed-width sale request: each field is padded with spaces or cut to its
            // width, and the widths add up to 144 characters. The eight-digit date goes in a
            // 12-wide field and the original approval number in an 8-wide one.
            btn_Card_Accept.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder strBuilder = new StringBuilder();

                    insertLeftJustify(strBuilder,"010010", 6); //전문코드
                    insertLeftJustify(strBuilder,txt_DevNum.getText().toString(), 8);
                    insertLeftJustify(strBuilder,"0000", 4); //Messgae Class
                    insertLeftJustify(strBuilder,"0",14);
                    insertLeftJustify(strBuilder,txt_InstallMent.getText().toString(),2);
                    // With 1000 in txt_Money, the 12-wide amount field becomes "1000" followed by
                    // eight spaces.
                    insertLeftJustify(strBuilder,txt_Money.getText().toString(),12);
                    insertLeftJustify(strBuilder,txt_ServiceFee.getText().toString(), 12);
                    insertLeftJustify(strBuilder,txt_Addon.getText().toString(), 12);
                    insertLeftJustify(strBuilder,txt_TaxFree.getText().toString(), 12);
                    insertLeftJustify(strBuilder,txt_OrgDate.getText().toString(),12);
                    insertLeftJustify(strBuilder,txt_Orgnum.getText().toString(),8);
                    insertLeftJustify(strBuilder," ",42);
                    Log.i("DaouVP.Wharf","Credit MSG >>  " + strBuilder.toString());

                    // getBytes uses the platform default charset, UTF-8 on Android. Widths count
                    // characters, so a non-ASCII character makes the byte count larger than 144.
                    CommandTransAction(strBuilder.toString().getBytes());

                }
            });

            // Same layout with a different message code, except that the date field is 8 wide and
            // the approval number 12 wide, which keeps the total at 144.
            btn_Card_Cancel.setOnClickListener(new RadioButton.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder strBuilder = new StringBuilder();

                    insertLeftJustify(strBuilder,"040010", 6); //전문코드
                    insertLeftJustify(strBuilder,txt_DevNum.getText().toString(), 8);
                    insertLeftJustify(strBuilder,"0000", 4); //Messgae Class
                    insertLeftJustify(strBuilder,"0",14);
                    insertLeftJustify(strBuilder,txt_InstallMent.getText().toString(),2);
                    insertLeftJustify(strBuilder,txt_Money.getText().toString(),12);
                    insertLeftJustify(strBuilder,txt_ServiceFee.getText().toString(), 12);
                    insertLeftJustify(strBuilder,txt_Addon.getText().toString(), 12);
                    insertLeftJustify(strBuilder,txt_TaxFree.getText().toString(), 12);
                    // The eight-digit date fills this field exactly, so nothing is padded or cut.
                    insertLeftJustify(strBuilder,txt_OrgDate.getText().toString(),8);
                    insertLeftJustify(strBuilder,txt_Orgnum.getText().toString(),12);
                    insertLeftJustify(strBuilder," ",42);
                    Log.i("DaouVP.Wharf","Credit MSG >>  " + strBuilder.toString());

                    CommandTransAction(strBuilder.toString().getBytes());
                }
            });


        }

        else
            Toast.makeText( mContext, "설정정보를 확인해 주세요", Toast.LENGTH_LONG ).show();
    }
    /**
     * Asks PopupManager.shared to delete its window manager view every time the activity stops.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        Log.i("DaouVP.Wharf","Main_onStop()");
        PopupManager.shared.deleteWindowmanagerView();
    }
    /**
     * Also sets SERVCE_MODE so that a later onCreate in this process does not start CountService
     * again; the receiver is unregistered only if onCreate created it.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Log.i("DaouVP.Wharf","Main_onDestroy()");
        SERVCE_MODE = 1;
        if(NetRcver!=null)
        {
            Log.i("DaouVP.Wharf","Main_onDestroy()_unregisterReceiver");
            unregisterReceiver(NetRcver);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // A pause alone is enough to stop later activities in this process from starting
        // CountService.
        SERVCE_MODE = 1;
        Log.i("DaouVP.Wharf","Main_onPause()");
    }
    public static native String CommandPopDialog( byte[] btData );

    /**
     * From Android 7.0 the overlay permission is checked first. Without it, the settings page
     * opens and onActivityResult starts DialogService once the permission is given; on older
     * versions DialogService starts at once.
     */
    public void checkPermission()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if(!Settings.canDrawOverlays(this))
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName())), ENABLE_OVERLAY_DRAW);
            else
                startService(new Intent(this, DialogService.class));

        }
        else
            startService(new Intent(this, DialogService.class));

    }
    /**
     * Request codes 1 to 3 come from the lock buttons and 4 from onResume's lock screen; a result
     * other than RESULT_OK leaves every state as it is. Codes 1, 3 and 4 clear bPasswordLocking so
     * onResume stops asking, and 1 and 2 rerun init to apply the new lock state to the views.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case ENABLE_OVERLAY_DRAW:
                if(Settings.canDrawOverlays(this))
                    startService(new Intent(this, DialogService.class));
                break;
            case 4:
                if (resultCode == RESULT_OK)
                {
                    Toast.makeText( mContext, "잠금 해제 됨", Toast.LENGTH_LONG ).show();
                    bPasswordLocking = false;
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    Toast.makeText( mContext, "암호 변경 됨", Toast.LENGTH_LONG ).show();
                    bPasswordLocking = false;
                }
                break;

            case 2:
                if(resultCode == RESULT_OK)
                {
                    Toast.makeText( mContext, "암호 삭제 됨", Toast.LENGTH_LONG ).show();
                    init();
                }
                break;

            case 1:
                if (resultCode == RESULT_OK)
                {
                    Toast.makeText( mContext, "잠금 설정 됨", Toast.LENGTH_LONG ).show();
                    init();
                    bPasswordLocking = false;
                }
                break;

        }
    }

    /**
     * When a lock code is set, the lock radios are disabled, the password button is enabled, and
     * the options are locked if rbLockup is checked. With no code set, nothing changes.
     */
    private void init()
    {
        Log.i("DaouVP.Wharf","isPassLockSet:" + new AppLock(mContext).isPassLockSet());
        if (new AppLock(mContext).isPassLockSet())
        {
            rbLockup.setEnabled( false );
            rbUnfasten.setEnabled( false );
            btnChangePassword.setEnabled( true );
            if(rbLockup.isChecked())
                DisOptStatus();
        }
    }

    /**
     * Decodes the result as EUC-KR and posts it to txt_BUFFER, so the view changes on its UI
     * thread whichever thread calls.
     */
    public static void NativePrtTransResult( byte[] PrtTransResultMsg )
    {
        try {
            strPrtTransResult = new String (PrtTransResultMsg, "EUC-KR");
            Log.d("DaouVP.Wharf","NativePrtTransResult:" + strPrtTransResult);

        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }
        txt_BUFFER.post(new Runnable() {
            public void run()
            {
                txt_BUFFER.setText(strPrtTransResult + "\n");
            }
        });

    }

    /**
     * Same pattern for the total, also setting its text size to 15 when the post runs.
     */
    public static void NativePrtTransResult_Total( byte[] PrtTransResultMsg_total )
    {
        try {
            strPrtTransResult_total = new String (PrtTransResultMsg_total, "EUC-KR");
            Log.d("DaouVP.Wharf","NativePrtTransResult0:" + strPrtTransResult_total);

        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }
        txt_Result_VP_total.post(new Runnable() {
            public void run()
            {
                txt_Result_VP_total.setTextSize( 15 );
                txt_Result_VP_total.setText(strPrtTransResult_total + "\n");
            }
        });

    }
    public static void NativePrtTransResult_ApprvNum( byte[] PrtTransResultMsg_apprvno )
    {
        try {
            strPrtTransResult_apprvno = new String (PrtTransResultMsg_apprvno, "EUC-KR");
            Log.d("DaouVP.Wharf","NativePrtTransResult1:" + strPrtTransResult_apprvno);

            // Sent only when decoding succeeds; mHandler then stores strSendReplyMsgToPOS as the
            // activity result.
            mHandler.sendEmptyMessage(0);
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

        txt_Result_VP_apprvnum.post( new Runnable()
        {
            public void run()
            {
                txt_Result_VP_apprvnum.setTextSize( 15 );
                txt_Result_VP_apprvnum.setText( strPrtTransResult_apprvno + "\n" );
            }
        } );

    }
    public static void NativePrtTransResult_Msg( byte[] PrtTransResultMsg_msg )
    {
        try {
            strPrtTransResult_msg = new String (PrtTransResultMsg_msg, "EUC-KR");
            Log.d("DaouVP.Wharf","NativePrtTransResult2:" + strPrtTransResult_msg);

        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

        txt_Result_VP_msg.post(new Runnable() {
            public void run()
            {
                txt_Result_VP_msg.setTextSize( 15 );
                txt_Result_VP_msg.setText(strPrtTransResult_msg + "\n");
            }
        });
    }

    /**
     * Decodes both versions as UTF-8 and posts three labels; the app version label always shows
     * the same fixed text.
     */
    public static void NativeCtrlReadVersion( byte[] strHW, byte[] strSW )
    {
        try {
            strMsg_HW = new String (strHW, "UTF-8");
            strMsg_SW = new String (strSW, "UTF-8");
            Log.d("DaouVP.Wharf","NativeCtrlReadVersion:" + strMsg_HW+"S/W:" + strMsg_SW);

        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

        swverTextView.post(new Runnable() {
            public void run() {
                swverTextView.setText("SW VER : " + strMsg_SW);
            }
        });
        hwverTextView.post(new Runnable() {
            public void run() {
                hwverTextView.setText("HW VER : " + strMsg_HW);
            }
        });

        appverTextView.post(new Runnable() {
            public void run() {
                appverTextView.setText("APP VER : " + "1.5.12");
            }
        });

    }

    /**
     * Decodes the bytes as UTF-8 and only logs the text; nothing is converted back or returned.
     */
    public static void convertEuckrToUTF8( byte[] btEuc )
    {
        try {
            String str = new String (btEuc, "UTF-8");
            Log.i("DaouVP.Wharf",str);

        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

    }
    public native String DaouVp();

    /**
     * Only logs the message decoded as UTF-8.
     */
    public static void PushMessageEvt( byte[] MsgTc )
    {
        try {
            String strMsgTc = new String (MsgTc, "UTF-8");
            Log.d("DaouVP.Wharf","PushMessageEvt:" + strMsgTc);
        }
        catch ( UnsupportedEncodingException e ) {
            Log.d("DaouVP.Wharf","UnsupportedEncodingException");

        }
    }

    public native String ServerSocketRcv();

    public static void NativePopupStop(int POP_TIMER)
    {
        // Only dialog_timer changes here; dialog_type, dialog_msg and dialog_status keep their
        // values.
        dialog_timer = POP_TIMER;
        Intent pop;
        pop = new Intent(mContext, PopupDialog.class);
        pop.putExtra( "Popmessage", dialog_msg );
        pop.putExtra( "Poptype", dialog_type );
        pop.putExtra( "Poptimer", dialog_timer );

        // An activity can't be stopped as a service: the open popup is closed through its own
        // handler, which also cancels its timer.
        if(PopupDialog.mHandler != null)
            PopupDialog.mHandler.sendEmptyMessage(0);
    }
    /**
     * Stores the request in the dialog statics, resetting dialog_status, then opens PopupDialog
     * from mContext with the same values as extras.
     */
    public static void NativePopupStart(int POP_TYPE, int POP_TIMER, byte[] POP_MAIN )
    {
        try
        {
            String strPOP_MAIN = new String (POP_MAIN, "UTF-8");
            Log.d("DaouVP.Wharf","NativePopupStart:" + strPOP_MAIN);

        }
        catch ( UnsupportedEncodingException e )
        {
            e.printStackTrace();
        }

        dialog_status = DLGMSG_RETURN_NON;
        dialog_timer = POP_TIMER;
        // Uses the default charset, UTF-8 on Android, the same decoding as the logged text above.
        dialog_msg = new String(POP_MAIN);
        dialog_type = POP_TYPE;

        Intent intent = new Intent(mContext, PopupDialog.class);
        intent.putExtra( "Popmessage", dialog_msg );
        intent.putExtra( "Poptype", dialog_type );
        intent.putExtra( "Poptimer", dialog_timer );
        // mContext is the activity itself, so the start works without a new-task flag, but only
        // after an onCreate has set it.
        mContext.startActivity(intent);

    }

    public static void NativeInputDialogStart(int CDT_TYPE, int POP_TIMER, byte[] CDT_MAIN )
    {
        try {
            String strCDT_MAIN = new String(CDT_MAIN, "UTF-8");
            Log.d("DaouVP.Wharf","NativeInputDialogStart:" + strCDT_MAIN);
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

        dialog_status = DLGMSG_RETURN_NON;
        // A timer of zero or less becomes 30000: 0 and -5 both give 30000, while 15000 is kept.
        if( POP_TIMER <= 0)
            POP_TIMER = 30000;
        dialog_timer = POP_TIMER;
        dialog_msg = new String(CDT_MAIN);
        dialog_type = CDT_TYPE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Log.i("DaouVP.Wharf","startForegroundService()");
            mContext.startForegroundService(new Intent(mContext, DialogService.class));
        }
        else
        {
            Log.i("DaouVP.Wharf","startService()");
            mContext.startService(new Intent(mContext, DialogService.class));
        }
    }

    /**
     * Stores its argument in dialog_type, stops DialogService and returns dialog_status as it
     * stands, without resetting it.
     */
    public static int NativeInputDaillogStop(int CDT_TIME)
    {
        dialog_type = CDT_TIME;
        Log.i("DaouVP.Wharf","CDT_TIME_FINISH_0");
        mContext.stopService(new Intent(mContext, DialogService.class));
        return dialog_status;
    }

    /**
     * Read once: returns the current dialog_status and resets it to DLGMSG_RETURN_NON. With 1
     * stored, the first call returns 1 and the next returns 0 until a new result is set.
     */
    public static int NativeCheckDaillogEnd(int CDT_TIME)
    {
        int ret = dialog_status;
        dialog_status=DLGMSG_RETURN_NON;
        return ret;
    }

    /**
     * Appends one line to the message area on its UI thread.
     */
    public static void NativeInputEditBox( byte[] TxtMsg )
    {
        try {

            final String StrTxtMsg = new String(TxtMsg, "UTF-8");
            tv_msgbox.post(new Runnable() {
                public void run() {
                    tv_msgbox.append(StrTxtMsg + "\n");
                }
            });

            Log.d("DaouVP.Wharf","1NativeInputEditBox:" + StrTxtMsg);
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }

    }

    public static void NativeCtrlStatusBar(int CtrlStatusBar_status, final int arg1)
    {
        Log.d("DaouVP.Wharf","NativeCtrlStatusBar_arg1:" + CtrlStatusBar_status);
        Log.d("DaouVP.Wharf","NativeCtrlStatusBar_arg2:" + arg1);

        // This test only logs; the switch below still runs, so the status views must have been set
        // by onCreate before this is called.
        if(tv_StartVP==null||tv_NetStatus==null||tv_Intergrity==null||tv_IniStatus==null||tv_Sercurity==null)
            Log.d("DaouVP.Wharf","NativeCtrlStatusBar=null");

        // Any arg1 other than CONDITION_VALUE_GOOD is shown as failure. Unknown types are ignored.
        switch (CtrlStatusBar_status)
        {
            case CONDITION_TYPE_LAUNCH:     //FLAG_VP_STATUS
            {
                if(arg1 == CONDITION_VALUE_GOOD)
                {
                    tv_StartVP.post(new Runnable() {
                        public void run()
                        {
                            tv_StartVP.setBackgroundResource(R.color.BLUE_DAOU);
                        }
                    });
                }
                else
                {
                    tv_StartVP.post(new Runnable() {
                        public void run()
                        {
                            tv_StartVP.setBackgroundResource(R.color.DARKGRAY);
                        }
                    });
                }
            }
            break;
            case CONDITION_TYPE_NETWORK:     //FLAG_VP_NETWORK
            {
                if(arg1 == CONDITION_VALUE_GOOD)
                {
                    tv_NetStatus.post(new Runnable() {
                        public void run() {
                                if (tv_NetStatus != null)
                                    tv_NetStatus.setBackgroundResource(R.color.BLUE_DAOU);

                        }
                    });
                }
                else
                {
                    tv_NetStatus.post(new Runnable() {
                        public void run() {
                            if (tv_NetStatus != null)
                             tv_NetStatus.setBackgroundResource(R.color.DARKGRAY);
                        }
                    });
                }

            }
            break;
            case CONDITION_TYPE_INTEGRITY:     //FLAG_VP_INTERGRITY
            {
                if(arg1 == CONDITION_VALUE_GOOD)
                {
                    // Only the integrity case changes a flag besides the light, and the review
                    // button checks that flag.
                    bIntergrity_status = true;

                    tv_Intergrity.post(new Runnable() {
                    public void run()
                    {

                        tv_Intergrity.setBackgroundResource(R.color.BLUE_DAOU);
                    }
                    });
                }
                else
                {
                    tv_Intergrity.post(new Runnable() {
                        public void run()
                        {
                            tv_Intergrity.setBackgroundResource(R.color.DARKGRAY);
                        }
                    });
                }
            }
            break;
            case CONDITION_TYPE_INIFILE:     //FLAG_VP_INFILE
            {
                if(arg1 == CONDITION_VALUE_GOOD)
                {
                    tv_IniStatus.post(new Runnable() {
                        public void run()
                        {

                            tv_IniStatus.setBackgroundResource(R.color.BLUE_DAOU);
                        }
                    });
                }
                else
                {
                    tv_IniStatus.post(new Runnable() {
                        public void run()
                        {
                            tv_IniStatus.setBackgroundResource(R.color.DARKGRAY);
                        }
                    });
                }
            }
            break;
            case CONDITION_TYPE_SECCURITY:     //FLAG_VP_SECCURITY
            {
                if(arg1 == CONDITION_VALUE_GOOD)
                {
                    tv_Sercurity.post(new Runnable() {
                        public void run()
                        {

                            tv_Sercurity.setBackgroundResource(R.color.BLUE_DAOU);
                        }
                    });
                }
                else
                {
                    // A failing security value also clears bStatusTvSecurity; a good value leaves
                    // it unchanged.
                    bStatusTvSecurity = false;
                    tv_Sercurity.post(new Runnable() {
                        public void run()
                        {
                            tv_Sercurity.setBackgroundResource(R.color.DARKGRAY);
                        }
                    });
                }
            }
            break;
            default:
                break;
        }

    }
    /**
     * Returns the stored bNetwork_status without checking the network itself.
     */
    public static boolean NativeCheckInternet(int CheckInternet_status)
    {

        Log.d("DaouVP.Wharf","NativeCheckInternet:" + bNetwork_status);
        return bNetwork_status;
    }
    /**
     * Sets the text directly instead of posting, so it has to be called on the UI thread.
     */
    public static void NativeNoticeIntegrity(byte[] mTvIntegrityMsg)
    {

        try {
            String strINTEGRITY_MSG = new String (mTvIntegrityMsg, "UTF-8");
            tv_msgbox.setText(strINTEGRITY_MSG);
            Log.d("DaouVP.Wharf","NativeNoticeIntegrity:" + strINTEGRITY_MSG);
        }
        catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        }


    }

    /**
     * A return value of 0 from PayroLib_SerialPortOpen counts as a failed open and any other value
     * as success; this method only logs which.
     */
    public static void NativeSerialCommOpen( int nPort_Number )
    {
        Log.d("DaouVP.Wharf", "NativeSerialCommOpen: " + nPort_Number);

        int Bufcnt = PayroEntry.PayroLib_SerialPortOpen( nPort_Number );

        if (  Bufcnt == 0 )
        {
            Log.d("DaouVP.Wharf", "장치 연결 실패");
        }
        else
        {
            Log.d("DaouVP.Wharf", "장치 연결 성공");
        }
    }
    /**
     * Same open, but the caller gets the raw return value and can test it for 0.
     */
    public static int NativeSerialCommOpen_A( int nPort_Number )
    {
        Log.d("DaouVP.Wharf", "NativeSerialCommOpen_A ENTER");
        return PayroEntry.PayroLib_SerialPortOpen( nPort_Number );

    }

    public static native String CheckIntegrity();
    public native String CommandLaunch();

    /**
     * Creates the folder under /sdcard, with any missing parents, and then an empty hash file if
     * none exists.
     */
    public void HashFileWrite()
    {

        String path = "/sdcard/DaouVP";
        String filename = "DaouVP_HashResult.txt";
        File dir = new File(path);

        if (!dir.exists()) {                 //원하는 경로에 폴더가 있는지 확인
            dir.mkdirs();
            Log.i("DaouVP.Wharf","WRITE MAKE_FOLDER_FILE > "+dir.toString());
        }

        boolean shownewFile = false;
        File newFile = new File(dir,filename);
        try {
            // createNewFile returns false for an existing file and leaves its content untouched,
            // so earlier hash lines are kept.
            shownewFile = newFile.createNewFile();
        }catch (IOException e ) {
            e.printStackTrace();
        }finally{
            Log.i("DaouVP.Wharf","MAKE_FILE >" + shownewFile);
        }
    }
    /**
     * Disables the settings views and the lock radios; swOptMultipad, swOptSignpad, swOptWriteLog
     * and swOptAutoRun are not in the list and stay editable.
     */
    public void DisOptStatus()
    {
        swOptMode.setEnabled( false);
        swOptDriver.setEnabled( false );
        rbNone.setEnabled( false);
        rbSignpad.setEnabled( false);
        rbVpad.setEnabled( false);
        rbMultipad.setEnabled( false);
        swOptUseTab.setEnabled( false );
        txt_ReaderTime.setEnabled( false );

        rbLockup.setEnabled( false );
        rbUnfasten.setEnabled( false );

        txt_DevNum.setEnabled( false );
        txt_ServPortNum.setEnabled( false );
        txt_ReaderNum.setEnabled( false );
        txt_SignPortNum.setEnabled( false );
        txt_StoreRegNum.setEnabled( false );
        swOptMultiStore.setEnabled( false );
        etStoreRegNum1.setEnabled(false);
        etStoreRegNum2.setEnabled(false);
        etStoreRegNum3.setEnabled(false);
        etStoreRegNum4.setEnabled(false);
        etStoreRegNum5.setEnabled(false);
        etStoreRegNum6.setEnabled(false);
        etStoreRegNum7.setEnabled(false);
        etStoreRegNum8.setEnabled(false);
        etStoreRegNum9.setEnabled(false);
        etTIDNum1.setEnabled(false);
        etTIDNum2.setEnabled(false);
        etTIDNum3.setEnabled(false);
        etTIDNum4.setEnabled(false);
        etTIDNum5.setEnabled(false);
        etTIDNum6.setEnabled(false);
        etTIDNum7.setEnabled(false);
        etTIDNum8.setEnabled(false);
        etTIDNum9.setEnabled(false);
    }
    /**
     * Enables exactly the views that DisOptStatus disables, the lock radios included.
     */
    public void AbleOptStatus()
    {
        swOptMode.setEnabled( true );
        swOptDriver.setEnabled( true );
        rbNone.setEnabled( true);
        rbSignpad.setEnabled( true);
        rbVpad.setEnabled( true);
        rbMultipad.setEnabled( true);
        swOptUseTab.setEnabled( true );
        txt_ReaderTime.setEnabled( true );

        rbLockup.setEnabled( true );
        rbUnfasten.setEnabled( true);

        txt_DevNum.setEnabled( true);
        txt_ServPortNum.setEnabled( true);
        txt_ReaderNum.setEnabled( true);
        txt_SignPortNum.setEnabled( true);
        txt_StoreRegNum.setEnabled( true);
        swOptMultiStore.setEnabled( true);
        etStoreRegNum1.setEnabled(true);
        etStoreRegNum2.setEnabled(true);
        etStoreRegNum3.setEnabled(true);
        etStoreRegNum4.setEnabled(true);
        etStoreRegNum5.setEnabled(true);
        etStoreRegNum6.setEnabled(true);
        etStoreRegNum7.setEnabled(true);
        etStoreRegNum8.setEnabled(true);
        etStoreRegNum9.setEnabled(true);
        etTIDNum1.setEnabled(true);
        etTIDNum2.setEnabled(true);
        etTIDNum3.setEnabled(true);
        etTIDNum4.setEnabled(true);
        etTIDNum5.setEnabled(true);
        etTIDNum6.setEnabled(true);
        etTIDNum7.setEnabled(true);
        etTIDNum8.setEnabled(true);
        etTIDNum9.setEnabled(true);
    }

    /**
     * Writes every setting shown on screen to the INI file, creating the folder and an empty file
     * first if they are missing.
     */
    public void InIFileWrite() {
        String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DaouVP";
        String filename = "DaouVP_Config.ini";

        File dir = new File(path);

        if (!dir.exists()) {
            Log.i("DaouVP.Wharf", "WRITE_MAKE_FOLDER > " + dir.toString());
            // mkdir creates one level only, so this works when the external storage root already
            // exists.
            dir.mkdir();
        }

        boolean shownewFile = false;

        File newFile = new File(dir, filename);
        try {
            shownewFile = newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Log.i("DaouVP.Wharf", "MAKE_FILE >" + shownewFile);
        }

        try {
            // Wini loads the existing file first, so keys not set below stay in it when store
            // rewrites the file.
            Wini ini = new Wini(newFile);
            ini.put("CONFIG", "SERVER_PORT", txt_ServPortNum.getText().toString());
            ini.put("CONFIG", "READER_PORT", txt_ReaderNum.getText().toString());
            ini.put("CONFIG", "SIGN_PORT", txt_SignPortNum.getText().toString());
            ini.put("CONFIG", "REGIST_NUMB", txt_StoreRegNum.getText().toString());
            ini.put("CONFIG", "TERMINAL_ID", txt_DevNum.getText().toString());
            ini.put( "CONFIG", "READER_TIMEOUT", txt_ReaderTime.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_1", etTIDNum1.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_1", etStoreRegNum1.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_2", etTIDNum2.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_2", etStoreRegNum2.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_3", etTIDNum3.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_3", etStoreRegNum3.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_4", etTIDNum4.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_4", etStoreRegNum4.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_5", etTIDNum5.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_5", etStoreRegNum5.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_6", etTIDNum6.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_6", etStoreRegNum6.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_7", etTIDNum7.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_7", etStoreRegNum7.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_8", etTIDNum8.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_8", etStoreRegNum8.getText().toString() );
            ini.put( "MULTI_USER", "MULTI_TERMINAL_ID_9", etTIDNum9.getText().toString());
            ini.put( "MULTI_USER", "MULTI_REGIST_NUMB_9", etStoreRegNum9.getText().toString() );


            if(rbLockup.isChecked())
                ini.put("CONFIG", "LOCKING_STATUS", "Y");
            else
                ini.put("CONFIG", "LOCKING_STATUS", "N");

            if(swOptDriver.isChecked())
                ini.put("CONFIG","IS_KIOSK","Y");
            else
                ini.put("CONFIG","IS_KIOSK","N");

            if(swOptMode.isChecked())
                ini.put("CONFIG","SVK_SYSTEM","REAL");
            else
                ini.put("CONFIG","SVK_SYSTEM","TEST");

            // rbNone gives 0, rbSignpad 1 and rbVpad 2; any other state, rbMultipad or nothing
            // checked, gives 3.
            if(rbNone.isChecked())
                ini.put("CONFIG", "INTERNAL_SIGN", "0");
            else if(rbSignpad.isChecked())
                ini.put("CONFIG", "INTERNAL_SIGN", "1");
            else if(rbVpad.isChecked())
                ini.put("CONFIG", "INTERNAL_SIGN", "2");
            else
                ini.put("CONFIG", "INTERNAL_SIGN", "3");

            if(swOptMultipad.isChecked())
                ini.put("CONFIG", "DUAL_DEVICE", "Y");
            else
                ini.put("CONFIG", "DUAL_DEVICE", "N");

            if(swOptWriteLog.isChecked())
                ini.put("CONFIG", "LOG_FLAG", "Y");
            else
                ini.put("CONFIG", "LOG_FLAG", "N");

            if(swOptUseTab.isChecked())
                ini.put("CONFIG", "IS_HIDDEN_TRANSACTION", "Y");
            else
                ini.put("CONFIG", "IS_HIDDEN_TRANSACTION", "N");

            if(swOptAutoRun.isChecked())
                ini.put("CONFIG", "AUTO_RUN", "Y");
            else
                ini.put("CONFIG", "AUTO_RUN", "N");

            if(swOptMultiStore.isChecked())
                ini.put("CONFIG", "MULTI_REGIST", "Y");
            else
                ini.put("CONFIG", "MULTI_REGIST", "N");

            ini.put("CommInfo", "ANDROID_ID", strAndroidID );


            // store rewrites the whole file; if an earlier step throws, nothing is written.
            ini.store();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the INI file onto the views and shows with the INI light whether the file exists.
     */
    public void InIFileRead() {

        String filepath = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DaouVP/DaouVP_Config.ini";

        File newFile = new File(filepath);
        Log.i("DaouVP.Wharf", "filepath:" + filepath);

        if (newFile.exists())
        {
            Log.i("DaouVP.Wharf", "iniFile.exists");
            tv_IniStatus.setBackgroundResource(R.color.BLUE_DAOU);
            try {
                Ini ini = new Ini(newFile);

                txt_DevNum.setText(ini.get("CONFIG", "TERMINAL_ID"));
                txt_StoreRegNum.setText(ini.get("CONFIG", "REGIST_NUMB"));
                txt_ReaderNum.setText(ini.get("CONFIG", "READER_PORT"));
                txt_SignPortNum.setText(ini.get("CONFIG", "SIGN_PORT"));
                txt_ServPortNum.setText(ini.get("CONFIG", "SERVER_PORT"));
                txt_ReaderTime.setText( ini.get( "CONFIG", "READER_TIMEOUT" ) );
                etTIDNum1.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_1") );
                etStoreRegNum1.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_1" ) );
                etTIDNum2.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_2") );
                etStoreRegNum2.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_2" ) );
                etTIDNum3.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_3") );
                etStoreRegNum3.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_3" ) );
                etTIDNum4.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_4") );
                etStoreRegNum4.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_4" ) );
                etTIDNum5.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_5") );
                etStoreRegNum5.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_5" ) );
                etTIDNum6.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_6") );
                etStoreRegNum6.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_6" ) );
                etTIDNum7.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_7") );
                etStoreRegNum7.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_7" ) );
                etTIDNum8.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_8") );
                etStoreRegNum8.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_8" ) );
                etTIDNum9.setText( ini.get("MULTI_USER", "MULTI_TERMINAL_ID_9") );
                etStoreRegNum9.setText( ini.get("MULTI_USER", "MULTI_REGIST_NUMB_9" ) );

                // Only N unlocks; any other stored value means locked.
                if( ini.get("CONFIG", "LOCKING_STATUS").equals("N"))
                {
                    rbLockup.setChecked(false);
                    rbUnfasten.setChecked(true);

                }
                else
                {
                    rbLockup.setChecked(true);
                    rbUnfasten.setChecked(false);
                }

                // Only TEST selects the test server; anything else selects the real one.
                if(ini.get("CONFIG","SVK_SYSTEM").equals("TEST"))
                {
                    swOptMode.setChecked( false );
                    swOptMode.setText("테스트 서버" );
                }
                else
                {
                    swOptMode.setChecked( true );
                    swOptMode.setText("운영 서버" );
                }

                if(ini.get("CONFIG","IS_KIOSK").equals("Y"))
                {
                    swOptDriver.setChecked( true );
                    swOptDriver.setText("사용");
                }
                else
                {
                    swOptDriver.setChecked( false );
                    swOptDriver.setText("미사용");
                }

                // 0, 1 and 2 check the first three radios, and any other value checks rbMultipad,
                // mirroring how InIFileWrite encodes INTERNAL_SIGN.
                if(ini.get("CONFIG", "INTERNAL_SIGN").equals("0")) {
                    rbNone.setChecked(true);
                    rbSignpad.setChecked(false);
                    rbVpad.setChecked(false);
                    rbMultipad.setChecked(false);
                }
                else if(ini.get("CONFIG", "INTERNAL_SIGN").equals("1")) {
                    rbNone.setChecked(false);
                    rbSignpad.setChecked(true);
                    rbVpad.setChecked(false);
                    rbMultipad.setChecked(false);
                }
                else if(ini.get("CONFIG", "INTERNAL_SIGN").equals("2")) {
                    rbNone.setChecked(false);
                    rbSignpad.setChecked(false);
                    rbVpad.setChecked(true);
                    rbMultipad.setChecked(false);
                }
                else {
                    rbNone.setChecked(false);
                    rbSignpad.setChecked(false);
                    rbVpad.setChecked(false);
                    rbMultipad.setChecked(true);
                }

                if(ini.get("CONFIG", "DUAL_DEVICE").equals("Y")) {
                    swOptMultipad.setChecked(true);
                    swOptMultipad.setText("사용");
                }
                else {
                    swOptMultipad.setChecked(false);
                    swOptMultipad.setText("미사용");
                }

                if(ini.get("CONFIG", "LOG_FLAG").equals("Y")) {
                    swOptWriteLog.setChecked(true);
                    swOptWriteLog.setText("사용");
                }
                else {
                    swOptWriteLog.setChecked(false);
                    swOptWriteLog.setText("미사용");
                }
                if(ini.get("CONFIG", "IS_HIDDEN_TRANSACTION").equals("Y")) {
                    swOptUseTab.setChecked(true);
                    swOptUseTab.setText("사용");
                }
                else {
                    swOptUseTab.setChecked(false);
                    swOptUseTab.setText("미사용");
                }
                if(ini.get("CONFIG", "AUTO_RUN").equals("Y")) {
                    swOptAutoRun.setChecked(true);
                    swOptAutoRun.setText("사용");
                }
                else {
                    swOptAutoRun.setChecked(false);
                    swOptAutoRun.setText("미사용");
                }

                // Also shows or hides the nine-row block so the screen matches the flag.
                if(ini.get("CONFIG", "MULTI_REGIST").equals("Y")) {
                    swOptMultiStore.setChecked(true);
                    swOptMultiStore.setText("사용");
                    llMultiStoreReg.setVisibility(View.VISIBLE);
                }
                else {
                    swOptMultiStore.setChecked(false);
                    swOptMultiStore.setText("미사용");
                    llMultiStoreReg.setVisibility(View.GONE);
                }




            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


        } else
        {
            Log.i("DaouVP.Wharf", "iniFile.NOT.exists");
            tv_IniStatus.setBackgroundResource(R.color.DARKGRAY);
            SpannableStringBuilder msg = new SpannableStringBuilder("INI 파일이 없습니다... [단말기정보], [설정정보] 확인 후 재실행이 필요합니다.\r\n1) [리더기 포트] 및 [장치드라이버] 사용 으로 확인 후 설정저장\r\n");
            // Colors characters 0 to 90 red; the notice is appended, so it follows any earlier
            // text.
            msg.setSpan(new ForegroundColorSpan(Color.RED), 0, 90, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_msgbox.append(msg);
        }
    }


    /**
     * Returns the whole file with a newline after each line, and also stores each line in buf from
     * iBuf_Cnt on. A missing file at any path calls HashFileWrite and returns an empty string; a
     * read error also returns an empty string.
     */
    public String ReadTextFile(String filepath) {
        BufferedReader bufferedReader = null;
        StringBuffer strBuffer = new StringBuffer();
        InputStream is = null;
        InputStreamReader iss = null;

        try {
            Log.i("DaouVP.Wharf", "ReadTextFile()");
            is = new FileInputStream(filepath);
            iss = new InputStreamReader(is);
            bufferedReader = new BufferedReader(iss);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                strBuffer.append(line + "\n");
                Log.i("DaouVP.Wharf", "ReadTextFile()" + line + "\n"+iBuf_Cnt);
                // Each line advances the shared counter, so repeated calls keep appending until
                // someone resets iBuf_Cnt.
                buf[iBuf_Cnt++] = line + "\n";
            }
            bufferedReader.close();
            is.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Creates an empty hash file whichever path was asked for; the method then returns the
            // empty buffer.
            HashFileWrite();

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return strBuffer.toString();
    }

    /**
     * Creates an empty file in the app folder, named with the given splitter between a fixed
     * prefix and suffix; an existing file is kept as it is.
     */
    public void makeLogFile(String splitter)
    {
        String path = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DaouVP";
        String nowfilename = "Daou_" + splitter + "_" + "LOG";
        File dir = new File(path);
        if (!dir.exists()) {                 //원하는 경로에 폴더가 있는지 확인
            Log.i("DaouVP.Wharf","MAKE_FOLDER > "+dir.toString());
            dir.mkdir();
        }

        boolean shownewFile = false;
        File newFile = new File(dir,nowfilename);
        try {
            shownewFile = newFile.createNewFile();
        }catch (IOException e ) {
            e.printStackTrace();

        }finally{
            Log.i("DaouVP.Wharf","MAKE_FILE >"+shownewFile);

        }
    }

    /**
     * doInBackground sleeps in 10 ms steps and ends only when its thread is interrupted, for
     * example by cancel(true); it then returns "True". intentMsg takes the activity's Intent when
     * the task object is built.
     */
    public class AsyncTask_ServerSocketRcv extends AsyncTask<String, String, String> {

        private String resp = "True";
        public String result;
        ProgressDialog progressDialog;
        Intent intentMsg = getIntent();

        @Override
        protected void onPreExecute()
        {

        }
        @Override
        protected String doInBackground(String... params){
            try {
                while(true) {
                    Thread.sleep(10);
                }

            }catch (InterruptedException e)
            {
                e.printStackTrace();

            }
            return resp;
        }
        @Override
        protected void onProgressUpdate(String... values)
        {


        }
        /**
         * Starts DialogService through the static context, so it needs onCreate to have run.
         */
        public void PushMessageEvtThread()
        {
            mContext.startService(new Intent(mContext, DialogService.class));
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Appends value at exactly length characters: shorter values get trailing spaces and longer
     * ones are cut. "12" at 6 gives "12" and four spaces, and "ABCDEFGH" at 4 gives "ABCD"; the
     * same builder is returned for chaining.
     */
    public StringBuilder insertLeftJustify( StringBuilder buf, String value, int length) {

        if(value.length() < length) {
            buf.append(value);
            for(int i = 0; i < length - value.length(); i++)
                buf.append(" ");
            return buf;
        }
        else if (value.length() == length) {
            buf.append(value);
            return buf;
        }
        else {
            // Longer values are cut to the field length
            for (int i = 0; i < length; i++) {
                buf.append(value.charAt(i));
            }
            return buf;
        }
    }

    /* Checks for common signs of a rooted device */
    public static boolean checkSuperUser()
    {
        // Stops at the first check that succeeds, in the order files, su command, build tags.
        return checkRootedFiles() || checkSuperUserCommand() || checkTags();
    }

    /* Succeeds when an "su" binary can be executed */
    public static boolean checkSuperUserCommand()
    {
        // A true result only means exec found and started a program named su; the process is not
        // waited for.
        try
        {
            Runtime.getRuntime().exec("su");
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private static boolean checkTags()
    {
        // Build tags containing test-keys mean the system was signed with test keys.
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys"))
            return true;
        else
            return false;
    }
    private static boolean checkRootedFiles()
    {
        String[] filePath = {
                "/sbin/su", "/system/su",
                "/system/bin/su", "/system/sbin/su",
                "/system/xbin/su", "/system/xbin/mu",
                "/system/bin/.ext/.su", "/system/usr/su-backup",
                "/data/data/com.noshufou.android.su",
                "/system/app/Superuser.apk",
                "/system/app/su.apk",
                "/system/bin/.ext", "/system/xbin/.ext"
        };
        // One existing path is enough for a true result.
        for (String path : filePath)
            if (new File(path).exists())
                return true;

        return false;
    }

    // SHA-256 of the installed APK, as a lowercase hex string
    String Check_APP_Intergrity(){
        // Hashes the installed APK file and returns the digest as lowercase hex.
        String strHash = "";


        PackageInfo packageInfo = null;
        try
        {
            // sourceDir in the returned info is the path of the installed APK that gets hashed.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
        }

        final String appFile = packageInfo.applicationInfo.sourceDir;
        FileInputStream fs = null;
        try
        {
            fs = new FileInputStream(appFile);
        } catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        MessageDigest sh = null;
        // The APK is fed to the digest in 2048-byte chunks until read returns -1.
        int BUFFS = 2048;
        byte[] buffer = new byte[BUFFS];
        try
        {
            sh = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        sh.reset();
        int readCount = 0;
        while (true)
        {
            try
            {
                readCount = fs.read(buffer);
                if (readCount == -1)
                    break;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            sh.update(buffer, 0, readCount);
        }
        try
        {
            fs.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        byte[] hash = sh.digest();

        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < hash.length; i++)
        {
            // Adding 0x100 gives every byte three hex digits, and substring(1) drops the leading 1
            // so each byte yields two: 0x0A becomes 266, then "10a", then "0a". The 32 SHA-256
            // bytes give 64 characters.
            hexString.append(Integer.toString((hash[i] & 0xFF) + 0x100, 16).substring(1));
        }
        strHash = hexString.toString();
        Log.i("DaouVP.Wharf","HASH>"+strHash);
        return strHash;
    }
}
