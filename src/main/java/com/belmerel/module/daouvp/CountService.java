/*
 * Runs as a foreground service that repeatedly calls the native TransationProc on a background
 * thread and stops DialogService whenever a call returns false. The loop task is kept in a static
 * field so only one exists across start commands; onDestroy cancels it and clears the field so a
 * later start launches a new one. On API 26+ the foreground notification comes from
 * startMyOwnForeground; below that a notification opening MainActivity is built inline.
 */
package com.belmerel.module.daouvp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class CountService extends Service {
    /**
     * Static counter that AsyncThread logs each second.
     */
    public static int mCurNum = 0;
    private Thread mCountThread = null;

    /**
     * Static, so the check in onStartCommand sees a task started by an earlier service instance.
     */
    static AsyncTask_TransationProc asyncTask3;
    AsyncTask_ServerSocketRcv asyncTask2;

    NetworkReceiver NetRcver;
    static UsbManager static_UsbManager;
    Context mContext;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.i("DaouVP.Wharf", "CountService_onCreate()");
        super.onCreate();
        mContext=this;

        // From API 26 the notification, with id 1, goes out on the app's channel through
        // startForeground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("DaouVP.Wharf", "CountServ_onStartCommand()");
            startMyOwnForeground();

        }else {
            //버전이 오레오 이하일때
            //푸시메시지의 띄울 엑티비티를 설정합니다.
            Intent intent = new Intent(this, MainActivity.class);
            // FLAG_UPDATE_CURRENT reuses the same pending intent and replaces its extras on each
            // create.
            PendingIntent pendingIntent = PendingIntent.getActivities(this, 0, new Intent[]{intent}, PendingIntent.FLAG_UPDATE_CURRENT);

            //notification을 만듭니다.
            Notification notification = new NotificationCompat.Builder(this).setContentTitle("DaouVP1")
                    .setContentText("다우VP가 실행중입니다.")
                    .setSmallIcon(R.drawable.ic_daou).setContentIntent(pendingIntent).build();

            // These flags keep the notification from being cleared by the user and mark it as
            // ongoing.
            notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            startForeground(1234, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("DaouVP.Wharf", "CountServ_onStartCommand()");

        // Only the first start command launches the loop; later ones leave it running.
        if(asyncTask3 == null) {
            asyncTask3 = new AsyncTask_TransationProc();
            // The thread pool lets the endless loop run without blocking other AsyncTasks on the
            // default serial executor.
            asyncTask3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which starts
        // the loop again.
        return START_STICKY;

    }

    @Override
    public void onDestroy() {
        Log.i("DaouVP.Wharf", "CountServ_onDestroy()");
        super.onDestroy();
        if(asyncTask3 != null){
            Log.i("DaouVP.Wharf", " mCountThread.interrupt()");
            // cancel(true) interrupts the worker thread, so the next Thread.sleep throws and ends
            // the loop.
            asyncTask3.cancel(true);
            asyncTask3=null;
        }
        Log.i("DaouVP.Wharf", " mCountThread.end()");

    }
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Minimum importance keeps the notification quiet while still allowing the foreground
        // start.
        NotificationChannel channel = new NotificationChannel(getString(R.string.noti_channel_id),
                getString(R.string.app_name) + "!", NotificationManager.IMPORTANCE_MIN);
        notificationManager.createNotificationChannel(channel);
        Intent intent = new Intent(mContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, channel.getId()).setContentTitle("DaouVP")
                .setContentText("Application is running")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher).build();
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        startForeground(1, notification);
    }

    public class AsyncTask_TransationProc extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        private String resp="True";
        public Boolean result = true;
        public int rc = 1;

        @Override
        protected void onPreExecute() {

            Log.i("DaouVP.Wharf", "CountServ_onPreExecute()");
        }
        @Override
        protected String doInBackground(String... params) {
            // Polls TransationProc every 300 ms until interrupted; each outcome is kept in result
            // and handed to onProgressUpdate.
            try {
                while(true)
                {
                    Thread.sleep(300);
                    // Logs the previous cycle's result, since the new one is assigned on the next
                    // line.
                    Log.i("DaouVP.Wharf", "CountServ_result:" + result);

                    result = TransationProc();
                    // publishProgress hands the value to onProgressUpdate on the main thread,
                    // which can stop services there.
                    publishProgress(String.valueOf(result));
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // After cancel(true) the framework calls onCancelled rather than onPostExecute, so
                // this value is not delivered.
                return resp;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // A "false" string from TransationProc stops DialogService; "true" leaves it alone.
            if(!Boolean.parseBoolean(values[0])) {
                mContext.stopService(new Intent(mContext, DialogService.class));
            }
        }

        @Override
        protected void onPostExecute(String result) {
        }
        /**
         * Starts DialogService through the service's Context.
         */
        public void PushMessageEvtThread()
        {
            Intent svrIntent = new Intent(mContext, DialogService.class);
            mContext.startService(svrIntent);

        }
    }

    public class AsyncTask_ServerSocketRcv extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        private String resp="True";
        public String result;

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... params) {

            try {
                while(true)
                {
                    // Calls the native ServerSocketRcv about every 10 ms until the thread is
                    // interrupted.
                    Thread.sleep(10);
                    ServerSocketRcv();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return resp;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(String result) {

        }
        public void PushMessageEvtThread()
        {
            Intent svrIntent = new Intent(mContext, DialogService.class);
            mContext.startService(svrIntent);

        }
    }

    public class AsyncThread extends AsyncTask<Void, Integer, Boolean> {

        public AsyncThread() {
            super();

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Logs mCurNum five times at 1 s intervals, leaving early on interrupt; returns true
            // either way.
            for(int i=0;i<5;i++) {
                Log.i("DaouVP.Wharf", "Count :" + mCurNum);
                try {
                    Thread.sleep(1000);
                }catch(InterruptedException ie){
                    break;
                }
            }
            return true;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            //UI Thread
            //Task의 모든 작업이 완료된경우 실행된다.
            //doInBackground(Params...)의 리턴값을 파라미터로 받는다.

        }
    }
    /**
     * Both methods are native and run on the calling task's background thread.
     */
    public native String ServerSocketRcv();
    public native boolean TransationProc();
}
